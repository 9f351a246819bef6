package ZalteTra;

import ij.IJ;
import ij.measure.Calibration;
import ij.measure.ResultsTable;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

public class IsletParameters {
	
	/**
	 * computes islet parameters for each slice
	 */

	public List<int []> histograms = new ArrayList<int []>();

	private int binWidth = Parameters.ricordiBinWidth;
	private int lowLimit = Parameters.ricordiOffset;
	private int nBins; 
	double areaEllip[]; //ellipse area from the A and B axes
	double lAvg[]; //average of A and B
	double volumeEllip[]; //prolate spheroid volume
	double volumeEllip_uL[];//prolate spheroid volume in microliter
	double aScale[]; //from A
	double bScale[]; //from B 
	double areaMikro[]; //area
	double eqRadius[]; //radius of the circle with the same area
	double eqDiameter[];
	double volumeSph[];
	double volumeSph_uL[]; // islet volume in microliter from diam and sphere volume formula
	double ieqPerRangeEll[];
	double ieqPerRangeSph[];
	private int isletNo; //number of detected islets per slice
	ImageTable outputRT = new ImageTable();
	private Calibration cal;
	private double thrDiam; 
	public int[] hDiam; //diam distribution for all islets from one frame
	public int[] hLAvg;
	double sumVolumeEll;
	double sumVolumeSph;
	double sumAreaPixel;
	double sumAreaEll;
	private double totIEQEll;
	private double totIEQSph;

	public IsletParameters(Calibration cal, double thrDiam, int nBins) {
		this.nBins = nBins;
		this.cal = cal;
		// Only logs a warning; measurements are then in pixels rather than calibrated units.
		if (cal.getUnit().equals("pixel")) {
			IJ.log("Image calibration not set!");
		}
		this.thrDiam = thrDiam;
	}
	
	/**
	 * evaluates parameters of the particles of one slice from the latest measurements (ResultsTable)
	 * @param sliceNo current frame, starting with 1
	 */
	public void paramsEval(int sliceNo) {
		// Reads the shared ImageJ results table, which must hold SliceNo, Major, Minor, Angle and
		// Area columns.
		ResultsTable rt = ResultsTable.getResultsTable();
		int sliceIdx = rt.getColumnIndex("SliceNo");
		float[] slices = rt.getColumn(sliceIdx);

		// First pass counts matching rows to size the arrays; slice numbers are stored as floats,
		// so they are rounded before comparing.
		IntStream intStream =  IntStream.range(0, slices.length).map( (i) -> Math.round(slices[i]) ).filter(x -> x == sliceNo );
		int len = (int) intStream.count();
		float[] aVec = new float[len];
		float[] bVec = new float[len];
		float[] angle = new float[len];
		float[] area = new float[len];

		int majorIdx = rt.getColumnIndex("Major");
		int minorIdx = rt.getColumnIndex("Minor");
		int angleIdx = rt.getColumnIndex("Angle");
		int areaIdx = rt.getColumnIndex("Area");

		int row = 0;
		// Second pass copies matching rows in table order; its test must match the count above or
		// the arrays overflow.
		for (int i = 0; i < slices.length; i++) {
			if (Math.round(slices[i]) == sliceNo) {
				aVec[row] = (float) rt.getValueAsDouble(majorIdx, i);
				bVec[row] = (float) rt.getValueAsDouble(minorIdx, i);
				angle[row] = (float) rt.getValueAsDouble(angleIdx, i);
				area[row] = (float) rt.getValueAsDouble(areaIdx, i);
				
				row++;
			}
		}
		evaluate(aVec, bVec, angle, area);
	}
	
	
	public ImageTable getOutputRT() {
		return outputRT;
	}
	
	/**
	 * Histogram over every row of the results table, not a single slice.
	 */
	public void paramsEval() {
		ResultsTable rt = ResultsTable.getResultsTable();
		float[] area = rt.getColumn(rt.getColumnIndex("Area"));
		hDiam = getHistogram(area, thrDiam);
	}

	
	/**
	 * Diameter is that of the circle with the same area. Bin index is (ceil(diam) - lowLimit - 1)
	 * / binWidth, capped at the last bin. Example: lowLimit 0, binWidth 50: diam 100 gives 1, diam
	 * 100.2 gives 2, so each bin includes its upper edge.
	 */
	public static int[] getHistogram( int lowLimit, int binWidth, int nBins, double[] areaMikro, double thrDiam) { 
		int[] h =  new int[nBins];
		int idx;
		double diam;
		
		for(int i = 0 ; i < areaMikro.length  ; i++) {

			diam = 2 * Math.sqrt(areaMikro[i] / Math.PI);
			if (diam > thrDiam) { //exclude smaller than given diam  from measurements
				idx = Math.min((((int) Math.ceil(diam) - lowLimit - 1 )/ binWidth), nBins - 1);
				h[idx]++;
			}
		}
		return h;
	}
	
	public int[] getHistogram(float[] area, double thrDiam) {		
		double[] areaValues = IntStream.range(0, area.length).mapToDouble(i -> area[i]).toArray();
		return getHistogram(lowLimit, binWidth, nBins, areaValues, thrDiam);
		
	}

	/**
	 * Row i of outputRT is paired with histograms.get(i), so both must be filled in the same
	 * order.
	 */
	public int[] getSumHistogram() {
		int[] hSum = new int[ Parameters.ricordiNBins];
		for(int i = 0 ; i < outputRT.size() ; i++) {
			if(outputRT.getStringValue( ImageTable.RT_VALID, i) == "y") {
				int h[] = histograms.get(i);
				for(int idx = 0 ; idx < h.length ; idx++) {
					hSum[idx] += h[idx];
				}
			}
		}
		return hSum;
	}
	
	/**
	 * @param aVec array with A axis of each particle
	 * @param bVec array with B axis of each particle
	 * @param angle array with angles of each particle
	 * @param area array with area of each particle (from ParticleAnalyser)
	 */
	private void evaluate(float aVec[], float bVec[], float angle[], float area[]) {

		// All per-islet arrays are reallocated on each call and hold only the latest slice, while
		// histograms grows by one entry per call.
		isletNo = area.length;
		areaEllip = new double[area.length];
		volumeEllip = new double[area.length];
		volumeEllip_uL = new double[area.length];
		lAvg = new double[area.length];
		aScale = new double[area.length];
		bScale = new double[area.length];
		areaMikro = new double[area.length];
		eqRadius = new double[area.length];
		eqDiameter = new double[area.length];
		volumeSph = new double[area.length];
		volumeSph_uL = new double[area.length];

		double a, b;
		for (int i = 0; i < area.length; i++) {
			
			a = aVec[i];
			b = bVec[i];

			areaEllip[i] = (a / 2) * (b / 2) * Math.PI;
			lAvg[i] = (a + b) / 2; 
			// Prolate spheroid: the major axis enters once and the minor axis twice.
			volumeEllip[i] = (4.0f / 3.0f) * (a / 2) * (b / 2) * (b / 2)* Math.PI;
			// Dividing each micrometre length by 1000 gives millimetres, and a cubic millimetre is
			// a microlitre.
			volumeEllip_uL[i] = (4.0f / 3.0f) * Math.pow(1.0 / 1000, 3) * (a / 2) * (b / 2) * (b / 2)* Math.PI;
			aScale[i] = a;
			bScale[i] = b;
			areaMikro[i] = area[i];
			// Radius of the circle with the same area, e.g. area 17671 gives radius about 75.
			eqRadius[i] = Math.sqrt(areaMikro[i] / Math.PI);
			eqDiameter[i] = 2 * eqRadius[i];
			volumeSph[i] = (4.0f / 3.0f) * Math.PI * Math.pow(eqRadius[i], 3);
			volumeSph_uL[i] = (4.0f / 3.0f) * Math.PI * Math.pow(eqRadius[i] / 1000 , 3);

		}
		
		sumVolumeEll = DoubleStream.of(volumeEllip_uL).sum(); // in uL
		sumVolumeSph = DoubleStream.of(volumeSph_uL).sum(); // in uL
		sumAreaPixel = DoubleStream.of(areaMikro).sum();
		sumAreaEll = DoubleStream.of(areaEllip).sum();

		hDiam = getHistogram(area, thrDiam);
		histograms.add(hDiam);
		
		double[] ieqConvFact = {0, 0.167, 0.648, 1.685, 3.5, 6.315, 10.352, 15.833, 23, 32, 43, 57, 73, 92, 113};
		DoubleStream ieqPerRange = IntStream.range(0,  hDiam.length).mapToDouble(i -> hDiam[i] * ieqConvFact[i]);
		ieqPerRange.sum();	


	}
}

/*
 * Results table that sets itself as the Analyzer's table on construction, so particle measurements
 * land in it. From the Area, Major and Minor columns it fills in, as needed, each row's equivalent
 * diameter and Ricordi bin, its spherical and prolate-spheroid volumes, and IEQ. IEQ is the volume
 * divided by that of a 150 um sphere. The threshold from setThreshold filters the histogram and
 * islet count, but getColSum sums every row.
 */
package ZalteTra;

import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class IsletsTable extends ResultsTable {

	/**
	 * Class getting IEQ parameters and the diameter histogram of the islets
	 * from the measurements of the ResultsTable
	 */

	// Headings
	public static String IEQ_SPHERE = "IEQSph";
	public static String IEQ_PROLATE = "IEQEll";

	public static String VOL_SPHERE = "Volume Spherical";
	public static String VOL_PROLATE = "Volume Elliptical";
	
	public static String VOL_SPHERE_nl = "Vol. Spherical ul";
	public static String VOL_PROLATE_nl = "Vol. Elliptical ul";
	
	private List<String> volLabels = Arrays.asList( IEQ_SPHERE, IEQ_PROLATE, VOL_SPHERE, VOL_PROLATE, VOL_SPHERE_nl, VOL_PROLATE_nl );

	private double thrDiam = 0.0;
	private int nBins = Parameters.ricordiNBins;
	private int offset = Parameters.ricordiOffset;
	private int binWidth = Parameters.ricordiBinWidth;
	/**
	 * 4/3·π·75³ ≈ 1,767,146 cubic units; each islet's IEQ is its volume divided by this.
	 */
	private final double volSp150 = (4.0f / 3.0f) * (Math.pow(75, 3)) * Math.PI;
	// equivalent volume of a spherical islet with a diameter of 150 um

	public IsletsTable() {
		Analyzer.setResultsTable(this);
	}
	
	public void setThreshold( double thrDiam) {
		this.thrDiam = thrDiam;
	}

	private boolean headExist(String str) {
		return Arrays.asList( this.getHeadings() ).contains(str);
	}

	public double getDiam(int row) {
		// Recomputed when the column is missing or the stored value is not positive.
		if (!headExist("Diam") || !(this.getValue("Diam", row) > 0.0)) {
			// Diameter of the circle with the same area, e.g. area 17,671 gives 150.
			double diam = 2 * Math.sqrt(this.getValue("Area", row) / Math.PI);
			this.setValue("Diam", row, diam);
		}
		return this.getValue("Diam", row);
	}

	public Stream<Boolean> getValidIslets() {
		evalBins();
		// Strictly greater, so an islet exactly at the threshold is excluded.
		return IntStream.range(0,  this.size()).mapToObj( row -> getDiam(row) > thrDiam);
	}

	private void evalVolParameters(int row) {
		double a = this.getValue("Major", row);
		double b = this.getValue("Minor", row);
		double area = this.getValue("Area", row);

		// Prolate spheroid with semi-axes a/2, b/2, b/2; for Major 200 and Minor 100 this is about
		// 1,047,198, giving IEQ ≈ 0.593.
		double volEll = (4.0f / 3.0f) * (a / 2) * (b / 2) * (b / 2) * Math.PI;
		setValue(VOL_PROLATE, row, volEll);
		// Same volume scaled by 1e-6.
		setValue(VOL_PROLATE_nl, row, volEll*1e-6);
		setValue(IEQ_PROLATE, row, volEll / volSp150);

		double eqRadius = Math.sqrt(area / Math.PI);
		double volSph = (4.0f / 3.0f) * Math.PI * Math.pow(eqRadius, 3);
		setValue(VOL_SPHERE, row, volSph);
		setValue(VOL_SPHERE_nl, row, volSph*1e-6);
		setValue(IEQ_SPHERE, row, volSph / volSp150);

	}
	
	public void setValid() {
		setValidity(1);
	}
	
	public void setInvalid() {
		setValidity(0);
	}
	
	private void setValidity(int val) {
		// Writes a numeric 1 or 0 to the Valid column of every row.
		IntStream.range(0,  this.size()).forEach(row -> setValue("Valid", row, val));
	}
	
	
	private void evalBins() {
		// Diam and Bin are filled for all rows only when the Diam column does not yet exist.
		if (!Arrays.asList( getHeadings() ).contains("Diam")) {
			IntStream.range(0,  this.size()).forEachOrdered(row -> { 
				this.setValue("Diam", row, getDiam(row));
				this.setValue("Bin", row, getBin(this.getValue("Diam", row)));
			});
		}
	}

	public IntStream getHistogram() {
		evalBins();
		// Counts the rows above the threshold in each bin.
		Map<Integer, Long> h = IntStream.range(0,  this.size())
				.filter(row -> this.getValue("Diam", row) > thrDiam)
				.mapToObj(row -> (int) this.getValue("Bin", row))
				.collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
		
		// Always returns ricBins.size() entries, with empty bins as 0.
		return IntStream.range(0, Parameters.ricBins.size())
				.map(e -> {
					Long x = h.get(e);
					return (x != null ? x.intValue(): 0);
		});
	}

	private void evalVolParameters() {		
		evalBins();
		IntStream.range(0,  this.size()).forEach(row -> evalVolParameters(row));
	}
	
	public double getColSum(String col) {
		// Volume and IEQ columns are built for every row only when the requested column is
		// missing.
		if (!headExist(col) && volLabels.contains( col ) )
			evalVolParameters();
		return IntStream.range(0, this.size())
				.mapToDouble( i -> this.getValue(col, i))
				.sum();
	}

	@Override
	public double getValue(String column, int row) { // volume and IEQ columns are computed when missing or zero
		
		// A volume or IEQ column is filled for this row when the column is absent or holds 0.
		if (volLabels.contains( column )
				&& (!Arrays.asList( this.getHeadings() ).contains(column) || super.getValue(column, row) == 0) ) {
			if("Diam".equals(column))
				evalBins();
			evalVolParameters(row);
		}
		return super.getValue(column, row);
	}

	public int getNIslets() {
		return (int) getValidIslets().filter(valid -> valid).count();
	}
	
	private int getBin(double diam) { //for a given diameter return the respective bin Idx in a histogram of the diameter
		// Ceil minus one makes the upper bin edge inclusive. For example, with offset 50 and width
		// 50, a diameter of 100 gives (100-50-1)/50 = 0 and a diameter of 101 gives 1. Large
		// diameters are capped at the last bin.
		return Math.min((((int) Math.ceil(diam) - offset - 1 )/ binWidth), nBins - 1);
	}



}

/*
 * Summary table with one row per islet table that has at least one islet above threshold. Each row
 * holds the label, the summed prolate and spherical IEQ, a Valid flag, one count per Ricordi bin
 * column and the islet count. The private list runs parallel to the rows, so per-row histograms
 * are read back from the stored islet table. Mean, std, sum, count and the summed histogram
 * consider only rows flagged "y"; toggleValid flips a row in or out of all of them.
 */
package ZalteTra;

import ij.measure.ResultsTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ImageTable extends ResultsTable {
	
	public static String IEQ_SPHERE_TOT = "totIEQSph";
	public static String IEQ_PROLATE_TOT = "totIEQEll";
	public static String RT_VALID = "Valid";
	public static String RT_ISLET_NO = "Islet No";
	
	/**
	 * Index i matches row i only because addTable appends both together; a row added another way
	 * would pair getHistogram(i) with the wrong table.
	 */
	private List<IsletsTable> tables = new ArrayList<IsletsTable>();

	/**
	 * A table and its row are added only when the table has at least one islet above its
	 * threshold, so row i pairs with tables.get(i).
	 */
	public void addTable(IsletsTable rt) {
		if(rt.getNIslets() > 0) {
			tables.add(rt);
			incrementCounter();
			// The islet table's last-row label names this image row.
			addLabel(rt.getLabel( rt.size() - 1) );
			addValue(IEQ_PROLATE_TOT, rt.getColSum(IsletsTable.IEQ_PROLATE)	);
			addValue(IEQ_SPHERE_TOT, rt.getColSum(IsletsTable.IEQ_SPHERE) );
			addValue (RT_VALID, "y");
			List<Integer> h = rt.getHistogram().boxed().collect(Collectors.toList());
			// Bin e is written under the column named ricBins.get(e), so the histogram needs one
			// entry per bin name.
			IntStream.range(0, h.size()).forEach(e -> addValue(Parameters.ricBins.get(e), h.get(e) ));
			addValue(RT_ISLET_NO, rt.getNIslets()	);
		}
	}
	
	public double getColMean(String col) {
		// Gives 0 rather than failing when no row is valid.
		return IntStream.range(0, this.size())
				.filter(i -> this.getStringValue(RT_VALID, i) == "y")
				.mapToDouble(i -> this.getValue(col, i))
				.average().orElse(0);
		
	}
	
	public List<Double> getRicordiMean (){
		return Parameters.ricBins.stream().map( bin -> this.getColMean(bin)).collect(Collectors.toList()) ;
	}
	
	/**
	 * Sample deviation with n-1, e.g. valid values 2 and 4 with mean 3 give diff2 = 2 and
	 * sqrt(2/1) ≈ 1.414. Zero spread or a single valid row yields 0, unless there are no valid
	 * rows or the mean is not positive, which yields NaN.
	 */
	public double getColStd(String col, double mean) {
		double count = this.getNValid();
		double diff2 = IntStream.range(0 , this.size() )
				.filter(i -> this.getStringValue(RT_VALID, i) == "y")
				.mapToDouble(i -> this.getValue(col, i))
				.map( e -> (e - mean) )
				.map( e -> e*e )
				.sum();
		if(count > 1 && diff2 > 0) {
			return Math.sqrt(diff2/(count - 1));
		} else if (! (count > 0 && mean > 0) ) {
			return Double.NaN;
		} else {
			return 0;
		}
	}
	
	
	public double getColStd(String col) {
		double mean = this.getColMean(col);
		return getColStd(col, mean);
	}
	
	public List<Double> getRicordiStd(List<Double> mean) {
		// The mean list is indexed in the same order as ricBins.
		return IntStream.range(0, Parameters.ricBins.size()).mapToDouble( i -> this.getColStd(Parameters.ricBins.get(i), mean.get(i) ) ).boxed().collect( Collectors.toCollection(ArrayList::new) );
	}
		
	public double getColSum(String col) {
		return IntStream.range(0, this.size())
				.filter(i -> this.getStringValue(RT_VALID, i) == "y")
				.mapToDouble(i -> this.getValue(col, i))
				.sum();
		
	}
	
	public int getColSumInt(String col) {
		return IntStream.range(0, this.size())
				.filter(i -> this.getStringValue(RT_VALID, i) == "y")
				.map(i -> (int)Math.round( this.getValue(col, i) ) )
				.sum();
		
	}
	
	public int getNValid() {
		return (int) IntStream.range(0, this.size())
				.filter(i -> this.getStringValue(RT_VALID, i) == "y")
				.count();
	}
	
	public boolean isValid(int row) {
		return this.getStringValue(RT_VALID, row)=="y";
	}
	
	public int getNIslets() {
		// Counts the islets of the most recently added row.
		return this.getHistogram(this.size() - 1 ).sum();
	}
	
	public String getName() {
		return this.getLabel(this.size() - 1);
	}
	public int getNIslets(int row) {
		return this.getHistogram(row).sum();
	}
	
	public double getLastValue(String col) {
		int row = this.size() - 1;
		return this.getValueAsDouble(this.getColumnIndex(col), row);
	}
	
	public void toggleValid(int idx) {
		String valid = this.getStringValue(RT_VALID, idx);
		this.setValue(RT_VALID, idx, valid == "y"? "n" : "y" );
	}
	
	public IntStream getHistogram(int row) {
		// Only the upper bound is checked here; a negative row fails inside the list lookup.
		if(row >= this.size() ) 
			throw new IllegalArgumentException(String.format("Row number too high: %d", row));
		return tables.get(row).getHistogram();
	}
	
	public IntStream getHistogram() {
		return getHistogram(this.size() - 1);
	}
	
	private IntStream addHistograms(IntStream h1, IntStream h2) {
		int[] l1 = h1.toArray();
		int[] l2 = h2.toArray();
		// Sized from the first histogram, so the second must be at least as long.
		int[] sum = new int[ l1.length];
		Arrays.setAll(sum, i -> l1[i] + l2[i]);
		return IntStream.of(sum);
	}
	
	public IntStream getSumHistogram() {
		return IntStream.range(0, this.size())
		.filter( e -> isValid(e) )
		.mapToObj( e -> tables.get(e).getHistogram() )
		.reduce( Arrays.stream(new int[ Parameters.ricordiNBins]) , (h1, h2) -> addHistograms(h1, h2) );
	}

}

package velmevia;

/**
 * Percentile of a histogram.
 */
public class Percentile {

	/**
	 * @return the first bin where the cumulative count reaches fraction of the total
	 */
	public int getPercentile(double fraction, int[] histogram) {
		long total = 0;
		for (int count : histogram)
			total += count;
		long cumulative = 0;
		for (int bin = 0; bin < histogram.length; bin++) {
			cumulative += histogram[bin];
			if (cumulative >= fraction * total)
				return bin;
		}
		return histogram.length - 1;
	}
}

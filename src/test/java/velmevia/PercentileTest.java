/*
 * Checks that getPercentile returns the first bin whose running count reaches the fraction of the
 * total. Of 8 counts, 0.51 needs 4.08; the running sum is 4 through bin 2 and 6 at bin 3, so the
 * result is 3.
 */
package velmevia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PercentileTest {

	@Test
	public void firstBinWhoseCumulativeCountReachesTheFraction() {
		Percentile p = new Percentile();
		int[] h = { 2, 2, 0, 2, 2, 0 };
		assertEquals(0, p.getPercentile(0.25, h));
		assertEquals(1, p.getPercentile(0.5, h));
		assertEquals(3, p.getPercentile(0.51, h));
		assertEquals(4, p.getPercentile(1, h));
	}
}

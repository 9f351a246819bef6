package ZalteTra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ImageTableTest {

	private static IsletsTable islets(double... diameters) {
		IsletsTable rt = new IsletsTable();
		for (double d : diameters) {
			rt.incrementCounter();
			rt.addLabel("img");
			rt.addValue("Area", Math.PI * d * d / 4);
			rt.addValue("Major", d);
			rt.addValue("Minor", d);
		}
		rt.setThreshold(50);
		return rt;
	}

	@Test
	public void binsIncludeTheirUpperEdgeAndTheLastIsOpen() {
		assertArrayEquals(new int[] { 0, 2, 1, 0, 0, 0, 0, 1 }, islets(40, 50.5, 100, 100.5, 900).getHistogram().toArray());
	}

	@Test
	public void anIsletOf150MicronsIsOneIeq() {
		assertEquals(1, islets(150).getColSum(IsletsTable.IEQ_SPHERE), 1e-9);
		assertEquals(1, islets(150).getColSum(IsletsTable.IEQ_PROLATE), 1e-9);
	}

	@Test
	public void sumHistogramCountsValidImagesOnly() {
		ImageTable table = new ImageTable();
		table.addTable(islets(60));
		table.addTable(islets(120, 130));
		assertArrayEquals(new int[] { 0, 1, 2, 0, 0, 0, 0, 0 }, table.getSumHistogram().toArray());
		table.toggleValid(1);
		assertArrayEquals(new int[] { 0, 1, 0, 0, 0, 0, 0, 0 }, table.getSumHistogram().toArray());
	}
}

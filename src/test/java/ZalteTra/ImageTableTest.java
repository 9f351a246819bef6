/*
 * Tests the Ricordi bins and IEQ columns of IsletsTable, ImageTable's sums over valid images and
 * the total row that RicordiCSV writes. The islets helper builds tables of perfect circles with a
 * threshold of 50 µm.
 */
package ZalteTra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ZalteTra.util.RicordiCSV;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageTableTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The area is πd²/4 and major = minor = d, so the equal-area diameter comes back as d.
	 */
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
		// 40 is below the threshold and is not counted; 50.5 and 100 fall in 50-100, 100.5 in
		// 100-150 and 900 in the open last bin.
		assertArrayEquals(new int[] { 0, 2, 1, 0, 0, 0, 0, 1 }, islets(40, 50.5, 100, 100.5, 900).getHistogram().toArray());
	}

	@Test
	public void anIsletOf150MicronsIsOneIeq() {
		// One islet of 150 µm counts as exactly one IEQ in both the sphere and the prolate column.
		assertEquals(1, islets(150).getColSum(IsletsTable.IEQ_SPHERE), 1e-9);
		assertEquals(1, islets(150).getColSum(IsletsTable.IEQ_PROLATE), 1e-9);
	}

	@Test
	public void sumHistogramCountsValidImagesOnly() {
		ImageTable table = new ImageTable();
		table.addTable(islets(60));
		table.addTable(islets(120, 130));
		assertArrayEquals(new int[] { 0, 1, 2, 0, 0, 0, 0, 0 }, table.getSumHistogram().toArray());
		// Index 1 is the second table's row; marking it invalid removes its 120 and 130 from the
		// sum.
		table.toggleValid(1);
		assertArrayEquals(new int[] { 0, 1, 0, 0, 0, 0, 0, 0 }, table.getSumHistogram().toArray());
	}

	@Test
	public void aTableWithoutIsletsAboveTheThresholdGetsNoRow() {
		ImageTable table = new ImageTable();
		table.addTable(islets(40, 45));
		table.addTable(islets(40, 120));
		// The first table has no islet above 50 µm and gets no row, so the only row is the second
		// table's, with one islet.
		assertEquals(1, table.size());
		assertEquals(1, table.getValue(ImageTable.RT_ISLET_NO, 0), 0);
		assertArrayEquals(new int[] { 0, 0, 1, 0, 0, 0, 0, 0 }, table.getSumHistogram().toArray());
	}

	@Test
	public void theTotalRowLeavesTheMetadataCellsEmpty() throws Exception {
		File out = tmp.newFolder("out");
		Discs.settings(out);
		Parameters.setPath(Key.IN_ANALYSIS, tmp.newFolder("run").getPath());
		ImageTable table = new ImageTable();
		table.addTable(islets(120));
		RicordiCSV.writeHeader();
		RicordiCSV.saveHistogramData("Total valid", table);
		List<String> rows = Files.readAllLines(new File(out, "ricordi_run.csv").toPath());
		// After the label come ten commas, that is nine empty cells, before the numeric columns;
		// the file is looked up under the name of the analysis folder, run.
		assertTrue(rows.get(1).startsWith("Total valid,,,,,,,,,,50.0,1,"));
	}
}

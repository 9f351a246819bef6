/*
 * Runs scripted analyses through AVProcessor.testAnalysis. The first uses two disc images with the
 * cached classifier and graph cut, and checks the Ricordi histogram and both CSV files; the second
 * uses a blank image without classifier and checks that no histogram is made and that the user is
 * told.
 */
package inputprocessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ZalteTra.Discs;
import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import ij.ImageStack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnalysisTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void scriptedAnalysisSumsTheValidImagesAndWritesTheCsvFiles() throws Exception {
		String classifier = Discs.classifier();
		File out = tmp.newFolder("out");
		Discs.settings(out);
		Parameters.setPath(Key.IN_ANALYSIS, tmp.newFolder("run").getPath());
		Parameters.test = true;
		Parameters.useClassifier = true;
		Parameters.useGC = true;

		ImageStack stack = new ImageStack(Discs.W, Discs.H);
		// 160 µm and 90 µm; 120 µm and 30 µm, below the 50 µm threshold
		stack.addSlice("a1", Discs.rgb("a1", 11, new double[] { 45, 45, 64 }, new double[] { 120, 80, 36 }).getProcessor());
		stack.addSlice("a2", Discs.rgb("a2", 12, new double[] { 80, 60, 48 }, new double[] { 140, 20, 12 }).getProcessor());
		AVProcessor proc = AVProcessor.testAnalysis(new IsletPlus("run", stack), classifier);
		proc.run();

		// 90, 120 and 160 µm fall once each in 50-100, 100-150 and 150-200; the 30 µm disc is
		// below the threshold.
		assertArrayEquals(new int[] { 0, 1, 1, 1, 0, 0, 0, 0 }, proc.getHistogramData());
		assertTrue("an image made from a stack can be toggled", proc.img.getValid(1));
		assertEquals(3, Files.readAllLines(new File(out, "ricordi_run.csv").toPath()).size());
		List<String> islets = Files.readAllLines(new File(out, "islets_run.csv").toPath());
		// A header plus one row per islet above 50 µm: three rows.
		assertEquals(4, islets.size());
		double[] drawn = { 160, 90, 120 };
		// Column 3 is Diameter [µm]; each measured value must be within 4 % of the drawn one, for
		// example 160 ± 6.4 µm, with islets in the order 160, 90, 120.
		for (int i = 0; i < 3; i++)
			assertEquals(drawn[i], Double.parseDouble(islets.get(i + 1).split(",")[3]), drawn[i] * 0.04);
	}

	@Test
	public void anAnalysisWithoutIsletsSaysSo() throws Exception {
		Discs.settings(tmp.newFolder("out"));
		Parameters.setPath(Key.IN_ANALYSIS, tmp.newFolder("blank").getPath());
		Parameters.test = true;
		Parameters.useClassifier = false;
		Parameters.useGC = false;
		ByteArrayOutputStream said = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(said, true)); // ImageJ's messages, with no ImageJ window
		try {
			// A label image drawn with no discs is all zero, so there is nothing to segment.
			AVProcessor proc = AVProcessor.testAnalysis(new IsletPlus("blank", Discs.label("b", 255).getStack()), null);
			proc.run();
			// No histogram is made when no islet is found.
			assertNull(proc.getHistogramData());
			// Waits up to 100 × 50 ms, 5 s, for the finished message, in case it is printed after
			// run returns.
			for (int i = 0; i < 100 && !said.toString().contains(StrDefs.FINISHED_A); i++)
				Thread.sleep(50);
		} finally {
			System.setOut(out);
		}
		assertTrue(said.toString().contains("No islets found"));
	}
}

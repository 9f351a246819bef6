package inputprocessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ZalteTra.Discs;
import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;

import ij.ImageStack;

import java.io.File;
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

		assertArrayEquals(new int[] { 0, 1, 1, 1, 0, 0, 0, 0 }, proc.getHistogramData());
		assertEquals(3, Files.readAllLines(new File(out, "ricordi_run.csv").toPath()).size());
		List<String> islets = Files.readAllLines(new File(out, "islets_run.csv").toPath());
		assertEquals(4, islets.size());
		double[] drawn = { 160, 90, 120 };
		for (int i = 0; i < 3; i++)
			assertEquals(drawn[i], Double.parseDouble(islets.get(i + 1).split(",")[3]), drawn[i] * 0.04);
	}
}

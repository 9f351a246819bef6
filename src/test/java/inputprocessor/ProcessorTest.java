/*
 * Checks how Processor rejects or narrows its input before any segmentation. Each test points a
 * static Parameters path at a temporary folder of synthetic Discs images, then calls getImg or
 * getGT. Because Parameters is shared static state, each test sets the paths it needs before it
 * builds a Processor. Failures arrive either directly or wrapped in ExecutionException, and the
 * error helper unwraps them so the assertions compare only the message.
 */
package inputprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ZalteTra.Discs;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;

import ij.ImagePlus;

import java.io.File;
import java.util.concurrent.ExecutionException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The input errors that stop a run before any segmentation.
 */
public class ProcessorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final double[] DISC = { 50, 50, 40 };

	/**
	 * Returns what getImg threw, unwrapping an ExecutionException to its cause. It returns null
	 * when getImg completes, so in that case the caller's getMessage call fails the test.
	 */
	private Throwable error(RunningMode mode, String[] labels) {
		try {
			new Processor(mode).getImg(labels);
		} catch (Exception e) {
			return e instanceof ExecutionException ? e.getCause() : e;
		}
		return null;
	}

	@Test
	public void emptyFolderGivesNoImage() throws Exception {
		Parameters.setPath(Key.IN_ANALYSIS, tmp.newFolder("empty").getPath());
		assertNull(new Processor(RunningMode.ANALYSIS).getImg());
	}

	@Test
	public void greyAndColourImagesAreNotMixed() throws Exception {
		File dir = tmp.newFolder("mixed");
		Discs.save(Discs.rgb("a", 1, DISC), dir);
		Discs.save(Discs.label("b", 255, DISC), dir);
		Parameters.setPath(Key.IN_ANALYSIS, dir.getPath());
		// An RGB file and a grey file in the same folder must be refused rather than read into one
		// stack.
		assertTrue(error(RunningMode.ANALYSIS, null).getMessage().endsWith("inconsistent BW/color type"));
	}

	@Test
	public void greyImagesSkipTheClassifier() throws Exception {
		File dir = tmp.newFolder("masks");
		Discs.save(Discs.label("m", 255, DISC), dir);
		Parameters.setPath(Key.IN_ANALYSIS, dir.getPath());
		ImagePlus img = new Processor(RunningMode.ANALYSIS).getImg();
		assertEquals("masks", img.getTitle());
		// With a folder of grey masks only, the classifier is switched off and the graph-cut flag
		// ends up equal to the probability-map flag.
		assertTrue(!Parameters.useClassifier && Parameters.useGC == Parameters.useProbMap);
	}

	@Test
	public void labelsMustBeGreyAndMatchTheImages() throws Exception {
		File val = tmp.newFolder("val");
		File labels = new File(val, "labels");
		Discs.save(Discs.rgb("v1", 1, DISC), val);
		Discs.save(Discs.rgb("v2", 2, DISC), val);
		Discs.save(Discs.label("v1_label", 255, DISC), labels);
		Parameters.setPath(Key.IN_EVAL, val.getPath());
		Parameters.setPath(Key.GT_DIR, labels.getPath());
		ImagePlus gt = new Processor(RunningMode.VALIDATION).getGT();
		// Only v1 has a label, so getImg, given the label slice names, keeps one of the two
		// images. A list naming an image that does not exist gives the label-count error instead.
		assertEquals(1, new Processor(RunningMode.VALIDATION).getImg(gt.getStack().getSliceLabels()).getStackSize());
		assertEquals(StrDefs.INCORRECT_LABEL_COUNT, error(RunningMode.VALIDATION, new String[] { "v1_label", "x_label" }).getMessage());

		// An RGB file in the label folder makes getGT fail with a message naming that file.
		// Returning from the catch is how the test passes.
		Discs.save(Discs.rgb("v2_label", 2, DISC), labels);
		try {
			new Processor(RunningMode.VALIDATION).getGT();
		} catch (ExecutionException e) {
			assertEquals(StrDefs.RGB_GT_WARN1 + "v2_label" + StrDefs.RGB_GT_WARN2, e.getCause().getMessage());
			return;
		}
		throw new AssertionError("an RGB label image was read");
	}
}

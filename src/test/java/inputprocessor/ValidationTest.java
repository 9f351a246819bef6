/*
 * Compares segmentations with label images through a colour map. The map is green where both hold
 * an islet, red where only the segmentation does, blue where only the label does, and black
 * elsewhere. The first test goes through AVProcessor.testValidation with a trained classifier. The
 * second calls Validator directly to show that labels drawn at 1 and at 255 give the same map.
 */
package inputprocessor;

import static org.junit.Assert.assertEquals;

import ZalteTra.Discs;
import ZalteTra.GT;
import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.awt.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValidationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Disc A is in both the image and the label, B is only in the image, and C is only in the
	 * label.
	 */
	private static final double[] A = { 50, 50, 50 }, B = { 120, 80, 30 }, C = { 120, 30, 30 };

	@Test
	public void scriptedValidationMapsTheSegmentationAgainstTheLabels() throws Exception {
		String classifier = Discs.classifier();
		Discs.settings(tmp.newFolder("out"));
		Parameters.setPath(Key.IN_EVAL, tmp.newFolder("val").getPath());
		Parameters.test = true;
		Parameters.useClassifier = true;
		Parameters.useGC = true;
		ImageStack stack = new ImageStack(Discs.W, Discs.H);
		stack.addSlice("v1", Discs.rgb("v1", 31, A, B).getProcessor());
		// the label misses B and has C, which the image lacks
		AVProcessor proc = AVProcessor.testValidation(new IsletPlus("val", stack), Discs.label("v1_label", 255, A, C), classifier);
		proc.run();

		ImageProcessor map = proc.getValidationMap().getProcessor();
		// Each pixel is OR-ed with 0xff000000 so it compares equal to the Color constants, which
		// carry full alpha, whatever alpha the map stores.
		assertEquals(Color.GREEN.getRGB(), map.get(50, 50) | 0xff000000);
		assertEquals(Color.RED.getRGB(), map.get(120, 80) | 0xff000000);
		assertEquals(Color.BLUE.getRGB(), map.get(120, 30) | 0xff000000);
		assertEquals(Color.BLACK.getRGB(), map.get(10, 110) | 0xff000000);
	}

	@Test
	public void zeroOneLabelsGiveTheSameMapAsZero255Labels() {
		ImagePlus seg = Discs.label("seg", 255, A, B);
		// Reset before each Validator so that both maps start from the same GT state.
		GT.resetMap();
		ImagePlus map255 = new Validator(Discs.label("gt", 255, A, C), seg).getValidation();
		GT.resetMap();
		ImagePlus map01 = new Validator(Discs.label("gt", 1, A, C), seg).getValidation();
		assertEquals(Color.BLUE.getRGB(), map01.getProcessor().get(120, 30) | 0xff000000);
		// Every pixel is compared, not just the three disc samples.
		for (int i = 0; i < Discs.W * Discs.H; i++)
			assertEquals(map255.getProcessor().get(i), map01.getProcessor().get(i));
	}
}

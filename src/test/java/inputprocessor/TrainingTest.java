package inputprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ZalteTra.Discs;

import ij.ImagePlus;
import ij.WindowManager;

import java.io.File;

import org.junit.Test;

public class TrainingTest {

	@Test
	public void trainedClassifierSeparatesIsletsFromBackground() throws Exception {
		String path = Discs.classifier();
		assertEquals("the image without a label is left out", 2, WindowManager.getImage(new File(path).getParentFile().getName()).getStackSize());

		ImagePlus fresh = Discs.rgb("fresh", 7, new double[] { 60, 60, 50 });
		ImagePlus normalized = new IsletNormalizer().getNormalized(fresh);
		WekaClassifier weka = new WekaClassifier(new ClassifierLoader(path).getClassifier(), Discs.W, Discs.H);
		ImagePlus islet = weka.getProbabilities(normalized);
		assertTrue(islet.getProcessor().getf(60, 60) > 0.5);
		assertTrue(islet.getProcessor().getf(140, 100) < 0.5);
	}
}

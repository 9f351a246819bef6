/*
 * Covers training: a classifier built from Discs images must score a fresh disc above 0.5 and the
 * background below 0.5. Subsampled training normalisation must match analysis normalisation with a
 * scaled radius, and pixels without a label image must get no class. The static Parameters fields
 * changed here are restored in a finally block, so later tests see the defaults.
 */
package inputprocessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ZalteTra.Discs;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;

import ij.ImagePlus;
import ij.WindowManager;

import java.io.File;

import segmentation.InstanceMaker;

import weka.core.Instances;

import org.junit.Test;

public class TrainingTest {

	@Test
	public void trainedClassifierSeparatesIsletsFromBackground() throws Exception {
		String path = Discs.classifier();
		// The training stack window is titled after the classifier's folder, and it holds only the
		// two labelled images.
		assertEquals("the image without a label is left out", 2, WindowManager.getImage(new File(path).getParentFile().getName()).getStackSize());

		ImagePlus fresh = Discs.rgb("fresh", 7, new double[] { 60, 60, 50 });
		ImagePlus normalized = new IsletNormalizer().getNormalized(fresh);
		WekaClassifier weka = new WekaClassifier(new ClassifierLoader(path).getClassifier(), Discs.W, Discs.H);
		ImagePlus islet = weka.getProbabilities(normalized);
		// (60, 60) is at the disc's first two values; (140, 100) lies well away from the disc.
		assertTrue(islet.getProcessor().getf(60, 60) > 0.5);
		assertTrue(islet.getProcessor().getf(140, 100) < 0.5);
	}

	/**
	 * Runs the worker on the calling thread and returns the float pixels of the first slice of its
	 * first result.
	 */
	private static float[] normalized(ImageNormalizerWorker worker) throws Exception {
		worker.run();
		return (float[]) worker.get().get(0).getStack().getPixels(1);
	}

	@Test
	public void subsampledTrainingImagesAreCorrectedWithTheSubsampledRadius() throws Exception {
		ImagePlus img = Discs.rgb("s", 5, new double[] { 60, 60, 50 });
		double radius = Parameters.bgRadius;
		Parameters.resizeBeforeNormalization = true;
		try {
			float[] training = normalized(new ImageNormalizerWorker(img, RunningMode.TRAINING));
			Parameters.bgRadius = radius / Parameters.subSampling;
			// The tolerance is zero: training on the subsampled image must give exactly the same
			// pixels as analysis with bgRadius divided by subSampling.
			assertArrayEquals(normalized(new ImageNormalizerWorker(img, RunningMode.ANALYSIS)), training, 0);
		} finally {
			Parameters.bgRadius = radius;
			Parameters.resizeBeforeNormalization = false;
		}
	}

	@Test
	public void pixelsWithoutALabelImageGetNoClass() {
		// A null label image leaves the class unset; only the first instance is checked.
		Instances set = new InstanceMaker(Discs.W * Discs.H, 1).getInstances(Discs.rgb("u", 6, new double[] { 60, 60, 50 }), null);
		assertEquals(Discs.W * Discs.H, set.size());
		assertTrue(set.get(0).classIsMissing());
	}
}

/*
 * Draws synthetic test images and keeps a classifier trained once for all tests. rgb and label
 * draw the same discs, so a colour image and its label image match pixel for pixel, and save
 * writes either of them as PNG. settings sets the shared Parameters and preferences that a run
 * reads. classifier trains through Processor on a temporary folder and caches the file path for
 * later calls in the same JVM.
 */
package ZalteTra;

import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.Prefs;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import inputprocessor.Processor;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * Test images: red discs {x, y, diameter in pixels} on a light, slightly uneven background, and
 * their label images.
 */
public class Discs {

	public static final int W = 160, H = 120;
	/**
	 * At 2.5 µm per pixel, a disc 20 pixels wide is 50 µm across, the default threshold.
	 */
	public static final double PIXEL = 2.5; // µm

	private static String classifier;

	public static ImagePlus rgb(String title, long seed, double[]... discs) {
		Random random = new Random(seed);
		ColorProcessor cp = new ColorProcessor(W, H);
		for (int i = 0; i < W * H; i++) {
			// The background darkens linearly from left to right by up to 8 %, for example a
			// factor of 0.96 at x = 80, so background red there is about 222.7. Disc pixels get no
			// shading.
			double shade = 1 - 0.08 * (i % W) / W;
			boolean islet = inside(i, discs);
			cp.set(i, rgb(random, islet ? 185 : 232 * shade, islet ? 60 : 226 * shade, islet ? 55 : 214 * shade));
		}
		return new ImagePlus(title, cp);
	}

	public static ImagePlus label(String title, int value, double[]... discs) {
		ImageProcessor ip = new ByteProcessor(W, H);
		for (int i = 0; i < W * H; i++)
			ip.set(i, inside(i, discs) ? value : 0);
		return new ImagePlus(title, ip);
	}

	public static File save(ImagePlus img, File dir) {
		dir.mkdirs();
		File file = new File(dir, img.getTitle() + ".png");
		new FileSaver(img).saveAsPng(file.getPath());
		return file;
	}

	private static boolean inside(int i, double[]... discs) {
		for (double[] d : discs) {
			// Measures from the pixel centre, x + 0.5. A pixel is inside when its distance is at
			// most half the diameter: for disc {50, 50, 60}, pixel (79, 50) at dx 29.5 is inside
			// and (80, 50) at dx 30.5 is not.
			double dx = i % W + 0.5 - d[0], dy = i / W + 0.5 - d[1];
			if (dx * dx + dy * dy <= d[2] * d[2] / 4) return true;
		}
		return false;
	}

	private static int rgb(Random random, double... c) {
		int pixel = 0;
		for (double v : c)
			pixel = pixel << 8 | (int) Math.max(0, Math.min(255, v + random.nextGaussian() * 5));
		return pixel;
	}

	/**
	 * Settings as the plugin window and ImageJ's start leave them.
	 */
	public static void settings(File out) {
		Prefs.blackBackground = true;
		Parameters.test = false;
		Parameters.dXpixNorm = PIXEL;
		Parameters.thrDiam = 50;
		Parameters.setPath(Key.OUTPUT_A, out.getPath());
	}

	/**
	 * Trains once, as the Train button does, on two labelled images and one without a label.
	 */
	public static synchronized String classifier() throws Exception {
		// Only the first call trains; synchronized keeps parallel callers from training twice.
		if (classifier == null) {
			File dir = Files.createTempDirectory("train").toFile();
			File labels = new File(dir, "labels");
			double[][][] discs = { { { 50, 50, 60 }, { 120, 80, 30 } }, { { 100, 60, 70 }, { 30, 90, 24 } } };
			for (int i = 0; i < 2; i++) {
				save(rgb("t" + i, i, discs[i]), dir);
				save(label("t" + i + "_label", 255, discs[i]), labels);
			}
			// Processor.getImg reads only images named in a label name, and the label names are
			// t0_label and t1_label, so t2 is not read.
			save(rgb("t2", 2, new double[] { 80, 60, 50 }), dir);
			settings(dir);
			Parameters.setPath(Key.IN_TRAINING, dir.getPath());
			Parameters.setPath(Key.GT_DIR, labels.getPath());
			Parameters.setPath(Key.CLASSIFIER_NAME, new File(dir, "classifier.gz").getPath());
			// train returns false when no image is read, which fails this assertion.
			assertTrue(new Processor(RunningMode.TRAINING).train());
			classifier = Parameters.getPath(Key.CLASSIFIER_NAME);
		}
		return classifier;
	}
}

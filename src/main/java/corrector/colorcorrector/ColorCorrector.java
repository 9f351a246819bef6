package corrector.colorcorrector;

import corrector.lbr.LBR;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import velmevia.RGBPercentile;

/**
 * Colour normalization: each channel is divided by its (1 - p) percentile, so that the light
 * background becomes white; a channel whose percentile is 0 stays 0.
 */
public class ColorCorrector {

	private final double p = 0.05;

	private RGBPercentile percentile = new RGBPercentile();

	/**
	 * @return three float slices R, G, B in 0..1
	 */
	public ImageStack normalize(LBR lbr) {
		double[][] rgb = lbr.getRGBarray();
		double[] pct = percentile.getRGBpercentile(rgb, p);
		ImageStack stack = new ImageStack(lbr.getWidth(), lbr.getHeight());
		String[] names = { "R", "G", "B" };
		for (int c = 0; c < 3; c++) {
			float[] pixels = new float[rgb[c].length];
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = pct[c] > 0 ? (float) Math.min(rgb[c][i] / pct[c], 1) : 0;
			stack.addSlice(names[c], pixels);
		}
		return stack;
	}

	/**
	 * Packed RGB input.
	 * @return three float slices R, G, B in 0..255
	 */
	public ImageStack normalize(ImagePlus img) {
		ColorProcessor cp = (ColorProcessor) img.getProcessor();
		ImageProcessor[] channels = new ImageProcessor[3];
		for (int c = 0; c < 3; c++)
			channels[c] = cp.getChannel(c + 1, null);
		double[] pct = percentile.getRGBpercentile(channels, p);
		ImageStack stack = new ImageStack(img.getWidth(), img.getHeight());
		for (int c = 0; c < 3; c++) {
			FloatProcessor fp = channels[c].convertToFloatProcessor();
			fp.multiply(pct[c] > 0 ? 1 / pct[c] : 0);
			fp.max(255);
			stack.addSlice(fp);
		}
		return stack;
	}
}

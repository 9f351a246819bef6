package corrector.bgcorrector;

import corrector.lbr.LBRProcessor;

import ij.ImagePlus;
import ij.Prefs;
import ij.gui.Roi;
import ij.plugin.filter.Binary;
import ij.process.AutoThresholder;
import ij.process.Blitter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatBlitter;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Rectangle;
import java.util.function.Function;

/**
 * Corrects for bg irregularities by correcting for the background in
 * extended images
 */

public class Corrector {
	
	/**
	 * Estimates the background of the padded L channel and returns it as an image of the same
	 * size.
	 */
	private Function<FloatProcessor, FloatProcessor> corrector;
	
	/**
	 * edge is the border width excluded from background estimation. ext is the width of the
	 * constant padding added around the image for the estimator.
	 */
	private final int edge, ext;
	
	public Corrector(Function<FloatProcessor, FloatProcessor> corrector, int edge, int ext) {
		this.corrector = corrector;
		this.edge = edge;
		this.ext = ext;
	}

	private static int getThr(ByteProcessor ip) {
 		ImageStatistics stats = ip.getStatistics();
 		return new AutoThresholder().getThreshold(AutoThresholder.Method.Intermodes, stats.histogram);
 	}

	/**
	 * Expects an RGB image, because the processor is cast to ColorProcessor. The green channel is
	 * used only to build the background mask.
	 */
	public ImagePlus correct(ImagePlus img) {
		boolean normalize = false;
		boolean dropBlue = true;

		LBRProcessor lbr = new LBRProcessor.Builder((ColorProcessor) img.getProcessor(), normalize).build();
		ByteProcessor green = ((ColorProcessor) img.getProcessor()).getChannel(2, null);
		if (edge > 0) lbr.setGrayEdge(edge);

		FloatProcessor l = lbr.getL();

		// measure the mean bg value of the images with the bg masked
		ImageProcessor mask = bkgMask(green);
		//f1 is really just a scaling factor. If the bg in the input image is half as bright,
		// it is also reasonable to expect the corrected image to be half as bright
		// f1 is the mean bkg of the uncorrected L channel
		double f1 = getMean(l, mask);

		// Works on a copy so that l keeps its values for the division below.
		FloatProcessor bkg = (FloatProcessor)l.duplicate();

		// trim the edges, and extend the image with the mean bkg value for the bkg measurement
		// this is also necessary for the edge of the image to be processed, which is otherwise the pad that is used later.
		FloatProcessor bkgIn = extend(trim(bkg, edge), ext, f1);

		// we measure the bkg of the image
		FloatProcessor bkgRoi = corrector.apply(bkgIn);
		// The result now has the trimmed size, which is w-2*edge by h-2*edge.
		bkgRoi = trim(bkgRoi, ext); // removes the extension again

		// undo shifting
		// copy the bkg output back to its original position
		blitter(bkg, bkgRoi, edge, Blitter.COPY);
		//avoid division by zero in the following, on the border that trim left outside the roi too

		bkg.resetRoi();
		bkg.add(1e-8);
		blitter(l, bkg, 0, Blitter.DIVIDE); //divide the input by the processed bkg

		// measure the mean of the new image after correction
		double f2 = getMean(l, mask); //f2 is really a scaling factor, see f1

		if (normalize) f2 *= (dropBlue ? 2 : 3) * 255.0;

		// Rescales so the masked background mean returns to f1. For example, f1 = 200 and f2 = 1.0
		// gives a factor of 200.
		l.multiply(f1 / f2);

		lbr.setL(l);

		//create new imageplus from the L channel corrected image
		return new ImagePlus(img.getTitle(), lbr.getRGB());
	}

	/**
	 * Returns a new processor without the border. With edge 0 the whole image is cropped. The
	 * width and height must exceed 2*edge.
	 */
	private FloatProcessor trim(ImageProcessor ip, int edge) {
		if (edge > 0) {
			int w = ip.getWidth();
			int h = ip.getHeight();
			ip.setRoi(new Roi(new Rectangle(edge, edge, w - 2 * edge, h - 2 * edge)));
		}
		return (FloatProcessor) ip.crop();
	}

	/**
	 * Pads by edge on every side with val. For example, 100x80 with edge 10 becomes 120x100.
	 */
	private FloatProcessor extend(FloatProcessor ip, int edge, double val) {
		int w = ip.getWidth() + 2 * edge;
		int h = ip.getHeight() + 2 * edge;
		FloatProcessor outp = new FloatProcessor(w,h);
		outp.set(val);

		blitter(outp, ip, edge, Blitter.COPY);

		return outp;
	}

	/**
	 * Combines fp2 into fp1 at offset (edge, edge) using the given Blitter mode.
	 */
	private void blitter(FloatProcessor fp1, FloatProcessor fp2, int edge, int mode) {
		FloatBlitter fb = new FloatBlitter(fp1);
		fb.copyBits(fp2, edge, edge, mode);
	}
 	
 	private static ImageProcessor bkgMask(ByteProcessor ip) {
		int w = ip.getWidth();
		int h = ip.getHeight();
		int size = w*h;
		
		ImageProcessor blurred = ip.duplicate();

		blurred.filter(ImageProcessor.BLUR_MORE); // apply some blur: we want to reduce noise: speckle and background
 		int thr = getThr((ByteProcessor)blurred);
 		byte[] maskarray = new byte[size];

		// The comparison flips with Prefs.blackBackground because Binary treats the foreground
		// according to that setting. Either way, the erosion shrinks the pixels above the
		// threshold, which the returned mask marks nonzero.
		if (Prefs.blackBackground) {
			for (int i = 0; i < size; i++)
				maskarray[i] = (byte) (blurred.get(i) < thr ? 0 : 255);
		} else {
			for (int i = 0; i < size; i++)
				maskarray[i] = (byte) (blurred.get(i) > thr ? 0 : 255);
		}

 		ImageProcessor mask = new ByteProcessor(w, h, maskarray);

 		Binary erode = new Binary();
 		erode.setup("erode", new ImagePlus("",mask));
 		// Two erosion passes pull the mask away from region borders.
 		erode.setNPasses(2);
 
 		erode.run(mask);
 		if (!Prefs.blackBackground) mask.invert();
 		
 		return mask;
 	}
 	
 	/**
 	 * Takes the mean over nonzero mask pixels only. The mask must match ip in size, and it stays
 	 * set on ip afterwards.
 	 */
 	private double getMean(ImageProcessor ip, ImageProcessor mask) {
		ip.setMask(mask);
 		ImageStatistics stats = ip.getStatistics();
 		return stats.mean;
 	}
}

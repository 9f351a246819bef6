package inputprocessor;

import ZalteTra.Parameters;

import ij.ImagePlus;
import ij.gui.Roi;

import java.awt.Rectangle;

/**
 * Sizes for subsampled input images.
 */
public class ResizeUtils {

    /**
     * The largest area from the top left corner whose sides are multiples of subSampling.
     */
    public static Roi getSubsamplingRoi(ImagePlus img, int subSampling) {
        return new Roi(0, 0, img.getWidth() / subSampling * subSampling, img.getHeight() / subSampling * subSampling);
    }

    public static Rectangle getDims(ImagePlus img, boolean resize) {
        int factor = resize ? Parameters.subSampling : 1;
        return new Rectangle(img.getWidth() / factor, img.getHeight() / factor);
    }
}

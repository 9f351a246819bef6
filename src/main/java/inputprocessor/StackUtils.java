package inputprocessor;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ImageProcessor;

/**
 * Crops an image to the processing area and scales it to the output size.
 */
public class StackUtils {

    private final Roi area;
    private final boolean resize;
    private final int width;
    private final int height;

    public StackUtils(Roi area, boolean resize, int width, int height) {
        this.area = area;
        this.resize = resize;
        this.width = width;
        this.height = height;
    }

    /**
     * Nearest neighbour, so label images keep their class values.
     */
    public ImageProcessor resize(ImagePlus img) {
        ImageProcessor ip = img.getProcessor();
        if (area != null) {
            ip.setRoi(area);
            ip = ip.crop();
        }
        if (!resize) return ip;
        ip.setInterpolationMethod(ImageProcessor.NONE);
        return ip.resize(width, height);
    }
}

/*
 * Colours each pixel of a binary segmentation against its label image, one RGB slice per segmented
 * slice. The constructor passes the label stack to GT.adjustMap before getValidation reads the
 * islet value from the shared GT.map, so the two calls depend on that order. Output slices keep
 * the segmentation's slice labels, and the stack takes its title.
 */
package inputprocessor;

import ZalteTra.GT;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;

/**
 * Compares the segmentation with the label images: islet pixels found in both are green, only in
 * the segmentation red, only in the label blue.
 */
public class Validator {

    private final ImagePlus gt;
    private final ImagePlus segmented;

    public Validator(ImagePlus gt, ImagePlus segmented) {
        this.gt = gt;
        this.segmented = segmented;
        GT.adjustMap(gt);
    }

    public ImagePlus getValidation() {
        // The islet value is read once from the shared map that the constructor adjusted.
        int islet = GT.map.get(GT.ISL);
        ImageStack stack = new ImageStack(segmented.getWidth(), segmented.getHeight());
        // Slices are 1-based. gt must have at least as many slices as segmented, of the same size,
        // because its processors are read with the same slice and pixel indices.
        for (int slice = 1; slice <= segmented.getStackSize(); slice++) {
            ImageProcessor label = gt.getStack().getProcessor(slice);
            ImageProcessor seg = segmented.getStack().getProcessor(slice);
            ColorProcessor map = new ColorProcessor(seg.getWidth(), seg.getHeight());
            for (int i = 0; i < map.getPixelCount(); i++) {
                boolean inLabel = label.get(i) == islet;
                // Only 255 counts as segmented, so the segmentation must hold islets at 255. Label
                // pixels count only when they equal the islet value.
                boolean inSeg = seg.get(i) == 255;
                Color color = inLabel && inSeg ? Color.GREEN : inSeg ? Color.RED : inLabel ? Color.BLUE : Color.BLACK;
                map.set(i, color.getRGB());
            }
            stack.addSlice(segmented.getStack().getSliceLabel(slice), map);
        }
        return new ImagePlus(segmented.getTitle(), stack);
    }
}

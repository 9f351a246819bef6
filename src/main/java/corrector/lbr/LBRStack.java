/*
 * Collects LBR components (L, Br, Rr ImageStacks) of equal size, taken from LBRProcessors, with
 * optional labels; slices are read back one-based, each wrapped in a fresh LBRProcessor.
 */
package corrector.lbr;

import ij.ImageStack;

import java.util.ArrayList;
import java.util.List;

/** Class for wrapping LBR stack
 *
 */
public class LBRStack {

    private List<ImageStack> lbrStack;
    private List<String> sliceLabels;
    private int width;
    private int height;

    public LBRStack(int width, int height) {
        this.lbrStack = new ArrayList<>();
        this.sliceLabels = new ArrayList<>();
        this.width = width;
        this.height = height;
    }

    public void addSlice(String sliceLabel, LBRProcessor ip) {
        if (ip.getWidth() != this.width || ip.getHeight() != this.height)
            throw new IllegalArgumentException("Dimension missmatch");
        // Stores the processor's own ImageStack, so later edits through that processor also change
        // this slice.
        this.lbrStack.add(ip.getLBRimage());
        // Null labels are skipped, so the label array can be shorter than the slice list and need
        // not line up with slice indices.
        if (sliceLabel != null) this.sliceLabels.add(sliceLabel);
    }

    public void addSlice(LBRProcessor ip) {
        this.addSlice(null, ip);
    }

    public LBRProcessor getSlice(int i) {
        // An empty stack returns null before the index is checked, so any index is accepted then.
        if (lbrStack.isEmpty()) return null;
        if (i < 1 || i > lbrStack.size()) throw new IllegalArgumentException(
                "Wrong index value: " + Integer.toString(i) + "; array size: " + Integer.toString(lbrStack.size()));
        if (lbrStack.get(i - 1) == null) throw new IllegalArgumentException("LBR slice is empty");
        ImageStack lbr = this.lbrStack.get(i - 1);
        // The wrapper is built with the width-height constructor, so it carries the default scale
        // of 255 and dropBlue false, whatever the added processor used.
        LBRProcessor ip = new LBRProcessor(lbr.getWidth(), lbr.getHeight());
        ip.setImage(lbr);
        return ip;
    }

    public String [] getSliceLabels() {
        return sliceLabels.toArray(new String[0]);
    }

}

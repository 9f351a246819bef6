/*
 * Wraps a Graph_Cut run as a BiFunction that takes an image and an edge map and returns an 8-bit
 * segmentation carrying the input's title. The data, Potts and edge weights are fixed at
 * construction, and one Graph_Cut instance is reused for every call.
 */
package segmentation;

import graphcut.Graph_Cut;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.util.function.BiFunction;

import net.imglib2.type.numeric.real.FloatType;

/**
 * Wrapper class for the Graph Cut segmentation algorithm.
 */
public class GCSegmenter implements BiFunction<ImagePlus, ImagePlus, ImagePlus> {

    private final float gcDataWeight;
    private final float gcPottsWeight;
    private final float gcEdgeWeight;
    private Graph_Cut<FloatType> gc = new Graph_Cut<>();

    public GCSegmenter(float gcDataWeight, float gcPottsWeight, float gcEdgeWeight) {
        this.gcDataWeight = gcDataWeight;
        this.gcPottsWeight = gcPottsWeight;
        this.gcEdgeWeight = gcEdgeWeight;
    }

    @Override
    public ImagePlus apply(final ImagePlus img, final ImagePlus edgemap) {
        ImagePlus result = gc.processSingleChannelImage(img, edgemap, gcDataWeight, gcPottsWeight, gcEdgeWeight);

        // Passing true makes ImageJ scale the result's value range into 0–255 instead of clipping
        // it.
        ImageProcessor ip = result.getProcessor().convertToByteProcessor(true);
        result.setProcessor(ip);
        // Copying the input title lets later steps name their outputs after the source image.
        result.setTitle(img.getTitle());
        return result;
    }
}

package velmevia;

import ij.process.ImageProcessor;

import java.util.stream.IntStream;

import org.apache.commons.math3.stat.StatUtils;

public class RGBPercentile {

    /**
     * This method calculates a percentile value for each channel of
     * an RGB image.
     *
     * @param rgb array of channel processors.
     * @param p   percentage used in the percentile estimation
     * @return pixel values for each channel at the required p
     */
    public double[] getRGBpercentile(ImageProcessor[] rgb, double p) {
        double[] result = new double[rgb.length];
        Percentile pctile = new Percentile();

        // For each channel compute the (1 - p) percentile
        for (int i = 0; i < rgb.length; i++) {
            // The division by 255.0 below assumes 8-bit channels, whose top histogram bin is 255.
            int[] h = rgb[i].getHistogram();
            // result ranges from 0 to 255. Flatten to 0.0 to 1.0
            result[i] = pctile.getPercentile(1 - p, h) / 255.0;
        }

        return result;
    }

    /**
     * This method calculates a percentile value for each channel of an RGB image.
     *
     * @param rgb  the channels of an RGB image.
     * @param p    percentage used in the percentile estimation
     * @return pixel values for each channel at the required p.
     */
    public double[] getRGBpercentile(double[][] rgb, double p) {
        // Only rows 0-2 are read, so rgb needs at least three channels. Values come back unscaled,
        // unlike the histogram overload.
        int nChan = 3;
        // For each channel compute the (1 - p) percentile
        return IntStream.range(0, nChan).mapToDouble(i -> StatUtils.percentile(rgb[i], 100.0 * (1 - p))).toArray();
    }

}

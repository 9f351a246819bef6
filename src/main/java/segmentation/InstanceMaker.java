/*
 * Builds a Weka dataset with one row per pixel, holding hue, saturation and brightness and, when
 * ground truth is given, a class label. The constructor defines the schema once, and both
 * getInstances variants append to that same Instances object and return it, so repeated calls
 * accumulate rows. Input is either a list of stacks whose first three slices are float R, G, B, or
 * one stack of packed RGB slices. Ground-truth pixel values are mapped to classes through GT.map,
 * and per-class pixel counts are logged.
 */
package segmentation;

import ZalteTra.GT;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;

public class InstanceMaker {
    private ArrayList<Attribute> featureVec;
    /**
     * Three features come first, so 3 is also the index of the class attribute, the fourth column.
     */
    private final int nAttr = 3;

    private Instances set = null;

    /**
     * size * nSlices only sets the initial capacity. The set still grows past it.
     */
    public InstanceMaker(int size, int nSlices) {
        // Define the dataset
        Attribute attr1 = new Attribute("H");
        Attribute attr2 = new Attribute("S");
        Attribute attr3 = new Attribute("B");
        List<String> classes = new ArrayList<>(3);
        classes.add("ClassI");
        classes.add("ClassB");
        classes.add("ClassE");
        // The order ClassI, ClassB, ClassE fixes the nominal indices 0, 1, 2 that gtClass.toInt()
        // is stored as.
        Attribute pixelClass = new Attribute("pixClass", classes);
        featureVec = new ArrayList<>();
        featureVec.add(attr1);
        featureVec.add(attr2);
        featureVec.add(attr3);
        featureVec.add(pixelClass);
        set = new Instances("Rel2", featureVec, size * nSlices);
        set.setClassIndex(nAttr);
    }

    /**
     * Follows java.awt.Color.RGBtoHSB on doubles without the 0–255 division, so brightness is the
     * largest channel in the input's own units and hue falls in [0, 1). For (1.0, 0.5, 0):
     * saturation is 1, red is the maximum, greenc = 0.5 and bluec = 1, so hue = 0.5 / 6 ≈ 0.083.
     */
    private double[] RGBtoHSBdouble(double red, double green, double blue) {
        double cmax = (red > green) ? red : green;
        if (blue > cmax) cmax = blue;
        double cmin = (red < green) ? red : green;
        if (blue < cmin) cmin = blue;

        double brightness = cmax;
        double saturation;
        // A black pixel (cmax 0) gets saturation 0 rather than a division by zero.
        if (cmax != 0)
            saturation = (cmax - cmin) / cmax;
        else
            saturation = 0;

        double hue;
        // Zero saturation means cmax equals cmin, which would make the (cmax - cmin) divisors
        // below zero, so hue is fixed at 0.
        if (saturation == 0)
            hue = 0;
        else {
            double redc = (cmax - red) / (cmax - cmin);
            double greenc = (cmax - green) / (cmax - cmin);
            double bluec = (cmax - blue) / (cmax - cmin);
            if (red == cmax)
                hue = bluec - greenc;
            else if (green == cmax)
                hue = 2.0f + redc - bluec;
            else
                hue = 4.0f + greenc - redc;
            hue = hue / 6.0f;
            // Hue goes negative when red is largest and blue exceeds green. For (1, 0, 0.5) it is
            // -0.5 / 6, which wraps to about 0.917.
            if (hue < 0)
                hue = hue + 1.0f;
        }

        return new double[]{hue, saturation, brightness};
    }

    /**
     * Image i pairs with ground-truth slice i + 1, which must be 8-bit. Each image needs float R,
     * G, B in slices 1 to 3 and the same size as the first image.
     */
    public Instances getInstances(List<ImagePlus> images, ImagePlus gt) {
        ImageStack gtStack = null;
        byte[] gtPix = null;
        long nIsl = 0, nExo = 0, nBg = 0;
        if (gt != null) {
            gtStack = gt.getStack();
        }
        synchronized (images) {
            int nSlices = images.size();
            // size
            ImageStack imgSlice = images.get(0).getImageStack();
            int imgSize = imgSlice.getWidth() * imgSlice.getHeight();
            IJ.log("nSlices: " + Integer.toString(nSlices));
            for (int slice = 0; slice < nSlices; slice++) {
                IJ.log(Integer.toString(slice));
                ImageStack img = images.get(slice).getImageStack();
                float[] r = (float[]) img.getProcessor(1).getPixels();
                float[] g = (float[]) img.getProcessor(2).getPixels();
                float[] b = (float[]) img.getProcessor(3).getPixels();
                if (gt != null) {
                    gtPix = (byte[]) gtStack.getProcessor(slice + 1).getPixels();
                }

                for (int i = 0; i < imgSize; i++) {
                    double[] hsb = RGBtoHSBdouble(r[i], g[i], b[i]);
                    DenseInstance instance = new DenseInstance(4);
                    for (int attr = 0; attr < nAttr; attr++) {
                        instance.setValue(attr, hsb[attr]);
                    }
                    if (gt != null) {
                        // The mask turns the signed byte into its 0–255 value before the lookup.
                        int x = (gtPix[i]) & 0xff;
                        // A pixel value with no entry in the inverse map yields null, and the
                        // switch on it then throws NullPointerException.
                        GT gtClass = GT.map.inverseBidiMap().get(x);
                        switch (gtClass) {
                            case ISL:
                                nIsl++;
                                break;
                            case EXO:
                                nExo++;
                                break;
                            case BG:
                                nBg++;
                                break;
                        }
                        // Without ground truth the class stays missing, because a new
                        // DenseInstance starts with all values missing.
                        instance.setValue(nAttr, gtClass.toInt());
                    }
                    set.add(instance);
                }
            }
        }
        IJ.log("Isl: " + Long.toString(nIsl) +
                ", Exo: " + Long.toString(nExo) +
                ", Bg: " + Long.toString(nBg));
        // This is the same object every call returns, now holding the rows of all earlier calls
        // too.
        return set;
    }

    /**
     * Produces unlabelled rows, and the logged class counts stay zero.
     */
    public Instances getInstances(List<ImagePlus> images) {
        return getInstances(images, null);
    }

    /**
     * A gt below 0 marks an unlabelled pixel. Otherwise gt is looked up in the inverse map and
     * stored as the class index.
     */
    private DenseInstance getInstance(float[] hsb, int gt) {
        DenseInstance instance = new DenseInstance(4);
        for (int attr = 0; attr < nAttr; attr++) {
            instance.setValue(attr, hsb[attr]);
        }

        if (gt >= 0) {
            GT gtVal = GT.map.inverseBidiMap().get(gt);
            instance.setValue(nAttr, gtVal.toInt());
        }
        return instance;

    }

    /**
     * Reads packed RGB slices. Color.RGBtoHSB divides by 255 here, so brightness lies in 0–1,
     * unlike the float path, where brightness keeps the input's units.
     */
    public Instances getInstances(ImagePlus images, ImagePlus gt) {
        ImageStack gtStack = null;
        ImageStack imgStack = images.getStack();
        long nIsl = 0, nExo = 0, nBg = 0;
        if (gt != null) {
            gtStack = gt.getStack();
        }
        synchronized (images) {
            int nSlices = imgStack.size();
            // size
            int imgSize = images.getWidth() * images.getHeight();
            IJ.log("nSlices: " + Integer.toString(nSlices));
            for (int slice = 0; slice < nSlices; slice++) {
                IJ.log(Integer.toString(slice));
                // The cast requires every slice of the image stack to be a ColorProcessor.
                ColorProcessor cp = (ColorProcessor) imgStack.getProcessor(slice + 1);
                // getChannel returns each colour as an 8-bit plane, so get(i) gives 0–255 values.
                ByteProcessor r = cp.getChannel(1, null);
                ByteProcessor g = cp.getChannel(2, null);
                ByteProcessor b = cp.getChannel(3, null);
                ImageProcessor gtp = null;
                if (gt != null) {
                    gtp = gtStack.getProcessor(slice + 1);
                }
                for (int i = 0; i < imgSize; i++) {
                    float[] hsb = Color.RGBtoHSB(r.get(i), g.get(i), b.get(i), null);
                    if (gt != null) {
                        int x = gtp.get(i);
                        GT gtClass = GT.map.inverseBidiMap().get(x);
                        switch (gtClass) {
                            case ISL:
                                nIsl++;
                                break;
                            case EXO:
                                nExo++;
                                break;
                            case BG:
                                nBg++;
                                break;
                        }
                    }
                    // The ground-truth value is read again for getInstance, and -1 is passed when
                    // there is none, which leaves the class missing.
                    set.add(getInstance(hsb, gt != null ? gtp.get(i) : -1));
                }
            }
        }
        IJ.log("Isl: " + Long.toString(nIsl) +
                ", Exo: " + Long.toString(nExo) +
                ", Bg: " + Long.toString(nBg));
        return set;
    }

}

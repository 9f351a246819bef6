/*
 * Classifies every pixel of one image with a Weka classifier from its HSB features and packs the
 * results into float slices. fillHSB builds one unlabelled row per pixel, from either a 24-bit
 * packed RGB image or a stack whose first three slices are float R, G, B. getProbabilities keeps
 * each pixel's class distribution and getSegmentation keeps the predicted class index, and both
 * pass through convertToImgPlus. fillHSBandGT builds a labelled set from float stacks paired with
 * ground-truth slices. The width and height fixed at construction set imgSize, which must match
 * every image passed in.
 */
package segmentation;

import ZalteTra.GT;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import weka.classifiers.AbstractClassifier;
import weka.core.Attribute;
import weka.core.Debug;
import weka.core.DenseInstance;
import weka.core.Instances;

/**
 * This class handles the necessary operations to
 * obtain a Weka-like segmented image.
 * From an RGB image, the result will be
 * a probability map for classes 1, 2, ... n.  As many as classes were used
 * in the classifier.
 */
public class WekaHandler {

    private AbstractClassifier classifier;

    // HSB attributes plus the pixel class
    ArrayList<Attribute> featureVec;

    private final int width;
    private final int height;
    private final int imgSize;
    /**
     * The three features come first, so nAttr also serves as the class attribute's index.
     */
    private final int nAttr;


    public WekaHandler(AbstractClassifier classifier, int width, int height) {
        this(classifier, width, height, 1);
    }

    public WekaHandler(AbstractClassifier classifier, int width, int height, int nSlices) {
        this.width = width;
        this.height = height;
        this.imgSize = width * height;

        Attribute attr1 = new Attribute("H");
        Attribute attr2 = new Attribute("S");
        Attribute attr3 = new Attribute("B");
        List<String> classes = new ArrayList<String>(3);
        classes.add("ClassI");
        classes.add("ClassB");
        classes.add("ClassE");
        // Class values in the order ClassI, ClassB, ClassE give the distribution columns 0, 1, 2
        // that getProbabilities turns into slices.
        Attribute pixelClass = new Attribute("theClass", classes);
        featureVec = new ArrayList<>();

        featureVec.add(attr1);
        featureVec.add(attr2);
        featureVec.add(attr3);
        featureVec.add(pixelClass);

        this.nAttr = 3;

        this.classifier = classifier;
    }

    /**
     * Turns per-pixel rows into per-channel planes, with channels choosing which row columns
     * become slices, in order. With channels {0, 1, 2} and a pixel row [0.7, 0.2, 0.1], that pixel
     * holds 0.7 in slice 1, 0.2 in slice 2 and 0.1 in slice 3.
     */
    private ImagePlus convertToImgPlus(double[][] distributions, int[] channels, String title) {

        int nChan = channels.length;
        float[][] slices = new float[channels.length][imgSize];

        for (int i = 0; i < imgSize; i++) {
            double[] pixDists = distributions[i];
            for (int ch = 0; ch < channels.length; ch++) {
                slices[ch][i] = (float) pixDists[channels[ch]];
            }
        }
        ColorModel cm = null;
        ImageStack stack = new ImageStack(width, height);

        for (int slice = 0; slice < nChan; slice++) {
            FloatProcessor ip = new FloatProcessor(width, height, slices[slice], cm);
            stack.addSlice(ip);
        }

        return new ImagePlus(title, stack);
    }

    private Instances fillHSB(ImagePlus img) {
        Instances dataSet = new Instances("Rel2", featureVec, imgSize);
        dataSet.setClassIndex(nAttr);

        // A bit depth of 24 means one packed RGB processor. Any other depth is read as a
        // three-slice float stack.
        if (img.getProcessor().getBitDepth() == 24) {
            ColorProcessor ip = (ColorProcessor) img.getProcessor();
            byte[] channelR = new byte[imgSize];
            byte[] channelG = new byte[imgSize];
            byte[] channelB = new byte[imgSize];
            ip.getRGB(channelR, channelG, channelB);
            // Color.RGBtoHSB fills and returns this array, so it is reused for every pixel. That
            // works because each value is copied into the instance right away.
            float hsb[] = new float[3];
            for (int i = 0; i < imgSize; i++) {
                // Masking with 0xFF turns each signed byte into its 0–255 intensity.
                hsb = Color.RGBtoHSB(
                        channelR[i] & 0xFF, channelG[i] & 0xFF, channelB[i] & 0xFF,
                        hsb);
                DenseInstance instance = new DenseInstance(4);
                for (int attr = 0; attr < nAttr; attr++) {
                    instance.setValue(attr, hsb[attr]);
                }
                dataSet.add(instance);
            }
        } else {
            ImageStack rgbStack = img.getStack();

            // getPixels is 1-based, and the casts require float slices.
            float[] channelR = (float[]) rgbStack.getPixels(1);
            float[] channelG = (float[]) rgbStack.getPixels(2);
            float[] channelB = (float[]) rgbStack.getPixels(3);
            for (int i = 0; i < imgSize; i++) {
                double[] hsb = RGBtoHSBdouble(channelR[i], channelG[i], channelB[i]);
                DenseInstance instance = new DenseInstance(4);
                for (int attr = 0; attr < nAttr; attr++) {
                    instance.setValue(attr, hsb[attr]);
                }
                dataSet.add(instance);
            }
        }
        return dataSet;
    }

    /**
     * Uses the Color.RGBtoHSB steps on doubles. Saturation and hue are ratios, so they do not
     * depend on the scale. For (200, 100, 0): brightness is 200 / 255 ≈ 0.78, saturation is 1, and
     * hue is 0.5 / 6 ≈ 0.083.
     */
    private double[] RGBtoHSBdouble(double red, double green, double blue) {
        double cmax = (red > green) ? red : green;
        if (blue > cmax) cmax = blue;
        double cmin = (red < green) ? red : green;
        if (blue < cmin) cmin = blue;

        // Values above 1.0 are taken as 0-255 intensities
        double brightness = (cmax > 1.0) ? (cmax / 255.0) : cmax;
        double saturation;
        if (cmax != 0)
            saturation = (cmax - cmin) / cmax;
        else
            saturation = 0;

        double hue;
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
            if (hue < 0)
                hue = hue + 1.0f;
        }

        return new double[]{hue, saturation, brightness};
    }

    /**
     * The slice count comes from the ground-truth stack, so imgStack needs at least that many
     * stacks. Each stack needs float R, G, B in slices 1 to 3, and every ground-truth slice must
     * be 8-bit.
     */
    public Instances fillHSBandGT(List<ImageStack> imgStack, ImagePlus gt) {
        int size = gt.getWidth() * gt.getHeight() * gt.getNSlices();
        Instances set = new Instances("Rel2", featureVec, size);
        set.setClassIndex(nAttr);

        ImageStack stack = gt.getStack();
        int nSlices = stack.size();
        for (int slice = 0; slice < nSlices; slice++) {
            ImageStack img = imgStack.get(slice);
            float[] r = (float[]) img.getProcessor(1).getPixels();
            float[] g = (float[]) img.getProcessor(2).getPixels();
            float[] b = (float[]) img.getProcessor(3).getPixels();
            byte[] gtPix = (byte[]) stack.getProcessor(slice + 1).getPixels();
            // The loop runs over imgSize from the constructor, not over the ground truth's own
            // size.
            for (int i = 0; i < imgSize; i++) {
                double[] hsb = RGBtoHSBdouble(r[i], g[i], b[i]);
                DenseInstance instance = new DenseInstance(4);
                for (int attr = 0; attr < nAttr; attr++) {
                    instance.setValue(attr, hsb[attr]);
                }

                int x = (gtPix[i]) & 0xff;
                // An unmapped label gives null here, and toInt then throws NullPointerException.
                GT gtClass = GT.map.inverseBidiMap().get(x);
                instance.setValue(nAttr, gtClass.toInt());
                set.add(instance);
            }
        }
        return set;
    }

    public ImagePlus getProbabilities(ImagePlus img) {
        Instances dataset = fillHSB(img);

        // There is one row per pixel, and each row holds one probability per class value.
        double[][] distributions = new double[dataset.size()][];

        try {
            for (int i = 0; i < dataset.size(); i++) {
                distributions[i] = classifier.distributionForInstance(dataset.get(i));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Returns three float slices in class order, titled "prob" followed by the input title.
        return convertToImgPlus(distributions, new int[]{0, 1, 2}, "prob".concat(img.getTitle()));
    }

    public ImagePlus getSegmentation(ImagePlus img) {
        Instances testingSet = fillHSB(img);

        // Each row has a single column holding the predicted class index, so the result is one
        // slice whose values are 0, 1 or 2.
        double[][] classification = new double[imgSize][1];
        for (int i = 0; i < imgSize; i++) {
            // A pixel whose classification throws stops the segmentation with that error.
            try {
                classification[i][0] = classifier.classifyInstance(testingSet.instance(i));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return convertToImgPlus(classification, new int[]{0}, "seg_".concat(img.getTitle()));
    }

    /**
     * Loads a serialized classifier from the data folder, runs getProbabilities on one test image
     * and discards the result.
     */
    public static void main(String[] args) {

        String classifierFolder = "data";
        String classifierName = "classifier-HSV-RF";
        String dataFolder = "data/img";
        String testImg = "test_image.jpg";

        String classifierFile = Paths.get(classifierFolder,classifierName).toString();

        AbstractClassifier classifier = (AbstractClassifier) Debug.loadFromFile(classifierFile);
        String imgPath = Paths.get(dataFolder, testImg).toString();
        ImagePlus image = IJ.openImage(imgPath);

        // The handler is sized from the test image itself, so imgSize matches its pixel count.
        WekaHandler classInst = new WekaHandler(classifier, image.getWidth(), image.getHeight(), 1);

        classInst.getProbabilities(image);
    }

}

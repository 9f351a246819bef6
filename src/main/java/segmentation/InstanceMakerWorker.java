/*
 * Builds the same labelled or unlabelled per-pixel HSB dataset as InstanceMaker's float-stack
 * path, but inside a SwingWorker so the work can run off the event thread. doInBackground fills
 * the set and returns it, and done swaps the field for get()'s result. getInstances calls done
 * itself, so it waits for the background work to finish; execute must therefore be started first.
 * The constructor fixes the schema, and sizes capacity from the ground truth's dimensions, or 0
 * when unlabelled.
 */
package segmentation;

import ZalteTra.GT;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;

public class InstanceMakerWorker extends SwingWorker<Instances, Void> {
    private ArrayList<Attribute> featureVec;
    private List<ImagePlus> images;
    private ImagePlus gt = null;
    private final int nAttr = 3;

    private Instances set = null;

    public InstanceMakerWorker(List<ImagePlus> images, ImagePlus gt) {
        this.images = images;
        this.gt = gt;
        // Define the dataset
        int size = 0;
        // Capacity is width × height × slices of the ground truth, for example 100 × 100 × 2 =
        // 20000. It is only a starting size.
        if (gt != null) {
            int nSlices = gt.getNSlices();
            size = gt.getWidth() * gt.getHeight() * nSlices;
        }
        Attribute attr1 = new Attribute("H");
        Attribute attr2 = new Attribute("S");
        Attribute attr3 = new Attribute("B");
        List<String> classes = new ArrayList<>(3);
        classes.add("ClassI");
        classes.add("ClassB");
        classes.add("ClassE");
        Attribute pixelClass = new Attribute("pixClass", classes);
        featureVec = new ArrayList<>();
        featureVec.add(attr1);
        featureVec.add(attr2);
        featureVec.add(attr3);
        featureVec.add(pixelClass);
        set = new Instances("Rel2", featureVec, size);
        set.setClassIndex(nAttr);
    }

    public InstanceMakerWorker(List<ImagePlus> images) {
        this(images, null);
    }

    private double[] RGBtoHSBdouble(double red, double green, double blue) {
        double cmax = (red > green) ? red : green;
        if (blue > cmax) cmax = blue;
        double cmin = (red < green) ? red : green;
        if (blue < cmin) cmin = blue;

        double brightness = cmax;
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

    @Override
    protected Instances doInBackground() throws Exception {

        ImageStack gtStack = null;
        byte[] gtPix = null;
        // The "1" counters hold one slice's counts. They are reset at each slice and added to the
        // totals afterwards.
        long nIsl = 0, nExo = 0, nBg = 0, nIsl1 = 0, nExo1 = 0, nBg1 = 0;
        if (gt != null) {
            gtStack = gt.getStack();
        }
        synchronized (images) {
            int nSlices = images.size();
            // size
            ImageStack imgSlice = images.get(0).getImageStack();
            // All images are assumed to share the first image's size.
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
                nIsl1 = nExo1 = nBg1 = 0;

                for (int i = 0; i < imgSize; i++) {
                    double[] hsb = RGBtoHSBdouble(r[i], g[i], b[i]);
                    DenseInstance instance = new DenseInstance(4);
                    for (int attr = 0; attr < nAttr; attr++) {
                        instance.setValue(attr, hsb[attr]);
                    }
                    if (gt != null) {
                        // The byte is masked to 0–255, and a value missing from GT.map makes the
                        // switch throw NullPointerException.
                        int x = (gtPix[i]) & 0xff;
                        GT gtClass = GT.map.inverseBidiMap().get(x);
                        switch (gtClass) {
                            case ISL:
                                nIsl1++;
                                break;
                            case EXO:
                                nExo1++;
                                break;
                            case BG:
                                nBg1++;
                                break;
                        }
                        // The class index follows the ClassI, ClassB, ClassE order set in the
                        // constructor.
                        instance.setValue(nAttr, gtClass.toInt());
                    }
                    set.add(instance);
                }
                nIsl += nIsl1;
                nExo += nExo1;
                nBg += nBg1;
            }
        }
        IJ.log("Isl: " + Long.toString(nIsl) +
                ", Exo: " + Long.toString(nExo) +
                ", Bg: " + Long.toString(nBg));
        return set;
    }

    @Override
    protected void done() {
        try {
            // get() returns the set doInBackground filled, or throws when the work was interrupted
            // or failed. In that case the field becomes null.
            set = get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            set = null;
        }

    }

    /**
     * Calls done directly instead of waiting for the Swing callback, so the caller blocks in get()
     * until the result is ready.
     */
    public Instances getInstances() {
        done();
        return set;
    }

}

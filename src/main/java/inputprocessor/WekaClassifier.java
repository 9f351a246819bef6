/*
 * Turns an image into per-pixel class probability slices through a WekaHandler sized at
 * construction, and returns only the first slice. When Parameters.saveProbabs is set, every slice
 * is first written to disk as a TIF. Saving has to happen before the stack is trimmed, because it
 * reads all the slices.
 */
package inputprocessor;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.util.ResultWriter;

import ij.ImagePlus;
import ij.ImageStack;

import java.nio.file.Paths;
import java.util.StringJoiner;

import segmentation.WekaHandler;

import weka.classifiers.AbstractClassifier;

/**
 * Wrapper around the HSB pixel classifier.
 */
public class WekaClassifier {

    private WekaHandler hsbClassifier;

    public WekaClassifier(AbstractClassifier classifier, int width, int height) {
        hsbClassifier = new WekaHandler(classifier, width, height);
    }

    public ImagePlus getProbabilities(ImagePlus img) {
        ImagePlus probabs = hsbClassifier.getProbabilities(img);
        if (Parameters.saveProbabs) {
            saveProbabs(probabs);
        }

        // Keep only the first slice
        if (probabs.getStackSize() > 1) {
            ImageStack stack = probabs.getStack();
            int nSlices = stack.getSize();
            for (int i = 1; i < nSlices; i++) {
                stack.deleteLastSlice();
            }
            probabs.setStack(stack);
        }
        return probabs;
    }

    private void saveProbabs(ImagePlus probabs) {
        ImageStack stack = probabs.getStack();
        String clsName = Paths.get(
                Parameters.getPath(Key.CLASSIFIER_NAME)).
                getFileName().toString();
        String imgName = probabs.getTitle();
        // Slice k is named with suffix[k], so these three suffixes line up with the three
        // probability slices WekaHandler.getProbabilities produces.
        String[] suffix = {"pIsl", "pBg", "pExo"};
        // With image title "img1" and a classifier path ending in "cls.model", fnbase is
        // "img1_cls.model" and the first file is named "img1_cls.model_pIsl".
        final String fnbase = new StringJoiner("_").
                add(imgName).
                add(clsName).toString();
        for (int slice = 0; slice < probabs.getStackSize(); slice++) {
            String fn = new StringJoiner("_").
                    add(fnbase).
                    add(suffix[slice]).toString();
            // ImageStack indices are 1-based, so slice k of the loop reads processor k + 1.
            ImagePlus img = new ImagePlus(fn, stack.getProcessor(slice + 1));

            ResultWriter.saveImage(img, Key.OUTPUT_A, "", ResultWriter.ImgType.TIF);
        }
    }

}

package inputprocessor;

import ZalteTra.GT;
import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.util.DataAccess;
import ZalteTra.util.ParamReader;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import ij.ImagePlus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import segmentation.InstanceMakerWorker;

import weka.classifiers.trees.RandomForest;

/**
 * Reads the settings files and the images of a run. The workers run in the calling thread, so
 * their done() shows an error once, before get() throws it here.
 */
public class Processor {

    private final RunningMode mode;
    private final boolean resize;

    public Processor(RunningMode mode) {
        this.mode = mode;
        ParamReader.readParams(mode.key());
        resize = mode == RunningMode.TRAINING && Parameters.resizeBeforeNormalization;
    }

    public ImagePlus getImg() throws Exception {
        return getImg(null);
    }

    /**
     * @param labelNames only images named in a label name are read; null reads all
     * @return the shown stack titled by the folder, null when there is no image
     */
    public ImagePlus getImg(String[] labelNames) throws Exception {
        DataAccess data = Parameters.getData(mode.key());
        ImageReader reader = new FileImgReader.Builder(data).getByImage(true).build();
        ImagePlus input = reader.getImage();
        if (input == null) return null;
        IsletPlus img = new IsletPlus();
        ImgReaderWorker worker = labelNames == null
                ? new ImgReaderWorker(resize, reader, img, input)
                : new ImgReaderWorker(resize, reader, img, input, labelNames);
        worker.run();
        worker.get();
        img.setTitle(new File(data.getPath()).getName());
        img.show();
        return img;
    }

    public ImagePlus getGT() throws Exception {
        GTReader reader = new GTReader(resize);
        reader.run();
        return reader.get();
    }

    /**
     * Trains a random forest on the normalized training images and their labels and saves it to
     * the classifier file, gzipped when its name ends in .gz.
     *
     * @return false when there is no image
     */
    public boolean train() throws Exception {
        ImagePlus gt = getGT();
        ImagePlus img = getImg(gt.getStack().getSliceLabels());
        if (img == null) return false;
        GT.resetMap();
        GT.adjustMap(gt);
        ImageNormalizerWorker normalizer = new ImageNormalizerWorker(img, mode);
        normalizer.run();
        InstanceMakerWorker maker = new InstanceMakerWorker(normalizer.get(), gt);
        maker.run();
        RandomForest forest = new RandomForest();
        forest.buildClassifier(maker.get());
        File file = new File(Parameters.getPath(Key.CLASSIFIER_NAME));
        try (OutputStream os = file.getName().endsWith(".gz")
                ? new GZIPOutputStream(new FileOutputStream(file))
                : new FileOutputStream(file);
                ObjectOutputStream out = new ObjectOutputStream(os)) {
            out.writeObject(forest);
        }
        return true;
    }
}

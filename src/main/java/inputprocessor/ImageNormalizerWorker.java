package inputprocessor;

import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.util.RGB2Img;

import corrector.bgcorrector.Corrector;
import corrector.bgcorrector.ParaboloidCorrector;
import corrector.colorcorrector.ColorCorrector;
import corrector.lbr.LBR;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import javax.swing.SwingWorker;

/**
 * Intensity and color normalization of input images using a SwingWorker.
 * 
 * Workflow: 1) intensity normalization 2) color normalization. An
 * illumination equalization is performed at the end if the
 * mean intensity of a normalized image is very low. A check for low
 * illumination is done per-image.
 *
 */
public class ImageNormalizerWorker extends SwingWorker<List<ImagePlus>, Void> {   
    /**
     * ImagePlus with stack of RGB images
     */
    private final ImagePlus img;
    /**
     * Image background normalizer
     */
    private final Corrector bgCorrector;
    /**
     * Image color normalizer
     */
    private final ColorCorrector colCorrector;
    /**
     * Background-normalized and color-normalized images as output
     */
    private List<ImagePlus> output = new ArrayList<>();
    /**
     * Total number of slices in input stack
     */
    private final int nSlices;
    /**
     * Background intensity corrector
     */
    private Function<FloatProcessor,FloatProcessor> corrector;
    /**
     * Path to save color-normalized image
     */
    private String path;
    
    /**
     * A new image normalizer with a ParaboloidCorrector background corrector
     * and a default ColorCorrector.
     * 
     * @param img RGB input image (ImageJ defaults)
     * @param mode RunningMode
     * @throws IllegalArgumentException if img is null
     */
    public ImageNormalizerWorker(ImagePlus img, RunningMode mode) {
        // Checked before any other work, so a null image fails fast with IllegalArgumentException
        // rather than later in doInBackground.
        if (img == null) throw new IllegalArgumentException(
                 "parameter img equal to null");
        this.img = img;
        double radius = Parameters.bgRadius;
        if (mode.equals(RunningMode.TRAINING) && Parameters.resizeBeforeNormalization) 
            radius /= Parameters.subSampling;
                
        corrector = new ParaboloidCorrector(radius, Parameters.lightBackground);
        bgCorrector = new Corrector(corrector, Parameters.imgBorder, 0);
        colCorrector = new ColorCorrector();
        // Fixed at construction: doInBackground walks exactly this many slices, starting from
        // slice 1.
        nSlices = img.getNSlices();
    }
    
    /**
     * Set path to save normalized images; null: do not save
     * 
     * @param path Path where to save normalized images
     */
    public void setSavePath(String path) {
        this.path = path;
    }
    
    /**
     * Save a background-normalized image
     * 
     * @param rgb Color image with background intensity normalization
     */
    private void saveImage(ImagePlus rgb) {
        // Only the "normalized/background" subfolder is created. If creation fails, a message is
        // shown and the save is still attempted. With no path set this throws, so callers test
        // path first.
        if (path != null) {
            Path dir = Paths.get(path, "normalized/background");
            if (!Files.exists(dir)) {
                try {
                    Files.createDirectories(dir);
                } catch (IOException e) {
                    IJ.showMessage("<html>Could not create directory<br>"
                            + "for intenzity-normalized images</html>");
                }
            }            
            // For a title "islet1" the file is "islet1_I.png".
            String fn = rgb.getTitle() + "_I.png";
            IJ.save(rgb, Paths.get(dir.toString(), fn).toString());
        } else
            throw new IllegalStateException("Save path for normalized images not defined");
    }
    
    /**
     * Save a fully-normalized image
     * 
     * @param image Color image: color and background intensity normalization
     * 
     * @param filename Input image title
     */
    private void saveColorNormalize(ImageStack image, String filename) {
        // Unlike saveImage, a null path does nothing here instead of throwing.
        if (path != null) {
            Path dir = Paths.get(path, "normalized/color");
            if (!Files.exists(dir)) {
                try {
                    Files.createDirectories(dir);
                } catch (IOException e) {
                    IJ.showMessage("<html>Could not create directory<br>"
                            + "for color-normalized images</html>");
                }
            }
            ImagePlus img = new ImagePlus(filename, RGB2Img.stack2color(image));
            // For a label "islet1" the file is "islet1_C.png" under "normalized/color".
            String fn = filename + "_C" + ".png";
            IJ.save(img, Paths.get(dir.toString(), fn).toString());
        }
    }
    
    /**
     * Get normalized images
     * 
     * @return List of output normalized images; it may be incomplete until
     * doInBackground finishes
     */
    public List<ImagePlus> getResult() {return output;}
    
    /**
     * Color-normalize input images one by one with illumination correction.
     * ImageNormalizerWorker is intended for use after 
     * ImgReaderWorker.doInBackground finishes successfully.
     *  
     * If showNormalized is set, the input stack is replaced by the normalized images.
     * 
     * @return List of normalized images
     * 
     * @throws Exception Exceptions during normalization
     */
    @Override
    protected List<ImagePlus> doInBackground() throws Exception {
        ImageStack input = img.getStack();
        String[] labels = input.getSliceLabels();
        // The lock on output is held for the whole loop, so other code that synchronizes on the
        // list returned by getResult waits until every slice is done or the loop is cancelled.
        synchronized(output) { 
            // Cancellation is checked once per slice, so a cancelled run leaves output holding
            // only the slices finished so far.
            for (int idx = 0; idx < nSlices && !isCancelled(); idx++) {
                // The labels array is zero-based and stack processors are one-based, hence idx for
                // the label and idx+1 for the slice. Slices that are not RGB fail the
                // ColorProcessor cast.
                ImagePlus corrected = bgCorrector.correct(new ImagePlus(
                        labels[idx], (ColorProcessor)input.getProcessor(idx+1))
                );
                LBR lbr = new LBR(corrected, false);
                if (Parameters.imgBorder > 0)
                    lbr.edgeCorrector(Parameters.imgBorder);                
                ImageStack result = colCorrector.normalize(lbr);

                ImagePlus out = new ImagePlus(input.getSliceLabel(idx+1), result);
                IsletNormalizer normalizer = new IsletNormalizer();
                
                // Blue is dropped before adjustLevel, so the grey mean that decides the
                // brightening is computed without the blue channel.
                if (Parameters.dropBlue)
                    normalizer.removeBlue(out);
                normalizer.adjustLevel(out);

                if (path != null) {
                    // The background-corrected image is saved before color normalization. The
                    // color file holds the stack after blue removal and level adjustment.
                    saveImage(corrected);
                    saveColorNormalize(out.getStack(), labels[idx]);
                }
                output.add(out);
                
                if (Parameters.showNormalized) {
                    /*
                     * Set normalized view
                     */
                    ImageProcessor ip = RGB2Img.stack2color(result); 
                    input.setProcessor(ip, idx+1); //one-based index
                    this.img.setStack(input);
                }
            }
        }

        return output;
    }
    
    @Override
    protected void done() {
        try {
            /*
             * Wait for result
             */
            get();
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            // Cancellation is expected and ignored. Other failures are only printed.
            if (!(e instanceof CancellationException)) e.printStackTrace();
        }
    }
}

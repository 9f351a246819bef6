package inputprocessor;

import ZalteTra.Parameters;
import ZalteTra.util.RGB2Img;

import corrector.bgcorrector.Corrector;
import corrector.bgcorrector.ParaboloidCorrector;
import corrector.colorcorrector.ColorCorrector;
import corrector.lbr.LBR;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.StringJoiner;
import java.util.function.Function;

/**
 * Intensity and color normalization of input images per-image.
 * 
 * Default workflow: 1) intensity normalization 2) color normalization; the
 * inverted workflow reverses that order. An illumination equalization is
 * performed at the end if the mean intensity of a normalized image is very
 * low. A check for low illumination is done per-image.
 *
 */
public class IsletNormalizer {

    /**
     * Background intensity corrector
     */
    private Function<FloatProcessor,FloatProcessor> corrector = new ParaboloidCorrector(
                Parameters.bgRadius, Parameters.lightBackground);
    /**
     * Image background normalizer
     */
    private Corrector bgCorrector = new Corrector(corrector, Parameters.imgBorder, 0);
    /**
     * Image color normalizer
     */
    private ColorCorrector colCorrector = new ColorCorrector();

    /**
     * Path to write normalized images
     */
    private String path;

    /**
     * Define path to write normalized images
     * @param path Path to write normalized images
     */
    public void setSavePath(String path) {
        this.path = path;
    }

    /**
     * Write color image
     * @param image Color image
     * @param filename Image title
     */
    private void saveColorNormalize(ImageStack image, String filename) {
        if (path != null) {
            Path dir = Paths.get(path, "normalized", "color");
            if (!Files.exists(dir)) {
                try {
                    Files.createDirectories(dir);
                } catch (IOException e) {
                    IJ.showMessage("<html>Could not create directory<br>"
                            + "for color-normalized images</html>");
                }
            }
            // For "islet1" the image is titled "islet1_C" and written as "islet1_C.png".
            String fn = new StringJoiner("_").add(filename).add("C").toString();
            ImagePlus img = new ImagePlus(fn, RGB2Img.stack2color(image));            
            IJ.save(img, Paths.get(dir.toString(), 
                    new StringJoiner(".").add(fn).add("png").toString()).toString());
        }
    }

    /**
     * Write background correction image
     * @param rgb Color image
     * @param filename Image title
     */
    private void saveImage(ImagePlus rgb, String filename) {
        // Unlike saveColorNormalize, this throws when no path is set.
        if (path != null) {
            Path dir = Paths.get(path, "normalized", "background");
            if (!Files.exists(dir)) {
                try {
                    Files.createDirectories(dir);
                } catch (IOException e) {
                    IJ.showMessage("<html>Could not create directory<br>"
                            + "for intenzity-normalized images</html>");
                }
            }
            String fn = new StringJoiner("_").add(filename).add("I").toString();
            // This renames the image passed in, so the caller's image title becomes for example
            // "islet1_I".
            rgb.setTitle(fn);
            IJ.save(rgb, Paths.get(dir.toString(),
                    new StringJoiner(".").add(fn).add("png").toString()).toString());
        } else
            throw new IllegalStateException("Save path for normalized images not defined");
    }

    /**
     * Return a color normalized image (ColorCorrector) after an image is intensity 
     * normalized; with the inverted flow the order is reversed
     *
     * @param input Input RGB image
     * @return Normalized image
     */
    public ImagePlus getNormalized(ImagePlus input) {
        ImagePlus img;
        // Inverted flow: color normalization comes first and background correction runs on the
        // rebuilt RGB image. This branch skips LBR edge correction and never saves files.
        if (Parameters.invertedFlow) {
            ImageStack normalized = colCorrector.normalize(input);
            ColorProcessor cp = new ColorProcessor(input.getWidth(), input.getHeight());
            for (int i = 0; i < 3; i++) {
                // Channels 1 to 3 are red, green and blue. Conversion to byte is done without
                // scaling.
                cp.setChannel(i+1, (ByteProcessor)normalized.getProcessor(i+1).convertToByte(false));
            }
            img = bgCorrector.correct(new ImagePlus(input.getTitle(), cp));
            if (Parameters.dropBlue) removeBlue(img);
            adjustLevel(img);
            
            return img;
        }

        ImagePlus corrected = bgCorrector.correct(input);
        LBR lbr = new LBR(corrected, false);

        if (Parameters.imgBorder > 0)
            lbr.edgeCorrector(Parameters.imgBorder);

        ImageStack result = colCorrector.normalize(lbr);

        if (path != null) {
            saveImage(corrected, input.getTitle());
            saveColorNormalize(result, input.getTitle());
        }
        
        img = new ImagePlus(input.getTitle(), result);
        if (Parameters.dropBlue) removeBlue(img);
        adjustLevel(img);
            
        return img;
    }

    /**
     * A 24-bit image has its packed blue channel zeroed. Any other image is taken as a stack whose
     * slice 3 holds blue.
     */
    public void removeBlue(ImagePlus rgb) {
        if (rgb.getBitDepth() == 24) {
            ColorProcessor cp = (ColorProcessor) rgb.getProcessor();
            ByteProcessor bluep = cp.getChannel(3, null);
            bluep.set(0);
            cp.setChannel(3, bluep);
        } else {
            ImageStack stack = rgb.getStack();
            ImageProcessor ip = stack.getProcessor(3);
            ip.set(0);
            stack.setProcessor(ip, 3);
        }
            
    }

    /**
     * RGB to gray
     * @param rgb RGB image
     * @return Grey scale image
     */
    private ImagePlus rgb2gray(ImagePlus rgb) {
        ImageProcessor gp = new FloatProcessor(rgb.getWidth(), rgb.getHeight());
        ImageProcessor[] ip = new ImageProcessor[3];
        
        // A 32-bit image is read as a stack with red, green and blue in slices 1 to 3. Any other
        // image must be a ColorProcessor or the cast fails.
        if (rgb.getBitDepth() == 32) {
           ImageStack stack = rgb.getStack();
           for (int i = 0; i < 3; i++) ip[i] = stack.getProcessor(i+1);
        } else {
            ColorProcessor cp = (ColorProcessor)rgb.getProcessor();
            for (int i = 0; i < 3; i++) ip[i] = cp.getChannel(i+1, null);
        }

        for (int i = 0; i < gp.getPixelCount(); i++) {
            /*
             * Weighted luma conversion:
             */
            double pix = 0.2989*ip[0].getf(i) + 0.5870*ip[1].getf(i) + 0.1140*ip[2].getf(i);
            gp.setf(i, (float)pix);
        }
        return new ImagePlus(rgb.getTitle(), gp);
    }

    /**
     * Normalize the level of intensity if required
     * @param rgb RGB image
     */
    public void adjustLevel(ImagePlus rgb) {
        /*
         * Adjust level if required, using grey-scale output level
         */
        double meanThr = 195.0/255;
        ImagePlus grey = rgb2gray(rgb);
        ImageStatistics stats = grey.getStatistics();
        double meanGS = stats.mean;
        // Images are only ever brightened. A mean at or above the threshold leaves the image
        // unchanged.
        if (meanGS < meanThr) {
            // Every channel is scaled by the same factor, and values are then capped at 1. For
            // example, a mean of 0.5 gives a scale of about 1.53: 0.6 becomes about 0.92, while
            // 0.8 would reach about 1.22 and is capped at 1.
            double scale = meanThr/meanGS;
            
            ImageStack stack = rgb.getStack();            
            for (int i = 0; i < 3; i++) {
                ImageProcessor proc = stack.getProcessor(i+1);
                proc.multiply(scale);
                proc.max(1);
                stack.setProcessor(proc, i+1);
            }
        }
    }
}

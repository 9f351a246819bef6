package inputprocessor;

import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ColorProcessor;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

/**
 * Worker to read images asynchronously and update a target image which holds 
 * input images. Input images are resized if requested.
 *
 */
public class ImgReaderWorker extends SwingWorker<ImageStack, Void> {
    private ImagePlus img;
    private ImagePlus input;
    private int wr;
    private int hr;    
    private int nGTs;
    private List<String> gtNames = new LinkedList<>();
    private boolean exception = false;
    private StackUtils sUtils;
    private boolean resize;
    private ImageReader imgReader;
    private Roi processingArea = null;
    
    /**
     * Output width and height come from the first input image (subsampled if resize is set). Every
     * slice added later must have this size or addSlice rejects it.
     */
    public ImgReaderWorker(boolean resize, ImageReader imgReader, ImagePlus img, ImagePlus input) {
        this.img = img;
        this.input = input;
        this.resize = resize;

        this.imgReader = imgReader;
        /*
         * Build a subsampling Roi if input images are resized
         */
        if (resize) processingArea = ResizeUtils.getSubsamplingRoi(input, Parameters.subSampling);
        Rectangle bounds = ResizeUtils.getDims(input, resize);
        this.wr = bounds.width;
        this.hr = bounds.height;
        sUtils = new StackUtils(processingArea, resize, wr, hr);
    }
    
    /**
     * @param names GT names; null entries are skipped
     */
    public ImgReaderWorker(boolean resize, ImageReader imgReader, ImagePlus img, ImagePlus input, String[] names) {
        this(resize, imgReader, img, input);
        // nGTs counts only the non-null names. With the shorter constructor it stays 0, which
        // turns off the label count check.
        this.gtNames = Arrays.stream(names).filter(s -> s != null)
                .collect(Collectors.toCollection(LinkedList::new));
        nGTs = gtNames.size();
    }

    private boolean hasGTFile(String title) {return hasGTFile(title, true);}
    
    /**
     * Case-insensitive match: a GT name matches if it contains the image title. The first matching
     * name wins. When remove is true, that name is consumed so it cannot pair with another image.
     */
    private boolean hasGTFile(String title, boolean remove) {
        boolean result = false;
        String lcTitle = title.toLowerCase();
        
        if (gtNames == null || gtNames.isEmpty()) return result;
        
        for (Iterator<String> gtName = gtNames.iterator(); gtName.hasNext();) {
            String s = gtName.next();
            // Nulls are already filtered by the constructor, so a null here ends the search.
            if (s == null) break;
            if (s.toLowerCase().contains(lcTitle)) {
                result = true;
                if (remove) gtName.remove();
                break;
            }
        }
        
        return result;
    }
    
    /**
     * 
     * @param input Input image
     * 
     * @param stack Input stack
     * 
     * @return Stack with the (resized, if requested) input image added
     * 
     * @throws IllegalArgumentException If the slice cannot be added to the stack
     */
    private ImageStack getInputSlice(ImagePlus input, ImageStack stack) 
            throws IllegalArgumentException {
        // Without resizing, the slice shares the input's processor rather than a copy.
        ImagePlus slice = new ImagePlus(input.getTitle(), input.getProcessor());

        if (resize) {
            slice.setProcessor(sUtils.resize(input));
        }
        
        stack.addSlice(slice.getTitle(), slice.getProcessor());

        return stack;
    }
    
    /**
     * ND means no image has been seen yet.
     */
    private enum ImgType {ND, Color, BW};
    
    /**
     * Read images, which should be either all color or all non-color. 
     * 
     * @return Input images resized if required, as a stack
     * 
     * @throws Exception 
     */
    @Override
    protected ImageStack doInBackground() throws Exception {
        ImgType imgType = ImgType.ND; //not defined
        boolean typeException = false;
        ImageStack stack = new ImageStack(wr, hr);
        
        // This only peeks (remove is false), so the first image can still consume its GT name in
        // the loop below. If the first image has no matching name, no image is filtered.
        if (hasGTFile(input.getTitle(), false)) { //it was not previously removed
            Parameters.gtFromImageName = true;
        } else Parameters.gtFromImageName = false;

        // The first image fixes the type for the run. Color enables the classifier and GC; grey
        // disables the classifier and ties GC to useProbMap. A later image of the other type
        // aborts reading with IllegalStateException.
        while (input != null) {                
            if (input.getProcessor() instanceof ColorProcessor) {
                if (imgType == ImgType.ND) {
                    imgType = ImgType.Color;
                    Parameters.useClassifier = true;
                    Parameters.useGC = true;
                } else if (imgType == ImgType.BW) {
                    typeException = true;
                }
            } else {
                if (imgType == ImgType.ND) {
                    Parameters.useClassifier = false;
                    Parameters.useGC = Parameters.useProbMap;
                    imgType = ImgType.BW;
                } else if (imgType == ImgType.Color) {
                    typeException = true;
                }
            }
            if (typeException) throw new IllegalStateException(
                    input.getTitle() + ": inconsistent BW/color type"
            );

            if (Parameters.gtFromImageName) {
                /*
                 * If no GT file is found for an image, exclude that image
                 */
                if (hasGTFile(input.getTitle())) {
                    // Images without a matching GT name are left out of the stack.
                    stack = getInputSlice(input, stack);                   
                }
            } else stack = getInputSlice(input, stack);
            
            input = imgReader.getImage();
        }
        
        if (stack != null) {
            int nImages = stack.getSize();
            // With GT names given, the stacked image count must equal the non-null name count. For
            // example, 5 names but 4 matched images throws.
            if (nGTs > 0 && nImages != nGTs) {
                throw new IllegalStateException(StrDefs.INCORRECT_LABEL_COUNT);
            }
            img.setStack(stack);
        } else throw new IllegalStateException("Could not read input images-empty directory?");
        
        return stack;
    }

    @Override
    protected void done() {
        try {
            // Within SwingWorker's own call to done the result is already available. When called
            // through getImgDone, get blocks until reading ends.
            img.setStack(get());
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            if (e instanceof ExecutionException) {
                Throwable cause = e.getCause();
                // These two causes are the expected input errors. They are shown to the user and
                // recorded for wasException; anything else is only printed.
                if (cause instanceof IllegalStateException ||
                        cause instanceof IllegalArgumentException) {
                        /*
                         *Incorrect number of labels or inconsistent bw/col type
                         */
                    exception = true;
                    IJ.error(e.getCause().getMessage()); 
                } else e.printStackTrace(); 
            } else if (!(e instanceof CancellationException)) e.printStackTrace();
        }
    }
    
    /**
     * Get an image holder for a stack of RGB images which can be used for 
     * further processing.
     * 
     * @return ImagePlus with stack of RGB images, filled once reading finishes
     */
    public ImagePlus getImg() {
        return img;
    }
    
    /**
     * Get an image holder for a stack of RGB images which can be used for 
     * further processing. 
     * 
     * @return ImagePlus with stack of RGB images
     */
    public ImagePlus getImgDone() {
        // Calling done directly blocks the caller until doInBackground completes, then sets the
        // stack.
        done();
        return img;
    }
    
    public boolean wasException() {
        return exception;
    }

}

package inputprocessor;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;
import ZalteTra.util.DataAccess;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;

import java.awt.Rectangle;
import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 *
 * Class for handling properly ground truth images defined by
 * Parameters.getData or a given DataAccess
 */
public class GTReader extends SwingWorker<ImagePlus, Void> {

    private int wr;
    private int hr;

    private ImageReader gtReader;
    private ImagePlus gtResized = new ImagePlus();
    private ImageStack stack;
    private ImagePlus gtImage;
    private StackUtils sUtils;
    private boolean resize = false;
    Roi processingArea = null;

    /**
     * Creates a new GTReader object
     *
     * @param resize : flag that selects if the image needs to be subsapled or
     * not
     */
    public GTReader(boolean resize) {
        setup(resize, Parameters.getData(Key.GT_DIR));
    }

    /**
     * Creates a new GTReader object for the given DataAccess class
     *
     * @param resize : flag that selects if the image needs to be subsapled or
     * not
     * @param gtAccess : **data to be processed
     */
    public GTReader(boolean resize, DataAccess gtAccess) {
        setup(resize, gtAccess);
    }

    private void setup(boolean resize, DataAccess gtAccess) {
        gtResized.setTitle(new File(gtAccess.getPath()).getName());
        this.resize = resize;
        boolean getByImage = true;
        gtReader = new FileImgReader.Builder(gtAccess)
                .getByImage(getByImage)
                .build();
        gtImage = gtReader.getImage();
        gtReader.reset();
        if (gtImage != null) {
            if (resize) {
                processingArea = ResizeUtils.getSubsamplingRoi(gtImage, Parameters.subSampling);
            }

            Rectangle bounds = ResizeUtils.getDims(gtImage, resize);
            wr = bounds.width;
            hr = bounds.height;

            sUtils = new StackUtils(processingArea, resize, wr, hr);
        }
        stack = new ImageStack(wr, hr);
    }

    /**
     * (blocking) retrieves the resized ground truth images
     *
     * @return the requested GT image
     */
    public ImagePlus getGT() {
        done();
        return gtResized;
    }

    @Override
    protected ImagePlus doInBackground() throws Exception {
        while ((gtImage = gtReader.getImage()) != null) {
            if (isCancelled()) {
                return null;
            }
            if (gtImage.getType() != ImagePlus.GRAY8) {
                throw new IllegalArgumentException(StrDefs.RGB_GT_WARN1 + gtImage.getTitle() + StrDefs.RGB_GT_WARN2);
            }
            if (resize) {
                gtImage.setProcessor(sUtils.resize(gtImage));
            }

            stack.addSlice(gtImage.getTitle(), gtImage.getProcessor());
            gtResized.setStack(stack);
        }
        return gtResized;
    }

    @Override
    protected void done() {
        try {
            get();
        } catch (InterruptedException | ExecutionException | IllegalArgumentException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IllegalArgumentException) {
                IJ.showMessage(cause.getMessage());
            } else {
                e.printStackTrace();
            }
            gtResized = null;
        }
    }
}

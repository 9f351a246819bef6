/*
 * Segments every slice of an islet image stack on a SwingWorker thread, then reports the results
 * per slice. Each slice can be colour-normalized and turned into a probability map by a Weka
 * classifier, and can be segmented by graph cut. The slice is then inverted when needed,
 * hole-filled and turned into islet tables that are gathered in outputRT. In ANALYSIS mode the
 * code writes CSV data, shows a stack of per-slice histograms and two summary chart frames, and
 * handleImageToggle later rebuilds all of these. In VALIDATION mode the segmented stack is
 * compared with the ground truth to build a validation map. run() must come first: it loads the
 * images (outside test mode) and the classifier, then starts the Worker.
 */
package inputprocessor;

import ZalteTra.GT;
import ZalteTra.ImageTable;
import ZalteTra.IsletParameters;
import ZalteTra.IsletPlus;
import ZalteTra.IsletsTable;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.util.IsletCSV;
import ZalteTra.util.RGB2Img;
import ZalteTra.util.ResultWriter;
import ZalteTra.util.RicordiCSV;

import charts.HistogramChart;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Overlay;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.Binary;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.TypeConverter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import segmentation.GCSegmenter;

import weka.classifiers.AbstractClassifier;

/**
 *
 * Class in charge of segmenting images
 * in any running mode in a background thread
 *
 * Depending on the flags,
 * uses a {@link weka.classifiers.AbstractClassifier} to
 * enhance the islet-like areas
 * and/or a Graph-Cut segmenter
 */
public class AVProcessor {

    //input
    /** the GT. null if RunningMode = ANALYSIS */
    private ImagePlus gt;
    //output
    private ImagePlus segmented, validation;

    /**
     * Input stack; its single overlay receives the islet outlines of all slices, and in ANALYSIS
     * mode it gets a reference to this processor so clicks can reach handleImageToggle.
     */
    public IsletPlus img;
    /**
     * Stack of per-slice histogram images, built and shown only in ANALYSIS mode when at least one
     * histogram image was rendered.
     */
    private ImagePlus histImgs;

    /**
     * Read by run() only when Parameters.useClassifier is set.
     */
    private String classifierPath;

    private final RunningMode mode;

    IsletParameters islParams;

    /**
     * Holds one processed slice per input slice, in input order, even for slices without islets;
     * VALIDATION wraps it as the segmented image.
     */
    private ImageStack stackOut;
    private int nSlices, width, height;
    private AbstractClassifier classifier;
    private String[] sliceLabels;
    private Worker worker;
    /**
     * Summed histogram of outputRT; stays null when no islet was found, which done() reports as an
     * error.
     */
    private int[] histTot;

    /** keeps track of open chart window in case the plugin is run more than once */
    private JPanel hPanel;
    private JPanel statPanel;
    private JFrame hFrame = null;
    private JFrame statFrame = null;

    private JButton startBtn;
    private String startBtnString;
    /**
     * Holds one row per slice that contains at least one islet; rowSlices maps each row back to
     * its slice index.
     */
    private ImageTable outputRT = new ImageTable();
    /** the slice index of each row of outputRT: images without islets have no row */
    private List<Integer> rowSlices = new ArrayList<>();

    /**
     * Creates a new AVProcessor object for background execution
     *
     * @param startBtn
     */
    public AVProcessor(JButton startBtn) {
        // A button-only construction defaults to VALIDATION mode.
        this(RunningMode.VALIDATION, startBtn);
    }

    public AVProcessor(RunningMode mode, JButton startBtn) {
        this.mode = mode;
        this.startBtn = startBtn;
        // Label put back on the button whenever processing ends or fails.
        startBtnString = mode == RunningMode.ANALYSIS ? "Analyze" : "Validate";
        classifierPath = Parameters.getPath(Key.CLASSIFIER_NAME);
        // In ANALYSIS mode this also writes the CSV headers once, before any slice data.
        initRT();
    }

    /**
     * startBtn is null for objects built by the test constructor, so this does nothing for them.
     */
    private void startBtnEnable(String text) {
        if (startBtn != null) {
            startBtn.setEnabled(true);
            startBtn.setText(text);
        }
    }

    private void initRT() {
        // Reuses ImageJ's shared results table, or installs a new one, and resets its headings.
        ResultsTable rt = Analyzer.getResultsTable();
        if (rt == null) {
            rt = new ResultsTable();
        }
        rt.setDefaultHeadings();
        Analyzer.setResultsTable(rt);
        if (mode == RunningMode.ANALYSIS) {
            RicordiCSV.writeHeader();
            IsletCSV.writeHeader();
        }
    }

    /**
     * Creates a new AVProcessor object for testing
     *
     * @param mode
     * @param img
     * @param gt : can be <b>null</b> if <code>mode = RunningMode.ANALYSIS</code>
     * @param classifierPath : **KEY.CLASSIFIER_NAME
     */
    private AVProcessor(RunningMode mode, IsletPlus img, ImagePlus gt, String classifierPath) {
        if (img == null) {
            throw new IllegalArgumentException("input parameter equal to null");
        }
        // Clears the GT map before a test run, as run() does for VALIDATION.
        GT.resetMap();
        this.mode = mode;
        this.gt = gt;
        this.img = img;
        this.classifierPath = classifierPath;
        width = img.getWidth();
        height = img.getHeight();
        // run() recomputes these same values from img, so both paths agree.
        stackOut = new ImageStack(width, height);
        nSlices = img.getNSlices();
        initRT();
    }

    /**
     * testing a single image (fast testing mode for ANALYSIS)
     *
     * @param img - original image in RGB format
     * @param classifierPath - **KEY.CLASSIFIER_PATH
     * @return
     */
    public static AVProcessor testAnalysis(IsletPlus img, String classifierPath) {
        return new AVProcessor(RunningMode.ANALYSIS, img, null, classifierPath);
    }

    /**
     * testing a single image (fast testing mode for VALIDATION)
     *
     * @param img - original image in RGB format
     * @param gt - ground truth image in ImagePlus format. Must be binary 8-bit
     * @param classifierPath - **KEY.CLASSIFIER_PATH
     * @return
     */
    public static AVProcessor testValidation(IsletPlus img, ImagePlus gt, String classifierPath) {
        return new AVProcessor(RunningMode.VALIDATION, img, gt, classifierPath);
    }

    /**
     * Maps the slice to its table row: with rowSlices = [0, 2, 5], slice 2 gives row 1 and slice 3
     * gives -1, which returns at once. The row's validity is toggled, the histogram CSV is
     * rewritten with every row, and both chart frames are rebuilt. hFrame and statFrame must
     * already exist, which done() ensures only outside test mode when islets were found.
     */
    public void handleImageToggle(int sliceIdx) {

        int row = rowSlices.indexOf(sliceIdx);
        if (row < 0) {
            return;
        }
        outputRT.toggleValid(row);

        // The header is written again so that the full data set is saved after it.
        RicordiCSV.writeHeader();
        RicordiCSV.saveHistogramData(rowSlices.stream().map(i -> sliceLabels[i]).toArray(String[]::new), outputRT);
        if (outputRT.isValid(row)) {
            HistogramChart.setValid(sliceLabels[sliceIdx]);
        } else {
            HistogramChart.setInvalid(sliceLabels[sliceIdx]);
        }

        hFrame.remove(hPanel);
        // histTot is refreshed so getHistogramData reflects the toggle.
        histTot = outputRT.getSumHistogram().toArray();
        HistogramChart h = new HistogramChart(nSlices, Parameters.thrDiam);
        hPanel = h.getPanelStats(outputRT);
        hFrame.add(hPanel);
        hFrame.repaint();
        hFrame.revalidate();

        statFrame.remove(statPanel);
        statPanel = h.getPanel(outputRT);
        statFrame.add(statPanel);
        statFrame.repaint();
        statFrame.revalidate();

    }

    /**
     * Test background color for a single image
     *
     * @param ip
     * @return <code>true</code> if background is white
     */
    private boolean testWBackground(ImageProcessor ip) {
        // Needs 8-bit pixels, since it casts to byte[]. Returns true when more than half the
        // pixels equal 255; for a 3x3 image w * h / 2 is 4, so at least 5 white pixels are needed.
        int w = ip.getWidth();
        int h = ip.getHeight();

        byte[] pixels = (byte[]) ip.getPixels();
        int nWhite = (int) IntStream.range(0, pixels.length)
                .map(i -> pixels[i] & 0xff)
                .filter(e -> e == 255).count();
        return nWhite > w * h / 2;
    }

    /**
     * Takes a ColorProcessor directly, or builds one from a channel stack. It converts to 8-bit
     * grey with luma weights, blurs, finds edges and thresholds at Math.round(255 * 0.2) = 51,
     * giving a binary edge map for the graph-cut segmenter.
     */
    private ImagePlus getEdges(ImagePlus img) {

        ImageProcessor ip = null;
        ColorProcessor cp = null;

        if (img.getProcessor().isColorLut()) {
            cp = (ColorProcessor) img.getProcessor();
        } else {
            ImageStack stack = img.getStack();
            cp = (ColorProcessor) RGB2Img.stack2color(stack);
        }

        cp.setRGBWeights(0.2989, 0.5870, 0.1140);
        ip = new TypeConverter(cp, false).convertToByte();
        ip.filter(ImageProcessor.BLUR_MORE);
        ip.findEdges();
        ip.threshold((int) Math.round(255 * 0.2));

        return new ImagePlus(img.getTitle(), ip);
    }

    private class Worker extends SwingWorker<Void, Void> {

        @Override
        protected Void doInBackground() throws Exception {

            ImageStack hStack = null;
            // Renders the per-slice histogram images in ANALYSIS mode.
            HistogramChart h = new HistogramChart(nSlices, Parameters.thrDiam);
            int nIslets = 0;

            ImageStack stackIn = img.getStack();
            sliceLabels = stackIn.getSliceLabels();
            Overlay overlay = new Overlay(); //one and only, for all slices
            img.setOverlay(overlay); //needed to show outlines

            Calibration cal = setCalibration(Parameters.dXpixNorm, Parameters.optMagnif);

            islParams = new IsletParameters(
                    cal,
                    Parameters.thrDiam,
                    Parameters.ricordiNBins
            );

            // Fill-holes filter applied to every processed slice.
            Binary filler = new Binary();
            filler.setup("fill holes", null);

            WekaClassifier weka = null;
            BiFunction<ImagePlus, ImagePlus, ImagePlus> segmenter = null;
            IsletNormalizer normalizer = null;

            // Normalizer and classifier exist only under useClassifier; the loop uses them only
            // under the same flag.
            if (Parameters.useClassifier) {
                normalizer = new IsletNormalizer();
                weka = new WekaClassifier(classifier, width, height);
                if (Parameters.saveNormalized) {
                    normalizer.setSavePath(Parameters.getPath(mode.key()));
                }
            }

            // The segmenter receives edges, which is null unless both useClassifier and
            // Parameters.edges are set.
            if (Parameters.useGC) {
                segmenter = new GCSegmenter(Parameters.gcDataWeight, Parameters.gcPottsWeight, Parameters.gcEdgeWeight);
            }

            RoiGetter roiGetter = new RoiGetter(overlay, Parameters.thrDiam);

            // ImageStack indices start at 1, hence idx + 1; cancelling stops before the next
            // slice.
            for (int idx = 0; idx < nSlices && !isCancelled(); idx++) {

                ImagePlus edges = null;
                String sliceLabel = stackIn.getSliceLabel(idx + 1);
                ImageProcessor ip = stackIn.getProcessor(idx + 1);
                ImagePlus input = new ImagePlus(sliceLabel, ip);
                ImagePlus processed;

                if (Parameters.useClassifier) {
                    ImagePlus normalized;

                    if (!Parameters.prenormalized) {
                        normalized = normalizer.getNormalized(input);

                        // Replaces the displayed slice with its normalized RGB version.
                        if (Parameters.showNormalized) {
                            ImageProcessor ipRGB = RGB2Img.stack2color(normalized.getStack());
                            stackIn.setProcessor(ipRGB, idx + 1);
                            img.setStack(stackIn);
                        }
                    } else {
                        normalized = input;
                    }

                    if (Parameters.edges) {
                        edges = getEdges(normalized);
                    }

                    processed = weka.getProbabilities(normalized);
                } else {
                    processed = input;
                }

                // Graph cut runs on the probability map when a classifier is used, otherwise on
                // the raw slice.
                if (Parameters.useGC) {
                    processed = segmenter.apply(processed, edges);
                }

                processed.setCalibration(cal);
                ImageProcessor ips = processed.getProcessor();

                // The classifier path always inverts; otherwise the slice is inverted only when
                // testWBackground finds a mostly white background.
                if (Parameters.useClassifier || testWBackground(ips)) {
                    ips.invert();
                }

                filler.run(ips);

                // The slice is added before the islet check, so stackOut stays aligned with the
                // input.
                stackOut.addSlice(processed.getTitle(), ips);

                if (Parameters.useGC) {
                    ResultWriter.saveImage(new ImagePlus(processed.getTitle(), ips), Key.OUTPUT_A, "seg");
                }

                IsletsTable rt = roiGetter.getIsletTable(processed, idx + 1);
                rt.setThreshold(Parameters.thrDiam);
                nIslets += rt.size();
                // Slices whose table has no counted islets get no row and no rowSlices entry.
                if (rt.getCounter() > 0) {
                    outputRT.addTable(rt);
                    rowSlices.add(idx);
                    if (mode == RunningMode.ANALYSIS) {
                        try {
                            // Each histogram is rendered from the whole outputRT for this slice
                            // label. The histogram stack takes its size from the first image, and
                            // a rendering failure only shows an error, so the CSV lines below are
                            // still written.
                            BufferedImage bImg = h.getHistogramBuffered(outputRT, "Frequency", sliceLabel);
                            ImagePlus hImage = new ImagePlus(Integer.toString(idx), bImg);
                            if (hStack == null) {
                                hStack = new ImageStack(hImage.getWidth(), hImage.getHeight());
                            }
                            hStack.addSlice(hImage.getProcessor());
                        } catch (Exception e) {
                            String fn = Paths.get(Parameters.getPath(Key.IN_ANALYSIS))
                                    .getFileName().toString()
                                    + "_" + processed.getTitle();
                            IJ.error("Histogram " + fn + " not saved");
                        }
                        String label = stackIn.getSliceLabel(idx + 1);
                        RicordiCSV.saveHistogramData(label, outputRT);
                        IsletCSV.saveIsletData(label, rt, Parameters.thrDiam);
                    }
                }
            }//n-slices

            switch (mode) {
                case ANALYSIS:
                    if (hStack != null) {
                        histImgs = new ImagePlus("histograms", hStack);
                        histImgs.show();
                    }
                    // histTot is set only when some slice yielded islets.
                    if (nIslets > 0) {
                        histTot = outputRT.getSumHistogram().toArray();
                    }
                    break;
                case VALIDATION:
                    segmented = new ImagePlus(img.getTitle(), stackOut);
                    // Compares the ground truth with the segmented stack; the map's title gets a
                    // suffix.
                    validation = new Validator(gt, segmented).getValidation();
                    String title = validation.getTitle();
                    validation.setTitle(title + " validation map");
                    if (!Parameters.test) {
                        validation.show();
                    }
                    break;
                default: {
                }
            }
            return null;
        }

        @Override
        protected void done() {
            // Runs on the event thread; the button is re-enabled before get(), so it is restored
            // on failure too.
            startBtnEnable(startBtnString);
            try {
                get();
                if (mode == RunningMode.ANALYSIS) {
                    // Chart frames open only outside test mode and only when islets were found.
                    if (!Parameters.test && histTot != null) {
                        hPanel = new HistogramChart(nSlices, Parameters.thrDiam).getPanelStats(outputRT);
                        hFrame = setChartToFrame(hPanel, "Summary histogram");
                        hFrame.setVisible(true);
                        WindowManager.addWindow(hFrame);

                        statPanel = new HistogramChart(nSlices, Parameters.thrDiam).getPanel(outputRT);
                        statFrame = setChartToFrame(statPanel, "Summary statistics");
                        statFrame.setVisible(true);
                        WindowManager.addWindow(statFrame);
                    } else if (histTot == null) {
                        IJ.error("No islets found, check threshold");
                    }
                }

                //tells the user that we're done
                IJ.showMessage(mode == RunningMode.ANALYSIS ? StrDefs.FINISHED_A : StrDefs.FINISHED_V);
                if (mode == RunningMode.ANALYSIS) {
                    // From now on, clicks on the image toggle slice validity through
                    // handleImageToggle.
                    img.addClickListener(img.mouseToggleValid);
                }

            } catch (InterruptedException | ExecutionException ex) {
                ex.printStackTrace();
                IJ.error("Processing stopped: " + ex.getMessage());
            }
        }
    }

    /**
     * Outside test mode the images are loaded through Processor. In VALIDATION the ground truth
     * comes first and its slice labels select the images. Any exception restores the button and
     * aborts. Loading the classifier blocks, and its failure shows an error instead of starting
     * the Worker.
     */
    public void run() {

        if (!Parameters.test) {
            Processor processor = new Processor(mode);
            try {
                if (mode == RunningMode.VALIDATION) {
                    gt = processor.getGT();
                    GT.resetMap();
                    // Reset again after the ground truth is read, before the images are matched to
                    // it.
                    img = (IsletPlus) processor.getImg(gt.getStack().getSliceLabels());
                } else {
                    img = (IsletPlus) processor.getImg();
                    if (img != null) {
                        img.setAVProcessor(this);
                        img.addClickListener(img.mouseSwitchContours);
                    }
                }
            } catch (Exception e) {
                startBtnEnable(startBtnString);
                return;
            }
        }

        if (img == null) {
            if (startBtnString != null) {
                startBtnEnable(startBtnString);
            }
            IJ.error("No images found");
            return;
        }

        width = img.getWidth();
        height = img.getHeight();
        stackOut = new ImageStack(width, height);
        nSlices = img.getNSlices();

        try {
            if (Parameters.useClassifier) {
                classifier = new ClassifierLoader(classifierPath).getClassifier();
            } else {
                classifier = null;
            }

            worker = new Worker();
            worker.execute();
        } catch (IOException e) {
            if (startBtnString != null) {
                startBtnEnable(startBtnString);
            }
            IJ.error("Classifier not found");
        }

    }

    public ImagePlus getValidationMap() {
        // done() blocks in get() until the Worker finishes and repeats its side effects, such as
        // re-enabling the button and showing the finished message; validation stays null in
        // ANALYSIS mode.
        worker.done();
        return validation;
    }

    public int[] getHistogramData() {
        // Polls every 100 ms until the Worker is done; an interrupt is printed and polling goes
        // on.
        while (!worker.isDone()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        return histTot;
    }

    /**
     * Set units of measurement for pixel size
     *
     * @param pw
     * @param magnif
     * @return
     */
    private Calibration setCalibration(double pw, double magnif) {
        // Pixel size is pw / magnif in micrometres; for example pw 6.45 and magnif 10 give 0.645
        // µm per pixel.
        Calibration cal = new Calibration();
        cal.setUnit("\u00b5m");
        cal.pixelWidth = pw / magnif;
        cal.pixelHeight = pw / magnif;
        return cal;
    }

    private JFrame setChartToFrame(JPanel panel, String title) {
        JFrame frame = new JFrame(title);
        // Closing disposes only this frame; handleImageToggle reuses the frame until then.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add(panel);
        frame.pack();
        frame.setVisible(true);
        return frame;
    }
}

/*
 * Builds XChart bar charts of islet-diameter frequencies per Ricordi bin from an ImageTable, saves
 * them as PNG files in the OUTPUT_A directory, and returns them as a BufferedImage or a Swing
 * panel. Each public chart method sets the shared fields (title, values, optional std, y-axis
 * title) through a getHistogram overload and then calls getChart, which builds the chart from
 * those fields. The fields therefore hold whatever the last call left. File names start with the
 * last path component of the IN_ANALYSIS path. The static setInvalid and setValid methods rename a
 * per-image histogram PNG between its plain name and its "_excl" name.
 */
package charts;

import ZalteTra.ImageTable;
import ZalteTra.Key;
import ZalteTra.Parameters;

import ij.IJ;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.CategoryChartBuilder;
import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.demo.charts.ExampleChart;

/*
 * XChart histogram of islet diameters
 */
public class HistogramChart implements ExampleChart<CategoryChart> {

    /**
     * Y values, one per bin, in the order of Parameters.ricBins; getChart reads them.
     */
    private List<Double> values;
    /**
     * Error-bar values; when null, getChart adds a plain series without error bars.
     */
    private List<Double> std;
    /**
     * Total image count; it appears only in titles.
     */
    private int nImages;
    /**
     * Size threshold shown in the x-axis title with one decimal, e.g. 12.345 becomes "12.3".
     */
    private double thr;
    private String title;
    private String yAxisTitle;

    private static String PM = "\u00b1";
    
    /**
     * Leaves nImages at 0, thr at 0.0 and title null.
     */
    public HistogramChart() {}

    public HistogramChart(int nImages, double thr) {
        this.nImages = nImages;
        this.thr = thr;
        title = "Histogram of Islet diameters";
    }
    
    /**
     * Consumes the stream into a new list; it does not change std.
     */
    public CategoryChart getHistogram(IntStream hRic, String title, String yAxisTitle) {
        this.title = title;
        values = hRic.mapToDouble(e -> e).boxed().collect(Collectors.toCollection(ArrayList::new));
        this.yAxisTitle = yAxisTitle;
        return getChart();
    }
    
    private CategoryChart getHistogram(List<Double> values, List<Double> std, String title, String yAxisTitle) {
        this.title = title;
        this.values = values;
        this.std = std;
        this.yAxisTitle = yAxisTitle;
        return getChart();
    }

    /**
     * Pairs a title label with the ImageTable column whose sum gives the IE total for that shape.
     */
    private enum ShapeSelector {
        PROLATE("(prolate)", ImageTable.IEQ_PROLATE_TOT),
        SPHERE("(sphere)", ImageTable.IEQ_SPHERE_TOT);
        private final String text;
        private final String colSelector;
        ShapeSelector(String text, String colSelector) { 
            this.text = text;
            this.colSelector = colSelector;
        }
        public String toString() { return this.text; }
        public String colSel() { return this.colSelector; }
    }
    
    /**
     * @return String that contains the IE sum of the selected shape formatted in a short form
     */
    private String ieFormatter(ImageTable rt, ShapeSelector selector, boolean sep) {
        double sum = rt.getColSum(selector.colSel());
        // Sums below 1 keep one decimal, others none: 0.42 gives " 0.4 IE (prolate)," with sep
        // true, and 1234.6 gives " 1235 IE (sphere)" with sep false.
        String format = sum < 1 ? " %.1f IE " : " %.0f IE ";
        return String.format(format + selector.toString() + (sep ? "," : ""), sum);
    }
       
    /**
     * @param rt
     * @param yAxisTitle
     * @param filename
     * @return Buffered image that contains the chart
     */
    public BufferedImage getHistogramBuffered(ImageTable rt, String yAxisTitle, String filename) throws IOException {
        // The label of the last table row names the image, e.g. "img1: 12 islets, 340 IE
        // (prolate), 300 IE (sphere)".
        String title = String.format("%s: %d islets,", rt.getLabel(rt.size()-1), rt.getNIslets()) + ieFormatter(rt, ShapeSelector.PROLATE, true) + ieFormatter(rt, ShapeSelector.SPHERE, false);
        CategoryChart chart = getHistogram(rt.getHistogram(), title, yAxisTitle);
        chart.getStyler().setYAxisTickMarkSpacingHint(100);
        // saveChart appends "_histogram", giving "<prefix>_<filename>_histogram.png", the same
        // name that setInvalid and setValid rename.
        String fn = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString() +"_"+ filename;
        // A failed save propagates as an IOException, so no image is returned.
        saveChart(chart, fn);
        return BitmapEncoder.getBufferedImage(chart);
    }    
    
    /**
     * Charts the histogram summed over the valid images; the title wording changes when more than
     * one image was loaded.
     */
    public JPanel getPanelStats(ImageTable rt) {
        int nValid = rt.getNValid();
        String t1, yAxisTitle;
        if(nImages > 1) {
            t1 = String.format("Sum (%d of %d images):", nValid, nImages);
            yAxisTitle = String.format("Frequency (%d of %d images)", nValid, nImages);
        } else {
            t1 = String.format("%d of 1 image:", nValid);
            yAxisTitle = String.format("Frequency (%d of 1 image)", nValid);
        }
        String t2 = String.format(" %.0f islets,", rt.getColSum(ImageTable.RT_ISLET_NO)) + ieFormatter(rt, ShapeSelector.PROLATE, true) + ieFormatter(rt, ShapeSelector.SPHERE, false);
        String title = t1 + t2;
        CategoryChart chart = getHistogram(rt.getSumHistogram(), title, yAxisTitle);
        chart.getStyler().setYAxisTickMarkSpacingHint(100);
        // No per-image part, so the file is "<prefix>_histogram.png".
        String fn = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString();
        try {
            // A failed save is only reported; the panel is still returned.
            saveChart(chart, fn);
        } catch (IOException e) {
            IJ.error("Histogram not saved");
        }
        return new XChartPanel<>(chart);
    }

    public JPanel getPanel(ImageTable rt) {
        int nValid = rt.getNValid();
        String t1, t2;
        // With more than one valid image, the title shows mean±SD of the islet count and IE
        // columns. Otherwise it shows the mean islet count together with the IE sums from
        // ieFormatter.
        if(nValid > 1) {
            t1 = String.format("Mean" + PM + "SD (%d of %d images): ", nValid, nImages);
            t2 = String.format("%.0f" + PM + "%.0f islets, ", rt.getColMean(ImageTable.RT_ISLET_NO), rt.getColStd(ImageTable.RT_ISLET_NO)) +
                 String.format("%.0f" + PM + "%.0f IE (prolate), ", rt.getColMean(ImageTable.IEQ_PROLATE_TOT), rt.getColStd(ImageTable.IEQ_PROLATE_TOT)) +
                 String.format("%.0f" + PM + "%.0f IE (sphere)", rt.getColMean(ImageTable.IEQ_SPHERE_TOT), rt.getColStd(ImageTable.IEQ_SPHERE_TOT));
        } else {
            if(nImages > 1) {
                t1 = String.format("Num islets (%d of %d images):", nValid, nImages);
            } else {
                t1 = String.format("Num islets (%d of 1 image):", nValid);
            }
            t2 = String.format(" %.0f islets,", rt.getColMean(ImageTable.RT_ISLET_NO)) +
                ieFormatter(rt, ShapeSelector.PROLATE, true) + ieFormatter(rt, ShapeSelector.SPHERE, false);
        }
        String title = t1 + t2;
        String yAxisTitle;
        if(nImages > 1) {
            yAxisTitle = String.format("Mean frequency (%d of %d images)", nValid, nImages);
        } else {
            yAxisTitle = String.format("Mean frequency (%d of 1 image)", nValid);
        }
        
        List<Double> mean = rt.getRicordiMean();
        // The standard deviation is computed from the means just obtained, so the mean must come
        // first.
        List<Double> std = rt.getRicordiStd(mean);
        CategoryChart chart = getHistogram(mean, std, title, yAxisTitle);
        chart.getStyler().setYAxisTickMarkSpacingHint(100);
        String fn = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString();
        try {
            // Saved as "<prefix>_mean-std.png"; this chart carries error bars from std.
            saveChart(chart, fn, "mean-std");
        } catch (IOException e) {
            IJ.error("Mean-std chart not saved");
        }
        return new XChartPanel<>(chart);
    }    
    
    /**
     * Saves the chart as png in the output directory using a suffix
     * and removes a stale excluded version of it
     * @param chart
     * @param filename base file name
     * @param suffix: appends _$SUFFIX to file name
     * @throws IOException 
     */
    private void saveChart(CategoryChart chart, String filename, String suffix) throws IOException {
        BufferedImage image = BitmapEncoder.getBufferedImage(chart);
        String fn;
        if(suffix == null || suffix.isEmpty()) {
            fn = filename;
        } else {
            fn = filename + "_" + suffix;
        }
        String path = Paths.get(Parameters.getPath(Key.OUTPUT_A), fn + ".png").toString();
        // ImageIO.write returns false when no PNG writer is available, and that case is turned
        // into an IOException for callers.
        if(!ImageIO.write(image, "png", new File(path))) {
            throw new IOException();
        }
        // Runs only after a successful write. It removes the "_excl" twin, so a fresh chart is not
        // left alongside a stale excluded copy.
        String excl = fn + "_excl.png";
        Files.deleteIfExists(Paths.get(Parameters.getPath(Key.OUTPUT_A), excl));
    }
    
    /**
     * Default suffix "histogram".
     */
    private void saveChart(CategoryChart chart, String filename) throws IOException {
        saveChart(chart, filename, "histogram");
    }
    
    /**
     * Clears the rename target beforehand, because Files.move without REPLACE_EXISTING fails when
     * the target exists. Delete errors are only printed.
     */
    private static void staleFileCheck(String name) {
        Path path = Paths.get(Parameters.getPath(Key.OUTPUT_A), name);
        if(Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            try {
                Files.delete(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Marks one image's histogram as excluded by renaming "<prefix><filename>_histogram.png" to
     * "<prefix><filename>_histogram_excl.png".
     */
    public static void setInvalid(String filename) {
        String prefix = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString() + "_";
        String old = prefix + filename + "_histogram.png";
        String newName = prefix + filename + "_histogram_excl.png";
        staleFileCheck(newName);
        renameFile(old, newName);
    }
    
    /**
     * Reverses setInvalid and restores the plain "_histogram.png" name.
     */
    public static void setValid(String filename) {
        String prefix = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString() + "_";
        String old = prefix + filename + "_histogram_excl.png";
        String newName = prefix + filename + "_histogram.png";
        staleFileCheck(newName);
        renameFile(old, newName);
    }
    
    /**
     * Both names resolve inside OUTPUT_A. A missing source or a failed move is reported through
     * IJ.error.
     */
    private static void renameFile(String old, String newName) {
        Path oldName = Paths.get(Parameters.getPath(Key.OUTPUT_A), old);
        try {
            Files.move(oldName, oldName.resolveSibling(newName));
        } catch (IOException e) {
            IJ.error("Could not rename file");
        }
    }
    
    @Override
    public CategoryChart getChart() {
        // XChart rejects series whose x and y lists differ in length, so values (and std) must
        // have one entry per bin.
        List<String> xData = Parameters.ricBins;
        List<Double> yData = new ArrayList<>();

        // Copies into a new list so the series does not share the values field's list.
        for (double val : values) {   
            yData.add(val);
        }
        // The English locale forces a '.' decimal separator whatever the default locale is.
        String thrs = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(thr);
        String xTitle = "Islet Diameter Range [" + '\u00B5' + "m] (islet size > " + thrs + " " + '\u00B5' +"m)";
        // Create Chart
        CategoryChart chart = new CategoryChartBuilder().title(title).xAxisTitle(xTitle).yAxisTitle(yAxisTitle).build();
        // Customize Chart
        chart.getStyler().setPlotContentSize(1.0);
        // Series
        if(std == null) {
            chart.addSeries("diameter", xData, yData);
        } else {
            // Copied in the same way as values, one error value per bin.
            List<Double> error = new ArrayList<>();
            for(double err : std) {
                error.add(err);
            }
            chart.addSeries("diameters", xData, yData, error);
        }
        // Rotated labels keep the bin-range strings from overlapping.
        chart.getStyler().setXAxisLabelRotation(45);
        chart.getStyler().setLegendVisible(false);
        return chart;
    }
}

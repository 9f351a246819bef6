package inputprocessor;

import ZalteTra.IsletsTable;

import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.measure.Measurements;
import ij.plugin.filter.ParticleAnalyzer;

import java.awt.Color;

/**
 * Measures the islets of a segmented binary image and adds their outlines to one overlay.
 */
public class RoiGetter {

    private final Overlay overlay;
    private final double thrDiam;

    public RoiGetter(Overlay overlay, double thrDiam) {
        this.overlay = overlay;
        this.thrDiam = thrDiam;
    }

    /**
     * Particles whose equal-area diameter exceeds thrDiam, in the image's calibration, each row
     * labelled with the image title; the outlines go to the overlay at position slice, green.
     */
    public IsletsTable getIsletTable(ImagePlus segmented, int slice) {
        IsletsTable rt = new IsletsTable();
        Calibration cal = segmented.getCalibration();
        double minArea = Math.PI * thrDiam * thrDiam / 4 / (cal.pixelWidth * cal.pixelHeight); // pixels
        ParticleAnalyzer pa = new ParticleAnalyzer(ParticleAnalyzer.SHOW_OVERLAY_OUTLINES,
                Measurements.AREA | Measurements.ELLIPSE | Measurements.LABELS, rt, minArea, Double.POSITIVE_INFINITY);
        pa.setHideOutputImage(true);
        segmented.setOverlay(null);
        pa.analyze(segmented);
        if (segmented.getOverlay() != null) {
            for (Roi roi : segmented.getOverlay().toArray()) {
                roi.setPosition(slice);
                roi.setStrokeColor(Color.GREEN);
                overlay.add(roi);
            }
        }
        return rt;
    }
}

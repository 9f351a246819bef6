/*
 * Measures the islands of a calibrated label image with RoiGetter. Only an island above the
 * diameter threshold gets a table row and a green outline at the given stack position.
 */
package inputprocessor;

import static org.junit.Assert.assertEquals;

import ZalteTra.Discs;
import ZalteTra.IsletsTable;

import ij.ImagePlus;
import ij.Prefs;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.Calibration;

import java.awt.Color;

import org.junit.Test;

public class RoiGetterTest {

	@Test
	public void islandsAboveTheThresholdDiameterAreMeasuredAndOutlined() {
		// This is a global ImageJ preference; with a black background, the 255 discs are taken as
		// the objects.
		Prefs.blackBackground = true;
		// 75 µm and 45 µm at 2.5 µm per pixel
		ImagePlus seg = Discs.label("seg", 255, new double[] { 40, 40, 30 }, new double[] { 110, 80, 18 });
		Calibration cal = new Calibration();
		cal.pixelWidth = cal.pixelHeight = Discs.PIXEL;
		seg.setCalibration(cal);
		Overlay overlay = new Overlay();
		// 50 is the threshold, so the 75 µm disc is kept and the 45 µm disc is dropped; 3 becomes
		// the position of the outline.
		IsletsTable rt = new RoiGetter(overlay, 50).getIsletTable(seg, 3);
		assertEquals(1, rt.size());
		assertEquals("seg", rt.getLabel(0));
		assertEquals(75, rt.getDiam(0), 2);
		Roi roi = overlay.get(0);
		assertEquals(1, overlay.size());
		assertEquals(3, roi.getPosition());
		assertEquals(Color.GREEN, roi.getStrokeColor());
	}
}

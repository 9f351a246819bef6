/*
 * Tests that background correction and LBRProcessor give results that do not depend on global
 * ImageJ options or on other processors.
 */
package corrector.bgcorrector;

import static org.junit.Assert.assertArrayEquals;

import ZalteTra.Discs;

import corrector.lbr.LBRProcessor;

import ij.ImagePlus;
import ij.Prefs;
import ij.process.ColorProcessor;

import org.junit.Test;

public class CorrectorTest {

	/**
	 * Sets ImageJ's global blackBackground for one correction and restores true, the value
	 * Discs.settings uses, even when correct throws.
	 */
	private static int[] corrected(ImagePlus img, boolean blackBackground) {
		Prefs.blackBackground = blackBackground;
		try {
			return (int[]) new Corrector(new ParaboloidCorrector(50, true), 0, 0).correct(img).getProcessor().getPixels();
		} finally {
			Prefs.blackBackground = true;
		}
	}

	@Test
	public void theBackgroundScaleDoesNotDependOnTheBinaryOptions() {
		ImagePlus img = Discs.rgb("c", 3, new double[] { 60, 60, 50 }, new double[] { 120, 70, 40 });
		// The same image corrected with both settings must give identical pixels.
		assertArrayEquals(corrected(img, true), corrected(img, false));
	}

	@Test
	public void eachProcessorRebuildsItsImageWithItsOwnSettings() {
		ColorProcessor cp = (ColorProcessor) Discs.rgb("c", 4, new double[] { 60, 60, 50 }).getProcessor();
		LBRProcessor kept = new LBRProcessor.Builder(cp, false).keepBlue().build();
		int[] rgb = (int[]) kept.getRGB().getPixels();
		new LBRProcessor.Builder(cp, true).build();
		// Building a second processor from the same ColorProcessor with other settings must leave
		// the first one's RGB unchanged.
		assertArrayEquals(rgb, (int[]) kept.getRGB().getPixels());
	}
}

/*
 * Checks both normalize paths of ColorCorrector on a 10×10 image with known red levels, green 80
 * and blue 40 everywhere.
 */
package corrector.colorcorrector;

import static org.junit.Assert.assertEquals;

import corrector.lbr.LBR;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;

import org.junit.Test;

public class ColorCorrectorTest {

	/**
	 * 50 pixels of red 100, 46 of 200, 4 of 250: the 95th percentile is 200.
	 */
	private static ImagePlus image() {
		ColorProcessor cp = new ColorProcessor(10, 10);
		for (int i = 0; i < 100; i++)
			cp.set(i, (i < 50 ? 100 : i < 96 ? 200 : 250) << 16 | 80 << 8 | 40);
		return new ImagePlus("rgb", cp);
	}

	@Test
	public void channelsAreDividedByTheirPercentileAndCappedAtOne() {
		ImageStack rgb = new ColorCorrector().normalize(new LBR(image(), false));
		// Red 100 divided by its percentile of 200 gives 0.5; 200 and 250 cap at 1. Green is 80
		// everywhere, so its percentile is 80 and every pixel becomes 1.
		assertEquals(0.5, rgb.getProcessor(1).getf(0), 1e-4);
		assertEquals(1, rgb.getProcessor(1).getf(60), 1e-4);
		assertEquals(1, rgb.getProcessor(1).getf(99), 0);
		assertEquals(1, rgb.getProcessor(2).getf(0), 1e-4);
		assertEquals("the dropped blue stays 0", 0, rgb.getProcessor(3).getf(0), 0);
	}

	@Test
	public void packedRgbIsNormalizedOnThe255Scale() {
		ImageStack rgb = new ColorCorrector().normalize(image());
		// On this path red 100 becomes 127.5, half of 255, and the uniform blue of 40 becomes 255.
		assertEquals(127.5, rgb.getProcessor(1).getf(0), 1e-3);
		assertEquals(255, rgb.getProcessor(1).getf(99), 0);
		assertEquals(255, rgb.getProcessor(3).getf(0), 1e-3);
	}
}

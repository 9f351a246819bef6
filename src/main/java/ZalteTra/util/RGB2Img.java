/*
 * Turns a stack of float planes holding values from 0 to 1 into one RGB image, with stack plane
 * i+1 filling colour channel i.
 */
package ZalteTra.util;

import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class RGB2Img {

	public static ImageProcessor stack2color(ImageStack stack) {
		ColorProcessor cp = new ColorProcessor(stack.getWidth(), stack.getHeight());
		for (int i = 0; i < stack.getSize(); i++) {
			// The duplicate is scaled, so the stack keeps its 0 to 1 values.
			FloatProcessor ip = (FloatProcessor) stack.getProcessor(i + 1).duplicate();
			ip.multiply(255);// get back to 8b values
			cp.setPixels(i, ip);
		}

		return cp;
	}
}

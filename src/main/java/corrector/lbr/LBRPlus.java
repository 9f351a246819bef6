/*
 * Holds a title together with either a single LBRProcessor or an LBRStack; each constructor sets
 * exactly one of the two and leaves the other null.
 */
package corrector.lbr;

import ij.ImagePlus;
import ij.process.ColorProcessor;

/** Holds a titled LBRProcessor or LBRStack.
 *
 */
public class LBRPlus {

	private String title;
	private final LBRProcessor ip;
	private final LBRStack stack;

	public LBRPlus(String title, LBRProcessor ip) {
		this.title = title;
		this.ip = ip;
		this.stack = null;
	}

	public LBRPlus(ImagePlus img, boolean dropBlue, boolean inventBlue) {
		this.title = img.getTitle();
		// The image's processor is cast to ColorProcessor, so a non-RGB image throws
		// ClassCastException; this constructor keeps the default L scale of 255.
		this.ip = new LBRProcessor((ColorProcessor)img.getProcessor(), dropBlue, inventBlue);
		stack = null;
	}

	public LBRPlus(String title, LBRStack stack) {
		this.title = title;
		this.stack = stack;
		ip = null;
	}
}

package corrector.colorcorrector;

import ij.process.ColorProcessor;

/**
 * Tells whether the blue channel of an RGB image is to be invented from green.
 */
public class BlueChannel {

	private final ColorProcessor cp;

	public BlueChannel(ColorProcessor cp) {
		this.cp = cp;
	}

	/**
	 * True only when inventing is asked and the blue channel carries no signal (all zero).
	 */
	public boolean isMissing(boolean inventBlue) {
		return inventBlue && cp.getChannel(3, null).getStatistics().max == 0;
	}
}

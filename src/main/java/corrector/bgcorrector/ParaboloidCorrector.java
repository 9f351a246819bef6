/*
 * Estimates the background of a float image for Corrector. It runs ImageJ's BackgroundSubtracter
 * in paraboloid mode with create-background enabled, so the input processor is overwritten with
 * the estimated background and then returned.
 */
package corrector.bgcorrector;

import ij.plugin.filter.BackgroundSubtracter;
import ij.process.FloatProcessor;

import java.util.function.Function;

public class ParaboloidCorrector implements Function<FloatProcessor, FloatProcessor> {
	private final double radius;
	private final boolean lightBackground;
	/**
	 * Presmoothing stays on unless the three-argument constructor turns it off.
	 */
	private boolean doPresmooth = true;
	
	public ParaboloidCorrector(double radius, boolean lightBackground) {
		this.radius = radius;
		this.lightBackground = lightBackground;
	}
	
	public ParaboloidCorrector(double radius, boolean lightBackground, boolean doPresmooth) {
		this(radius, lightBackground);
		this.doPresmooth = doPresmooth;
	}
	
	@Override
	public FloatProcessor apply(FloatProcessor ip) {
		boolean createBackground = true;
		boolean useParaboloid = true;
		boolean correctCorners = true;
		
		BackgroundSubtracter bs = new BackgroundSubtracter();
		// Works in place on ip.
		bs.rollingBallBackground(ip, radius, createBackground, lightBackground, useParaboloid, doPresmooth, correctCorners);
		
		return ip;
	}
}

/*
 * Holds the timing of a frame-based animation: frames is the duration split into
 * frameDuration-long frames, and step is the period divided evenly across those frames.
 */
package com.elrora.mmm.util;

public class Animation {
	private final int duration;
	public int frameDuration = 41;
	
	private final double period;
	
	public int frames;
	public double step;
	
	private Animation(int duration, double period) {
		this.duration = duration;
		this.period = period;
		recalculate();
	}
	
	public static Animation animation(int duration, double period) {
		return new Animation(duration, period);
	}
	
	public static Animation animation() {
		return new Animation(500, Math.PI/2);
	}
	private void recalculate() {
		// This is integer division, so the default 500 over 41 gives 12 frames and a step of π/2
		// divided by 12. Changing frameDuration later does not update these values.
		frames = duration/frameDuration;
		step = period/frames;
	}

	public int getDuration() {
		return duration;
	}

	public double getPeriod() {
		return period;
	}
	
	
	
}

package com.elrora.mmm.action;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.elrora.data.PedometerSensitivity;
import com.elrora.mmm.listener.StepListener;

/**
 * Finds steps in accelerometer readings: each peak of the acceleration magnitude that rises more
 * than the threshold above the valley before it is one step. The threshold is a fifth of the
 * sensitivity's value in m/s^2, so Medium (15) needs a 3 m/s^2 swing and VeryHigh (5) 1 m/s^2.
 */
public class StepDetector implements SensorEventListener {

	private static float threshold = (float) (PedometerSensitivity.Medium.getDefaultValue() / 5.0);

	private final StepListener listener;
	private float lastMagnitude;
	private float lastValley;
	/** 1 while the magnitude rises, -1 while it falls, 0 before the first change. */
	private int direction = 0;
	private boolean started = false;

	public StepDetector(StepListener listener) {
		this.listener = listener;
	}

	/**
	 * Applies to every detector at once, including a running one.
	 */
	public static void setSensitivity(PedometerSensitivity sensitivity) {
		threshold = (float) (sensitivity.getDefaultValue() / 5.0);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor != null && event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		float magnitude = (float) Math.sqrt(x * x + y * y + z * z);
		if (!started) {
			started = true;
			lastMagnitude = magnitude;
			lastValley = magnitude;
			return;
		}
		int newDirection = magnitude > lastMagnitude ? 1 : (magnitude < lastMagnitude ? -1 : direction);
		if (newDirection != direction) {
			// lastMagnitude was a turning point: a peak when the rise ends, a valley when the fall
			// ends.
			if (direction == 1) {
				if (lastMagnitude - lastValley > threshold) {
					listener.onStep();
				}
			} else {
				lastValley = lastMagnitude;
			}
			direction = newDirection;
		}
		lastMagnitude = magnitude;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}

/*
 * Robolectric tests of the pedometer, using a shadow accelerometer added to the SensorManager.
 * accelerate sends one sensor event per value to the registered listeners. Each test gets a
 * StepService from Fixtures.bindableStepService before opening a page, and then idles so the page
 * and the service connect. The step count is checked in the service, in its broadcast, on
 * ExerciseInputPage and in the database. The pedometer setting is checked in the database and by
 * the listeners left registered.
 */
package com.elrora.mmm.action;

import static com.elrora.mmm.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.mmm.Fixtures;
import com.elrora.mmm.R;
import com.elrora.mmm.widgets.ToggleButton;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class StepServiceTest {

	private PatientDBHelper db;
	private SensorManager sensors;
	private Sensor accelerometer;

	@Before
	public void setUp() throws Exception {
		db = Fixtures.freshPatient();
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The shadow SensorManager has no accelerometer until one is added here.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
	}

	/** Acceleration along one axis, in m/s^2. */
	private void accelerate(float... values) {
		for (float v : values) {
			// Only the z axis carries the value, and each event is stamped with the current time.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { 0, 0, v }).setTimestamp(System.nanoTime()).build());
		}
	}

	@Test
	public void accelerometerStepsRaiseTheCountBroadcastItAndShowOnTheExercisePage() {
		StepService service = Fixtures.bindableStepService();
		ExerciseInputPage page = Robolectric.buildActivity(ExerciseInputPage.class).setup().get();
		idle();

		// Three swings of 3.5 m/s^2, above the medium sensitivity; a 1 m/s^2 wobble is no step.
		accelerate(9.8f, 13.3f, 9.8f, 13.3f, 9.8f, 10.8f, 9.8f, 13.3f, 9.8f);
		// Lets the counted steps reach the broadcast, the page and the database.
		idle();

		assertEquals(3, service.getStepCount());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast carries the final count.
		Intent last = sent.get(sent.size() - 1);
		assertEquals("com.elrora.mmm.action.StepService.STEP_COUNT_CHANGED_ACTION", last.getAction());
		assertEquals(3, last.getIntExtra("StepServicePedometerStepCountKey", 0));
		assertEquals(String.format(page.getString(R.string.step), "3"), ((TextView) page.findViewById(R.id.sc_steps_count)).getText().toString());
		assertEquals(3, db.selectDailySumSteps(new Date()).numberOfSteps);
	}

	@Test
	public void switchingThePedometerOffInSettingsStopsCountingAndIsStored() {
		StepService service = Fixtures.bindableStepService();
		PedometerSettingsPage page = Robolectric.buildActivity(PedometerSettingsPage.class).setup().get();
		idle();

		((ToggleButton) page.findViewById(R.id.sp_use_pedometr)).toggleSwitch();
		// Lets the switch's change reach the service before the acceleration is sent.
		idle();
		accelerate(9.8f, 13.3f, 9.8f);

		// Switching the pedometer off stores the Ispedometeractivated setting as 0.
		assertEquals(0.0, db.selectSetting(SettingType.Ispedometeractivated), 0);
		// No sensor listener is left, so the acceleration sent above counts nothing.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertEquals(0, service.getStepCount());
	}

	@Test
	public void aStoredStrideOf115CentimetresIsShownAs115() {
		Fixtures.bindableStepService();
		// The stride length is stored in metres, and the page shows it in centimetres: 1.15 is
		// shown as "115".
		db.updateSetting(SettingType.Stridelength, 1.15);
		PedometerSettingsPage page = Robolectric.buildActivity(PedometerSettingsPage.class).setup().get();
		idle();

		assertEquals("115", ((TextView) page.findViewById(R.id.sp_stride_length)).getText().toString());
	}
}

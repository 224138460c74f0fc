/*
 * Tests three wheel pickers: the single age wheel, the time wheel and the weight wheel with a
 * fraction part. Each test adds its picker to a FrameLayout content view with show(), drives it by
 * setting values, flinging or setting wheel items, then clicks the done button and checks what the
 * listener received. setUp gives every test a new activity. idle() advances the main looper three
 * seconds so layout, scrolling and fling animations settle before the done click reads the wheels.
 */
package com.elrora.mmm.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.elrora.mmm.R;
import com.elrora.mmm.listener.DinamicSingleWheelTopBorderListener;
import com.elrora.mmm.listener.DoubleWheelTopBorderListener;
import com.elrora.mmm.listener.TimeWheelTopBorderListener;
import com.elrora.mmm.widgets.wheel.WheelView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WheelsTest {

	private Activity activity;
	private FrameLayout content;
	/**
	 * What the age wheel's done listener reports, in click order: indices into the age list, not
	 * the ages themselves.
	 */
	private final List<Integer> picked = new ArrayList<Integer>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		content = new FrameLayout(activity);
		activity.setContentView(content);
	}

	private void show(View view) {
		content.addView(view);
		// Layout runs here, so the wheels have sizes before flingUp reads getWidth and getHeight.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/**
	 * A quick upward flick: the items move up, so later items come to the band.
	 */
	private static void flingUp(View wheel) {
		long t = SystemClock.uptimeMillis();
		float x = wheel.getWidth() / 2f;
		// The gesture starts at 90% of the height and mid-width.
		float y = wheel.getHeight() * 0.9f;
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			// Five moves, each 15% of the height higher and 10 ms apart, end at 15% of the height
			// (0.9 − 5 × 0.15); the short interval gives the release a high upward speed.
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * wheel.getHeight() * 0.15f, 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y - wheel.getHeight() * 0.75f, 0));
	}

	private SingleWheelUpdater<Integer> ageWheel() {
		// As PatientInformationSettingsPage builds its age wheel.
		List<Integer> ages = new ArrayList<Integer>();
		// Ninety ages, 10 to 99, so age a sits at index a − 10: age 40 is index 30.
		for (int age = 10; age <= 99; age++) {
			ages.add(age);
		}
		SingleWheelUpdater<Integer> updater = new SingleWheelUpdater<Integer>(activity, "Age");
		updater.setValues(ages);
		// Selected by value; 40 is found at index 30, which the first done click must report.
		updater.setCurVal(40);
		updater.setListener(new DoubleWheelTopBorderListener() {
			@Override
			public void onCancelBtnClick() {
			}

			@Override
			public void onDoneBtnClick(int leftValue, int rightValue) {
				// Only leftValue is kept; the test never checks rightValue for a single wheel.
				picked.add(leftValue);
			}
		});
		show(updater);
		return updater;
	}

	@Test
	public void singleWheelReportsThePickedIndexAfterSetAndAfterAFling() {
		SingleWheelUpdater<Integer> updater = ageWheel();
		View done = updater.findViewById(R.id.wheelUpdaterDoneBtn);
		WheelView wheel = (WheelView) updater.findViewById(R.id.left_wheel);

		done.performClick();
		// 30 is the index of age 40 (40 − 10), not the age itself.
		assertEquals(Arrays.asList(30), picked);

		flingUp(wheel);
		idle();
		done.performClick();
		// The finger moved less than four items; the fling carries the wheel further.
		assertTrue("the fling moved the wheel on: " + picked, picked.get(1) > 34);
		// The reported index must match the wheel's current item once the fling has settled.
		assertEquals(wheel.getCurrentItem(), (int) picked.get(1));

		// A value not in the list (-1) leaves the wheel where it was.
		updater.setCurVal(5);
		done.performClick();
		// After setCurVal(5), which is outside 10 to 99, the third report must equal the second.
		assertEquals(picked.get(1), picked.get(2));
	}

	@Test
	public void timeWheelReportsTheChangedTimeOfTheDayItWasGiven() {
		Calendar start = Calendar.getInstance();
		// 08:15 on 5 March; set leaves the milliseconds from getInstance, which no assert reads.
		start.set(2026, Calendar.MARCH, 5, 8, 15, 0);
		final List<Long> times = new ArrayList<Long>();
		TimeWheelUpdater updater = new TimeWheelUpdater(activity, start.getTime(), "Time");
		updater.setListener(new TimeWheelTopBorderListener() {
			@Override
			public void onCancelBtnClick() {
			}

			@Override
			public void onDoneBtnClick(long time) {
				times.add(time);
			}
		});
		show(updater);

		((WheelView) updater.findViewById(R.id.mins)).setCurrentItem(45);
		((WheelView) updater.findViewById(R.id.hour)).setCurrentItem(21);
		// Hour item 21 and minute item 45 must read back as 21:45, so the test expects each item
		// index to equal its hour or minute number.
		updater.findViewById(R.id.wheelUpdaterDoneBtn).performClick();
		Calendar picked = Calendar.getInstance();
		picked.setTimeInMillis(times.get(0));
		// Only the time of day changed; the date must stay the 5th.
		assertEquals(5, picked.get(Calendar.DAY_OF_MONTH));
		assertEquals(21, picked.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, picked.get(Calendar.MINUTE));

		// A reused updater (BloodPressureInputPage) reports the new date even at the same time of day.
		Calendar next = Calendar.getInstance();
		// The same 21:45 already on the wheels, but on 9 March, so only the date differs from the
		// first report.
		next.set(2026, Calendar.MARCH, 9, 21, 45, 0);
		updater.setTime(next.getTime());
		updater.findViewById(R.id.wheelUpdaterDoneBtn).performClick();
		picked.setTimeInMillis(times.get(1));
		// A report still showing the 5th would mean setTime's new date was ignored because the
		// wheels did not move.
		assertEquals(9, picked.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void aDinamicWheelReopenedOnAValueOffItsStepsDoesNotCrash() {
		final List<Double> values = new ArrayList<Double>();
		DinamicWheelUpdater updater = new DinamicWheelUpdater(activity, "Weight");
		updater.initWheel(0, 10, 5, 1);
		updater.setListener(new DinamicSingleWheelTopBorderListener() {
			@Override
			public void onCancelBtnClick() {
			}

			@Override
			public void onDoneBtnClick(double value) {
				values.add(value);
			}
		});
		show(updater);

		// Puts the left wheel on 10 first, so the next call starts from there.
		updater.setCurrentVal(10.0);
		// 7 is not on the left wheel (0, 5, 10), which stays at 10; the fraction wheel moves to 3.
		updater.setCurrentVal(7.3);
		updater.findViewById(R.id.wheelUpdaterDoneBtn).performClick();
		// 10 from the left wheel plus 0.3 from the fraction wheel; the 1e-9 tolerance absorbs
		// rounding in that sum.
		assertEquals(10.3, values.get(0), 1e-9);
	}
}

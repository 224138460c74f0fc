/*
 * Tests RealViewSwitcher with full-size FrameLayout screens. One test swipes horizontally through
 * dispatchTouchEvent and checks scroll offsets and listener calls. The other hides a child and
 * checks that counting and indexing skip it and that setCurrentScreen stays silent. Each test
 * builds its switcher with switcher(), which makes it the activity's content and idles the main
 * looper. idle() runs again after every action so layout and scroll animations finish before the
 * asserts read getScrollX.
 */
package com.elrora.mmm.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RealViewSwitcherTest {

	/**
	 * Screens reported by the listener set in switcher(); JUnit makes a new test instance per test
	 * method, so each test starts with an empty list.
	 */
	private final List<Integer> switched = new ArrayList<Integer>();

	private RealViewSwitcher switcher(int screens) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RealViewSwitcher switcher = new RealViewSwitcher(activity, null);
		for (int i = 0; i < screens; i++) {
			// MATCH_PARENT makes every screen as wide as the switcher, so screen n is expected at
			// scrollX = n × width.
			switcher.addView(new FrameLayout(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		switcher.setOnScreenSwitchListener(new RealViewSwitcher.OnScreenSwitchListener() {
			@Override
			public void onScreenSwitched(int screen) {
				switched.add(screen);
			}
		});
		activity.setContentView(switcher);
		idle();
		return switcher;
	}

	private static void idle() {
		// Robolectric's main looper runs posted work only when the clock is advanced; two seconds
		// lets pending layout and scroll animations run to their end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static void swipe(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 4; i++) {
			// Four MOVE events at quarter steps, 10 ms apart: from 0.8w to 0.2w they fall at
			// 0.65w, 0.5w, 0.35w and 0.2w, with the UP at 50 ms.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
	}

	@Test
	public void swipeSwitchesToTheNeighbourScreenAndTellsTheListener() {
		RealViewSwitcher switcher = switcher(3);
		int width = switcher.getWidth();
		assertTrue(width > 0);

		// A leftward swipe over 60% of the width is expected to land on screen 1, i.e. scrollX
		// equal to one width.
		swipe(switcher, width * 0.8f, width * 0.2f);
		idle();
		assertEquals(width, switcher.getScrollX());

		swipe(switcher, width * 0.2f, width * 0.8f);
		idle();
		assertEquals(0, switcher.getScrollX());
		// One listener call per swipe: screen 1 after the first swipe, screen 0 after the second.
		assertEquals(List.of(1, 0), switched);
	}

	@Test
	public void screensCountOnlyVisibleChildrenAndJumpsAreSilent() {
		RealViewSwitcher switcher = switcher(3);
		// Hides the middle of the three screens, leaving children 0 and 2 visible.
		switcher.getChildAt(1).setVisibility(View.GONE);
		idle();

		assertEquals(2, switcher.getVisibleChildCount());
		switcher.setCurrentScreen(1);
		idle();
		// With child 1 gone, visible index 1 must map to child 2. A scrollX of one width shows
		// that screen offsets count only visible children.
		assertSame(switcher.getChildAt(2), switcher.getVisibleChildAt(1));
		assertEquals(switcher.getWidth(), switcher.getScrollX());
		// The listener list stays empty, so setCurrentScreen is expected not to notify it.
		assertTrue(switched.isEmpty());
	}
}

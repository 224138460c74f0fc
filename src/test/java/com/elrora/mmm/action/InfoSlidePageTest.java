/*
 * Checks the ten information slides and that the home page opens them only once. The first test
 * moves the pager to each slide in turn and checks the indicator and the header of the slide on
 * screen, then closes the page. The second test sets the first-login flag in the app's shared
 * preferences. It expects the first HomePage built to start InfoSlidePage and set the flag to
 * false, and the second HomePage not to start it.
 */
package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.Fixtures;
import com.elrora.mmm.R;
import com.elrora.mmm.widgets.PageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The information slides, shown once after the first login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MMMApplication.class)
public class InfoSlidePageTest {

	/**
	 * Preference key for the first-login flag that the home page reads and clears.
	 */
	private static final String FIRST_LOGIN_KEY = "com.elrora.mmm.action.LoginPage.FIRST_LOGIN_KEY";

	@Before
	public void setUp() throws Exception {
		Fixtures.freshPatient();
		Fixtures.bindableStepService();
	}

	@Test
	public void theSlidesPageThroughAllTenAndCloseFinishes() {
		InfoSlidePage page = Robolectric.buildActivity(InfoSlidePage.class).setup().get();
		ViewPager pager = page.findViewById(R.id.info_slide_pager);
		PageIndicator indicator = page.findViewById(R.id.isp_page_indicator);
		assertEquals(10, pager.getAdapter().getCount());

		int[] headers = { R.string.is_header_1, R.string.is_header_2, R.string.is_header_3, R.string.is_header_4, R.string.is_header_5,
				R.string.is_header_6, R.string.is_header_7, R.string.is_header_8, R.string.is_header_9, R.string.is_header_10 };
		for (int i = 0; i < 10; i++) {
			// No smooth scroll, so the slide is in place at once; idle then lets the indicator
			// follow.
			pager.setCurrentItem(i, false);
			Fixtures.idle();
			assertEquals(i, indicator.getCurrentPage());
			assertTrue("slide " + (i + 1) + " is shown", showsHeader(pager, page.getString(headers[i])));
		}

		// The close handler is called directly with a null view.
		page.onCloseClick(null);
		assertTrue(page.isFinishing());
	}

	@Test
	public void theFirstHomePageAfterTheFirstLoginOpensTheSlidesOnce() {
		SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("TheMotherFuckingPreferences", Context.MODE_PRIVATE);
		settings.edit().putBoolean(FIRST_LOGIN_KEY, true).apply();

		HomePage first = Robolectric.buildActivity(HomePage.class).setup().get();
		assertTrue(startedSlides(first));
		// The default is true, so this only passes if the page wrote false.
		assertFalse(settings.getBoolean(FIRST_LOGIN_KEY, true));

		HomePage second = Robolectric.buildActivity(HomePage.class).setup().get();
		assertFalse(startedSlides(second));
	}

	private static boolean startedSlides(HomePage page) {
		// Reads every started intent in turn, skips those with no component, and returns true at
		// the first one for InfoSlidePage.
		for (Intent next = shadowOf(page).getNextStartedActivity(); next != null; next = shadowOf(page).getNextStartedActivity()) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(InfoSlidePage.class.getName()))
				return true;
		}
		return false;
	}

	/** Whether the slide on screen in the pager has this header. */
	private static boolean showsHeader(ViewPager pager, String header) {
		// The pager keeps neighbouring slides as children too, so the slide on screen is the one
		// whose left edge matches the scroll offset.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View slide = pager.getChildAt(i);
			if (slide.getLeft() - pager.getScrollX() == 0
					&& header.equals(((TextView) slide.findViewById(R.id.info_slide_header)).getText().toString()))
				return true;
		}
		return false;
	}
}

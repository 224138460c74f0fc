/*
 * Tests of MMMNotificationManager that call its onReceive directly as one alarm tick and then look
 * up the posted notifications through the shadow NotificationManager. Notifications are found by
 * id: 300 and 301 for blood glucose reminders, 20 for the ongoing notification, and
 * WEEKLY_SUMMARY_NOTIFICATION_ID for the summary. An exercise reminder is instead found by its
 * small icon. Where a notification leads is read from the intents saved in its content
 * PendingIntent, with the last intent being the one opened. setUp starts each test from a fresh
 * patient with no notifications and the manager unpaused.
 */
package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.tables.Reminder;
import com.elrora.mmm.Fixtures;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What MMMNotificationManager posts on its alarm tick, and where its notifications lead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MMMApplication.class)
public class NotificationsTest {

	private MMMApplication app;
	private PatientDBHelper db;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		app = (MMMApplication) RuntimeEnvironment.getApplication();
		// The app reads the time through System.currentTimeMillis too: put that clock on today.
		SystemClock.setCurrentTimeMillis(new Date().getTime());
		db = Fixtures.freshPatient();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// As after a logout: nothing shown, and no download pausing the manager.
		MMMNotificationManager.removeAllNotification(app);
		MMMNotificationManager.PAUSE = false;
	}

	@Test
	public void aDueBloodGlucoseReminderOpensTheInputPageOnItsDay() {
		Reminder.insertReminder(db.getWritableDatabase(), MeasurementType.FastingBG, new Date(), app);
		tick();

		// The first due blood glucose reminder is posted under id 300.
		Notification reminder = shadowOf(notifications).getNotification(300);
		Intent[] stack = shadowOf(reminder.contentIntent).getSavedIntents();
		// The last intent of the stack is the page that opens; any earlier intents form its back
		// stack.
		Intent open = stack[stack.length - 1];
		assertEquals(BloodGlucoseInputPage.class.getName(), open.getComponent().getClassName());

		Calendar today = (Calendar) app.getTodayDate().clone();
		// Moves the app's current date three days back, so the assertion below shows that opening
		// the page sets it back to today.
		app.getCurrentDate().add(Calendar.DAY_OF_YEAR, -3);
		Robolectric.buildActivity(BloodGlucoseInputPage.class, open).setup();
		assertEquals(today, app.getCurrentDate());
	}

	@Test
	public void twoDueBloodGlucoseRemindersStayShownOnTheNextTick() {
		Reminder.insertReminder(db.getWritableDatabase(), MeasurementType.FastingBG, new Date(), app);
		Reminder.insertReminder(db.getWritableDatabase(), MeasurementType.PostprandialBG, new Date(), app);
		tick();
		// After a second tick both reminders are still present under ids 300 and 301.
		tick();

		assertNotNull(shadowOf(notifications).getNotification(300));
		assertNotNull(shadowOf(notifications).getNotification(301));
	}

	@Test
	public void theOngoingNotificationCountsTheReadingsStillDueToday() {
		tick();
		// The starting count depends on the fresh patient's plan, so the test only checks that it
		// drops by one.
		int due = Integer.parseInt(ongoingCount());

		// One weight reading is due every five days.
		db.insertVarData(MeasurementType.Weight, Units.Kilogram, new Date(), 80);
		tick();
		assertEquals(due - 1, Integer.parseInt(ongoingCount()));
	}

	@Test
	public void aDueExerciseIsNotifiedOnceWhateverTheTicks() {
		// Takes the first item of the first activity group with its first intensity, scheduled for
		// today's weekday with the value 30.
		MetsItemDataDataHolder walking = db.selectMetsItems(db.selectActivityGroups().get(0).id).get(0);
		db.insertMetsRegime(DataUtils.getWeekDay(new Date()), walking.id, db.selectMetsItemIntensity(walking.id).get(0).id, new Date(), 30);
		tick();
		Notification reminder = null;
		int id = 0;
		for (StatusBarNotification shown : notifications.getActiveNotifications()) {
			// The exercise reminder's id is not known beforehand, so it is matched by its small
			// icon. If several match, the last one wins.
			if (shown.getNotification().getSmallIcon().getResId() == R.drawable.exercise_small) {
				reminder = shown.getNotification();
				id = shown.getId();
			}
		}

		assertNotNull(reminder);
		tick();
		// The very same Notification object under that id shows that the second tick did not post
		// it again.
		assertSame(reminder, shadowOf(notifications).getNotification(id));
	}

	@Test
	public void aDayShiftIntoANewWeekPostsTheWeeklySummaryThatOpensTheSummaryPage() throws Exception {
		Locale locale = Locale.getDefault();
		// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7. today % 7 + 1 is tomorrow's value, so a
		// Saturday (7) gives 1, and a Wednesday (4) gives 5.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		try {
			// Weeks that start tomorrow: yesterday and today are in one week.
			weeksStartOn(locale, today % 7 + 1);
			dayShift();
			assertNull(shadowOf(notifications).getNotification(MMMNotificationManager.WEEKLY_SUMMARY_NOTIFICATION_ID));

			// Weeks starting today put yesterday in the previous week, so the day shift crosses a
			// week boundary.
			weeksStartOn(locale, today);
			dayShift();
		} finally {
			// Restores the default locale even if an assertion fails, so the changed first day of
			// week does not leak into later tests.
			Locale.setDefault(locale);
		}
		Notification summary = shadowOf(notifications).getNotification(MMMNotificationManager.WEEKLY_SUMMARY_NOTIFICATION_ID);
		Intent[] stack = shadowOf(summary.contentIntent).getSavedIntents();
		// HomePage sits at the bottom of the stack, so backing out of SummaryPage lands on it.
		assertEquals(HomePage.class.getName(), stack[0].getComponent().getClassName());
		assertEquals(SummaryPage.class.getName(), stack[stack.length - 1].getComponent().getClassName());
	}

	private static void weeksStartOn(Locale locale, int dayOfWeek) {
		String[] days = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };
		// The Unicode "fw" keyword sets the locale's first day of the week. days is indexed by the
		// Calendar constant minus one.
		Locale.setDefault(new Locale.Builder().setLocale(locale).setUnicodeLocaleKeyword("fw", days[dayOfWeek - 1]).build());
	}

	/** As if midnight had passed since the app last looked at the day. */
	private void dayShift() throws Exception {
		Calendar yesterday = (Calendar) app.getTodayDate().clone();
		yesterday.add(Calendar.DATE, -1);
		// todayDate is set to yesterday by reflection, so checkDayShift sees a new day and must
		// return true.
		Fixtures.field(MMMApplication.class, "todayDate").set(app, yesterday);
		assertTrue(app.checkDayShift());
	}

	/** One tick of the manager's alarm. */
	private void tick() {
		new MMMNotificationManager().onReceive(app, new Intent(app, MMMNotificationManager.class));
	}

	private String ongoingCount() {
		// The ongoing notification is posted under id 20. Its RemoteViews are inflated into a
		// throwaway parent so the left_regs_count text can be read.
		Notification ongoing = shadowOf(notifications).getNotification(20);
		FrameLayout parent = new FrameLayout(app);
		return ((TextView) ongoing.contentView.apply(app, parent).findViewById(R.id.left_regs_count)).getText().toString();
	}
}

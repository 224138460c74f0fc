/*
 * Posts and refreshes the app's status-bar notifications on a fixed one-minute alarm. The alarm
 * broadcast lands in onReceive, and unless PAUSE is set it runs clearAndUpdateAllNotofications.
 * That method marks every tracked id for deletion, reads pending data from the patient database,
 * posts the pinned ongoing summary and the exercise, medicine and glucose reminders the current
 * role may see, then cancels whatever ids are still marked. A static NotificationMapManager holds
 * the tracked ids across all calls, and startManager must run once to schedule the alarm.
 */
package com.elrora.mmm.action;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.RemoteViews;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.NotificationDataHolder;
import com.elrora.data.dataholders.NotificationMessageDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.manager.NotificationMapManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both as the alarm's broadcast target and, through its static methods, as the notification
 * helper for the rest of the app.
 */
public class MMMNotificationManager extends BroadcastReceiver {
	/**
	 * Tag passed to the partial wake lock held while notifications are rebuilt.
	 */
	private static final String WAKE_LOCK_TAG = "com.elrora.mmm.action.MMMNotificationManager.WAKE_LOCK_TAG";

	/**
	 * Static so the tracked notification ids survive between receiver instances within the
	 * process; every static method here reads and changes this one map.
	 */
	private static NotificationMapManager notificationMapManager = new NotificationMapManager();

//TODO Use enums?
	public static final int STEP_COUNTER_NOTIFICATION_ID = 30;
	/**
	 * Fixed id for the weekly summary, so a second summary replaces the first instead of stacking.
	 */
	public final static int WEEKLY_SUMMARY_NOTIFICATION_ID = 666;

	/**
	 * Fixed id for the pinned summary notification; re-posting under it each tick updates the one
	 * entry in place.
	 */
	private final static int ONGOING_NOTIFICATION_ID = 20;

	/**
	 * Standard vibration pattern: wait 0 ms, vibrate 300 ms, pause 200 ms, vibrate 300 ms.
	 */
	private static final long[] vibrate = new long[]{0, 300, 200, 300};

	/**
	 * Also passed to the database query, so each read covers the same 60-second period the alarm
	 * repeats on.
	 */
	private static final int SECONDS_BETWEEN_UPDATE = 60; //How often is notifications checked (in seconds)

	private static Logger LOG = LoggerFactory.getLogger(MMMNotificationManager.class);

	/**
	 * No-argument constructor the platform uses to build the receiver for each broadcast; it
	 * schedules nothing.
	 */
	public MMMNotificationManager() {
		super();
	}

	/**
	 * Schedules the repeating alarm as a side effect of construction; only reachable through
	 * startManager.
	 */
	private MMMNotificationManager(Context context) {
		super();

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		if (am != null) {
			LOG.trace("Setting alarm for notifications.");

			// The first alarm fires at this moment, so the first update runs at once rather than a
			// minute later.
			long currentTime = System.currentTimeMillis();

			Intent intent = new Intent(context, MMMNotificationManager.class);
			// Request code 0 and an intent aimed at this class give the same PendingIntent that
			// cancelAlarm rebuilds, which lets cancelAlarm find this alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			// Clears any schedule left by an earlier start before the new one is set.
			am.cancel(pendingIntent);
			// RTC_WAKEUP wakes the device for each tick; the interval is 60 × 1000 = 60000 ms.
			am.setRepeating(AlarmManager.RTC_WAKEUP, currentTime, SECONDS_BETWEEN_UPDATE * 1000, pendingIntent);

			LOG.info("Alarm set for notifications. First alarm @ '{}' with an interval of {} ms.", Utils.formatDate("yyyy-MM-dd HH:mm:ss", new Date(currentTime)), SECONDS_BETWEEN_UPDATE * 1000);
		} else {
			LOG.error("Unable to get alarm manager system service.");
		}
	}

	/**
	 * Returns the instance whose constructor has just scheduled the alarm; calling it again
	 * replaces the schedule rather than adding one.
	 */
	public static MMMNotificationManager startManager(Context context) {
		LOG.info("Starting notification manager.");
		return new MMMNotificationManager(context);
	}

	/**
	 * Global switch: while true, alarm ticks arrive but change no notifications. The alarm itself
	 * keeps running.
	 */
	public static boolean PAUSE = false;

	/**
	 * Runs once per alarm tick.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!PAUSE)
			clearAndUpdateAllNotofications(context);
	}


	/**
	 * Rebuilds the same PendingIntent the constructor scheduled, so the cancel matches that alarm;
	 * there is no null check on the AlarmManager here.
	 */
	public void cancelAlarm(Context context) {
		LOG.info("Cancelling notification alarms.");
		// If the alarm has been set, cancel it.
		Intent intent = new Intent(context, MMMNotificationManager.class);
		// PendingIntent equality depends on request code and intent, not on the object, so this
		// new instance still targets the scheduled alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}


	// NOTE: This update method is used for "performance reason" when we ONLY have to update
	//       ongoing notification not checking if we need to hide it or show any other notifications
	public static void updateOngoingNotofication(Context context) {
		// Same query as updateAllNotifications, but no wake lock is taken and no reminder is added
		// or removed.
		PatientDBHelper patientDB = PatientDBHelper.getInstance(context, MMMApplication.getConfiguration());

		NotificationDataHolder notificationData;

		try {
			// On a database failure the stack trace is printed and the ongoing notification is
			// left as it was.
			notificationData = patientDB.selectNotificationData(new Date(), SECONDS_BETWEEN_UPDATE);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Re-posting under ONGOING_NOTIFICATION_ID replaces the existing pinned notification in
		// place.
		Notification notification = getOngoingNotification(context, notificationData);
		notificationManager.notify(ONGOING_NOTIFICATION_ID, notification);  // Update existing notification
	}

	/**
	 * Posts the weekly summary notification for the previous full week, only when the current role
	 * is authorized for the WeeklySummary feature.
	 */
	public static void newSummaryNotification(Context context) {
		// Show only if summary feature is available for the current role
		if (FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.WeeklySummary, MMMApplication.getConfiguration().getCurrentRole(context))) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Bundle b = new Bundle();

			// Create TaskStackBuilder
			TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
			// Extras tell the summary page that it was opened from a notification and when the
			// notification was made.
			Intent intentMMMSub = new Intent();
			b.putBoolean("fromNotification", true);
			b.putLong("NOTIFICATION_DATE", System.currentTimeMillis());
			intentMMMSub.putExtras(b);
			intentMMMSub.setComponent(new ComponentName(context, SummaryPage.class));
			taskStackBuilder.addParentStack(SummaryPage.class);
			taskStackBuilder.addNextIntent(intentMMMSub);
			// The parent stack makes Back from the summary page go to its declared parent instead
			// of leaving the app; FLAG_UPDATE_CURRENT refreshes the extras of an existing matching
			// PendingIntent.
			PendingIntent SubActivity = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

			// Calculate week range bounds for 'month', 'day-day', 'day month - day month' formats
			Date startWeekDay, endWeekDay;

			// Works out the previous week. Example: weeks start Monday and today is Wednesday the
			// 15th; the first day of the week gives Monday the 13th, +6 gives Sunday the 19th, −7
			// gives Sunday the 12th (end), and −6 more gives Monday the 6th (start).
			Calendar currentDate = Calendar.getInstance();
			// Moves to the locale's first day of the current week, so the range follows the
			// device's week convention.
			currentDate.set(Calendar.DAY_OF_WEEK, Calendar.getInstance().getFirstDayOfWeek());
			currentDate.add(Calendar.DAY_OF_WEEK, 6);
			// Steps back from the last day of this week to the last day of the previous week.
			currentDate.add(Calendar.DATE, -7);
			endWeekDay = currentDate.getTime();

			// Six days before the end day is the first day of that same week, giving a seven-day
			// range.
			currentDate.add(Calendar.DATE, -6);
			startWeekDay = currentDate.getTime();

			Calendar calendar = Calendar.getInstance();

			calendar.setTime(startWeekDay);
			int startWeekDayMonth = calendar.get(Calendar.MONTH);

			calendar.setTime(endWeekDay);
			int endWeekDayMonth = calendar.get(Calendar.MONTH);

			String bottomTitleText;

			// When both ends share a month, only the day is printed for the start, as in "06-12"
			// followed by the full month name; otherwise each end gets day and short month, as in
			// "28 Jan - 03 Feb".
			if (startWeekDayMonth == endWeekDayMonth) {
				bottomTitleText = new StringBuilder(String.valueOf(Utils.formatDate("dd", startWeekDay))).append("-").append(Utils.formatDate("dd MMMM", endWeekDay)).toString();
			} else {
				bottomTitleText = new StringBuilder(String.valueOf(Utils.formatDate("dd MMM", startWeekDay))).append(" - ").append(Utils.formatDate("dd MMM", endWeekDay)).toString();
			}

			RemoteViews notifView = new RemoteViews(context.getPackageName(), R.layout.notification);
			notifView.setViewVisibility(R.id.imageWeeklySummary, View.VISIBLE);
			// The title becomes the localized summary title followed by the week range in
			// parentheses.
			notifView.setTextViewText(R.id.title, new StringBuilder(String.valueOf(context.getString(R.string.new_summary_notification_title))).append(" (").append(bottomTitleText).append(")").toString());
			notifView.setTextViewText(R.id.text, context.getString(R.string.new_summary_notification_text));

			Notification.Builder builder = new Notification.Builder(context);
			builder.setContentTitle("DiabetesTools");
			builder.setWhen(System.currentTimeMillis());
			builder.setSmallIcon(R.drawable.weekly_summary_notification);
			// getNotification builds the object, and the fields set below go straight onto it
			// after the build.
			Notification notification = builder.getNotification();

			// Auto-cancel removes the summary once tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.vibrate = vibrate;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.contentIntent = SubActivity; // Run when click
			notification.contentView = notifView; // Set xml layout class Style

			notificationManager.notify(WEEKLY_SUMMARY_NOTIFICATION_ID, notification);
		}
	}

	/**
	 * Cancels every notification this class tracks, plus the step-counter and ongoing ids, and
	 * drops them all from the map.
	 */
	public static void removeAllNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Marking all and then cancelling the marked list clears every tracked id, since nothing
		// is updated in between.
		notificationMapManager.markAllForDeletion();

		for (Integer id : notificationMapManager.getMarkedNotificationIdList()) {
			notificationManager.cancel(id);
			notificationMapManager.removeId(id);
		}

		// Remove steps ongoing
		notificationManager.cancel(STEP_COUNTER_NOTIFICATION_ID);
		// The step-counter id is cancelled by its fixed id, whether or not the map holds it.
		notificationMapManager.removeId(STEP_COUNTER_NOTIFICATION_ID);

		// Remove ongoing notification
		notificationManager.cancel(ONGOING_NOTIFICATION_ID);
		notificationMapManager.removeId(ONGOING_NOTIFICATION_ID);
	}

	/**
	 * Order matters: ids are marked first, the update pass runs, and only ids still marked
	 * afterwards are cancelled and dropped.
	 */
	public static void clearAndUpdateAllNotofications(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Any id that the update pass does not handle stays marked and is removed below.
		notificationMapManager.markAllForDeletion();

		// Update all notifications if needed
		updateAllNotifications(context, notificationManager);

		// After update check all marked regs
		for (Integer id : notificationMapManager.getMarkedNotificationIdList()) {
			// If the database read inside the update fails, this loop still runs and cancels every
			// id still marked.
			notificationManager.cancel(id);
			notificationMapManager.removeId(id);
		}
	}


	/**
	 * Posts one exercise reminder per pending exercise message, skipping any whose id the map
	 * already holds.
	 */
	private static void notifyExercises(Context context, NotificationDataHolder notificationData, NotificationManager notificationManager) {
		if (notificationData.getIsExerciseMessageExisting()) {

			Bundle b = new Bundle();

			// Create TaskStackBuilder
			TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
			Intent intentMMMSub = new Intent();
			b.putBoolean("fromNotification", true);
			b.putLong("NOTIFICATION_DATE", System.currentTimeMillis());
			intentMMMSub.putExtras(b);
			intentMMMSub.setComponent(new ComponentName(context, ExerciseInputPage.class));
			taskStackBuilder.addParentStack(ExerciseInputPage.class);
			taskStackBuilder.addNextIntent(intentMMMSub);
			// One PendingIntent is shared by every exercise reminder from this call; with request
			// code 0 and FLAG_UPDATE_CURRENT, its extras carry the latest NOTIFICATION_DATE.
			PendingIntent SubActivity = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

			List<NotificationMessageDataHolder> messages = notificationData.exerciseMessage;

			for (NotificationMessageDataHolder message : messages) {
				// The id comes from the message's hashCode, so a message that hashes the same on
				// each tick maps to the same notification and is re-posted over itself.
				int notificationId = message.hashCode();

				// A message whose id is already in the map is not posted again.
				if (!notificationMapManager.containsId(notificationId)) {
					RemoteViews notifView = new RemoteViews(context.getPackageName(), R.layout.notification);
					notifView.setViewVisibility(R.id.imageExercises, View.VISIBLE);
					String titleText = context.getString(R.string.not_exercises_title);
					String text = context.getString(R.string.not_exercises_text, message.getEventName(), Utils.formatDate("HH:mm", message.getTime()));

					notifView.setTextViewText(R.id.title, titleText);
					notifView.setTextViewText(R.id.text, text);

					Notification.Builder builder = new Notification.Builder(context);
					builder.setContentTitle("DiabetesTools");
					builder.setWhen(System.currentTimeMillis());
					builder.setSmallIcon(R.drawable.exercise_small);
					Notification notification = builder.getNotification();
					// No auto-cancel flag is set here, unlike the glucose and summary
					// notifications, so tapping the reminder does not remove it.
					notification.vibrate = vibrate;
					notification.defaults |= Notification.DEFAULT_SOUND;
					notification.contentIntent = SubActivity; // Run when click
					notification.contentView = notifView; // Set xml layout class Style

					notificationManager.notify(notificationId, notification);
				}
			}
		}
	}

	/**
	 * Posts medicine reminders the same way as notifyExercises: hashCode ids, a skip for ids
	 * already in the map, and no auto-cancel.
	 */
	private static void notifyMedicine(Context context, NotificationDataHolder notificationData, NotificationManager notificationManager) {
		if (notificationData.getIsMedicineMessageExisting()) {

			Intent intentMMMSub = new Intent();
			intentMMMSub.putExtra("fromNotification", true);
			intentMMMSub.putExtra("NOTIFICATION_DATE", System.currentTimeMillis());
			intentMMMSub.setComponent(new ComponentName(context, MedicineInputModule.class));
			// Create TaskStackBuilder
			TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);

			// Add intent to taskstack
			taskStackBuilder.addParentStack(MedicineInputModule.class);
			taskStackBuilder.addNextIntent(intentMMMSub);
			// This PendingIntent targets MedicineInputModule, so it stays separate from the
			// exercise and glucose intents even though all use request code 0.
			PendingIntent SubActivity = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

			List<NotificationMessageDataHolder> messages = notificationData.medicineMessage;

			for (NotificationMessageDataHolder message : messages) {
				// Same hashCode-based id scheme as the exercise reminders.
				int notificationId = message.hashCode();

				if (!notificationMapManager.containsId(notificationId)) {
					RemoteViews notifView = new RemoteViews(context.getPackageName(), R.layout.notification);
					notifView.setViewVisibility(R.id.imageMedecine, View.VISIBLE);
					String titleText = context.getString(R.string.not_medecine_title);
					String text = context.getString(R.string.not_medecine_text, message.getEventName(), Utils.formatDate("HH:mm", message.getTime()));

					notifView.setTextViewText(R.id.title, titleText);
					notifView.setTextViewText(R.id.text, text);

					Notification.Builder builder = new Notification.Builder(context);
					builder.setContentTitle("DiabetesTools");
					builder.setWhen(System.currentTimeMillis());
					builder.setSmallIcon(R.drawable.medecine_small);
					Notification notification = builder.getNotification();
					notification.vibrate = vibrate;
					notification.defaults |= Notification.DEFAULT_SOUND;
					notification.contentIntent = SubActivity; // Run when click
					notification.contentView = notifView; // Set xml layout class Style

					notificationManager.notify(notificationId, notification);
				}
			}
		}
	}

	/**
	 * Posts glucose reminders under sequential ids, with auto-cancel, opening
	 * BloodGlucoseInputPage.
	 */
	private static void notifyBloodGlucose(Context context, NotificationDataHolder notificationData, NotificationManager notificationManager) {
		if (notificationData.getIsBloodGlucoseMessageExisting()) {
			Intent intentMMMSub = new Intent();
			// Glucose ids start at 300 and advance with each message, so several messages use
			// 300, 301 and so on, on every tick.
			int notificationId = 300;
			intentMMMSub.putExtra("fromNotification", true);
			intentMMMSub.putExtra("NOTIFICATION_DATE", System.currentTimeMillis());
			intentMMMSub.setComponent(new ComponentName(context, BloodGlucoseInputPage.class));
			// Create TaskStackBuilder
			TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);

			// Add intent to taskstack
			taskStackBuilder.addParentStack(BloodGlucoseInputPage.class);
			taskStackBuilder.addNextIntent(intentMMMSub);
			PendingIntent SubActivity = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

			List<NotificationMessageDataHolder> messages = notificationData.bloodGlucoseMessage;

			for (NotificationMessageDataHolder message : messages) {
				// The view is built before the map check, so it is created even for messages that
				// are then skipped.
				RemoteViews notifView = new RemoteViews(context.getPackageName(), R.layout.notification);
				notifView.setViewVisibility(R.id.imageBloodGlucose, View.VISIBLE);

				if (!notificationMapManager.containsId(notificationId)) {
					String titleText = context.getString(R.string.not_glucose_title);
					String text = context.getString(R.string.not_glucose_text, message.getEventName(), Utils.formatDate("HH:mm", message.getTime()));

					notifView.setTextViewText(R.id.title, titleText);
					notifView.setTextViewText(R.id.text, text);

					Notification.Builder builder = new Notification.Builder(context);
					builder.setContentTitle("DiabetesTools");
					builder.setWhen(System.currentTimeMillis());
					builder.setSmallIcon(R.drawable.blood_glucose_small);
					Notification notification = builder.getNotification();

					// Auto-cancel removes the reminder once the user taps it.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.vibrate = vibrate;
					notification.defaults |= Notification.DEFAULT_SOUND;
					notification.contentIntent = SubActivity; // Run when click
					notification.contentView = notifView; // Set xml layout class Style

					notificationManager.notify(notificationId, notification);
				}
				// The increment sits outside the map check, so a skipped message still uses up its
				// id and later messages keep their slots; for example, the third message always
				// gets 302.
				notificationId++;
			}
		}
	}


	/**
	 * Builds the pinned summary from the pending-registration counts; it is not posted here, and
	 * callers post it under ONGOING_NOTIFICATION_ID.
	 */
	private static Notification getOngoingNotification(Context context, NotificationDataHolder notificationData) {
		// Load intent and click event
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(new ComponentName(context, HomePage.class));
		// Tapping the notification opens HomePage with ACTION_MAIN.
		PendingIntent activity = PendingIntent.getActivity(context, 0, intent, 0);

		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_ongoing);

		// Fills the per-category counters and stars on the view and returns the total across all
		// categories.
		int leftRegsCount = initCountersAndStars(contentView, notificationData);

		// With nothing pending, the total counter is hidden and the completion star is shown;
		// otherwise the reverse, and the total is shown as text.
		if (leftRegsCount == 0) {
			contentView.setViewVisibility(R.id.left_regs_count, View.GONE);
			contentView.setViewVisibility(R.id.not_complete_star, View.VISIBLE);
		} else {
			contentView.setViewVisibility(R.id.left_regs_count, View.VISIBLE);
			contentView.setViewVisibility(R.id.not_complete_star, View.GONE);

			contentView.setTextViewText(R.id.left_regs_count, Utils.formatInteger(leftRegsCount));
		}

		// The status-bar icon shows the same total as a numbered image.
		int iconId = getOnGoingIconByRegsCount(leftRegsCount);

		Notification.Builder builder = new Notification.Builder(context);
		builder.setContentTitle("DiabetesTools");
		builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(iconId);

		Notification notification = builder.getNotification();

		notification.contentView = contentView;
		// Plain assignment, not |=, so any flags the builder set are replaced. ONGOING_EVENT and
		// NO_CLEAR keep the notification pinned, and ONLY_ALERT_ONCE keeps the per-minute re-post
		// from sounding again.
		notification.flags = Notification.FLAG_SHOW_LIGHTS |
				Notification.FLAG_ONGOING_EVENT |
				Notification.FLAG_ONLY_ALERT_ONCE |
				Notification.FLAG_NO_CLEAR;
		notification.contentIntent = activity;

		// Prevent the led from blinking
		notification.ledOnMS = 0; //Set led blink
		notification.ledARGB = 0; //Set led argb
		notification.ledOffMS = 0; //Set led off ms

		return notification;
	}

	/**
	 * Goes through six categories in a fixed order, setting each one's star or counter and adding
	 * its count. Example: weight 2, glucose 1 and the others 0 give stars on four rows, counters
	 * on two, and a total of 3.
	 */
	private static int initCountersAndStars(RemoteViews notifView, NotificationDataHolder notificationData) {
		int leftRegsCount = 0;

		int number = notificationData.getNumberOfPendingWeightRegistrations();
		hideStarOrCounter(notifView, number, R.id.not_weight_star, R.id.not_weight_counter);
		leftRegsCount += number;

		number = notificationData.getNumberOfPendingFoodRegistrations();
		hideStarOrCounter(notifView, number, R.id.not_food_star, R.id.not_food_counter);
		leftRegsCount += number;

		number = notificationData.getNumberOfPendingBloodGlucoseRegistrations();
		hideStarOrCounter(notifView, number, R.id.not_glucose_star, R.id.not_glucose_counter);
		leftRegsCount += number;

		number = notificationData.getNumberOfPendingBloodPressureRegistrations();
		hideStarOrCounter(notifView, number, R.id.not_pressure_star, R.id.not_pressure_counter);
		leftRegsCount += number;

		number = notificationData.getNumberOfPendingMedicineRegistrations();
		hideStarOrCounter(notifView, number, R.id.not_medicine_star, R.id.not_medecine_counter);
		leftRegsCount += number;

		number = notificationData.getNumberOfPendingExerciseRegistrations();
		hideStarOrCounter(notifView, number, R.id.not_exercise_star, R.id.not_exercise_counter);
		leftRegsCount += number;

		return leftRegsCount;
	}

	/**
	 * Always writes the count text, then shows the counter or the star but never both.
	 */
	private static void hideStarOrCounter(RemoteViews notifView, int number, int starId, int counterId) {
		notifView.setTextViewText(counterId, Utils.formatInteger(number));
		// INVISIBLE rather than GONE keeps the hidden view's space, so the rows stay aligned
		// whichever one is shown.
		notifView.setViewVisibility(counterId, number == 0 ? View.INVISIBLE : View.VISIBLE);
		notifView.setViewVisibility(starId, number != 0 ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Maps the total to an icon: 0 gives the star, 1 to 9 give the matching numbered icon, and 10
	 * or more, such as 12, give the "9 plus" icon.
	 */
	private static int getOnGoingIconByRegsCount(int pendingRegsCount) {
		int iconId;
		switch (pendingRegsCount) {
			case 0:
				iconId = R.drawable.star_small;
				break;
			case 1:
				iconId = R.drawable.not1;
				break;
			case 2:
				iconId = R.drawable.not2;
				break;
			case 3:
				iconId = R.drawable.not3;
				break;
			case 4:
				iconId = R.drawable.not4;
				break;
			case 5:
				iconId = R.drawable.not5;
				break;
			case 6:
				iconId = R.drawable.not6;
				break;
			case 7:
				iconId = R.drawable.not7;
				break;
			case 8:
				iconId = R.drawable.not8;
				break;
			case 9:
				iconId = R.drawable.not9;
				break;
			// Negative values would also reach this branch.
			default:
				iconId = R.drawable.not9_plus;
		}
		return iconId;
	}


	/**
	 * Reads the data and, while holding a partial wake lock, posts the ongoing notification and
	 * then each reminder group the current role is authorized for.
	 */
	private static void updateAllNotifications(Context context, NotificationManager notificationManager) {
		PatientDBHelper patientDB = PatientDBHelper.getInstance(context, MMMApplication.getConfiguration());

		NotificationDataHolder notificationData;

		try {
			// The query runs before the wake lock is taken, so a failure returns without acquiring
			// it and without posting anything.
			notificationData = patientDB.selectNotificationData(new Date(), SECONDS_BETWEEN_UPDATE);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen may stay off.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);

		try {
			// Released in the finally block, so an exception while posting still frees the lock.
			wl.acquire();  //Keep the phone awake while updating

			// Update base notification (required step)
			Notification notification = getOngoingNotification(context, notificationData);
			// Always posted, whatever the role's permissions, before any feature-gated reminders.
			notificationManager.notify(ONGOING_NOTIFICATION_ID, notification);

			// Each reminder group is checked against the role on its own, so a role can receive
			// any mix of the three groups.
			if (FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.Mets, MMMApplication.getConfiguration().getCurrentRole(context)))
				notifyExercises(context, notificationData, notificationManager);

			if (FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.Medicine, MMMApplication.getConfiguration().getCurrentRole(context)))
				notifyMedicine(context, notificationData, notificationManager);

			if (FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.Reminders, MMMApplication.getConfiguration().getCurrentRole(context)))
				notifyBloodGlucose(context, notificationData, notificationManager);
		} finally {
			wl.release();
		}
	}
}

package com.elrora.mmm;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Pair;

import com.elrora.configuration.Configuration;
import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.ProductionConfiguration;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DataUtils;
import com.elrora.mmm.action.AutoSynchronizationIntentService;
import com.elrora.mmm.action.BluetoothDeviceService;
import com.elrora.mmm.action.MMMNotificationManager;

import java.util.Calendar;
import java.util.Date;

/**
 * Holds the configuration, today's date and the date the user is looking at.
 */
public class MMMApplication extends Application {

	public static final String DAY_SHIFT_ACTION = "com.elrora.mmm.MMMApplication.DAY_SHIFT_ACTION";

	private static Configuration configuration;

	private Calendar todayDate;

	private Calendar currentDate;

	public static final String AUTO_SYNCHRONIZATION_ACTION = "com.elrora.mmm.MMMApplication.AUTO_SYNCHRONIZATION_ACTION";

	private MMMNotificationManager notificationManager;

	/**
	 * Each alarm starts one automatic synchronization with the stored credentials. The wake lock
	 * keeps the phone awake until the service has run; the service releases it.
	 */
	private final BroadcastReceiver autoSynchronizationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Pair<String, String> credentials = configuration.readCredentials(context);
			Intent synchronization = new Intent(context, AutoSynchronizationIntentService.class);
			synchronization.putExtra(AutoSynchronizationIntentService.USERNAME_KEY, credentials.first);
			synchronization.putExtra(AutoSynchronizationIntentService.PASSWORD_KEY, credentials.second);
			AutoSynchronizationIntentService.acquireWakeLock(context);
			// From Android 8 an app in the background may start only a foreground service.
			ContextCompat.startForegroundService(context, synchronization);
		}
	};

	private final BroadcastReceiver dateChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkDayShift();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		configuration = new ProductionConfiguration(this);
		resetDates();

		IntentFilter filter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(dateChangedReceiver, filter);
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(autoSynchronizationReceiver, new IntentFilter(AUTO_SYNCHRONIZATION_ACTION), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(autoSynchronizationReceiver, new IntentFilter(AUTO_SYNCHRONIZATION_ACTION));
		}
	}

	/**
	 * Starts what runs while a user is logged in: the notification alarm, the meter service where
	 * the role may download from meters, and the automatic synchronization every
	 * SECONDS_BETWEEN_SYNC.
	 */
	public void startBackgroundWork() {
		notificationManager = MMMNotificationManager.startManager(this);
		if (FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.MeterDownload, configuration.getCurrentRole(this)))
			startService(new Intent(this, BluetoothDeviceService.class));
		long interval = AutoSynchronizationIntentService.SECONDS_BETWEEN_SYNC * 1000L;
		((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, autoSynchronizationIntent());
	}

	private PendingIntent autoSynchronizationIntent() {
		return PendingIntent.getBroadcast(this, 0, new Intent(AUTO_SYNCHRONIZATION_ACTION).setPackage(getPackageName()), 0);
	}

	public static Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * Today, at the start of the day. Callers clone it before changing it.
	 */
	public Calendar getTodayDate() {
		return todayDate;
	}

	/**
	 * The day being viewed, at the start of the day. Pages move it in place.
	 */
	public Calendar getCurrentDate() {
		return currentDate;
	}

	public void setCurrentDate(Date date) {
		currentDate.setTime(date);
		startOfDay(currentDate);
	}

	/**
	 * Moves today to the new day when the calendar day has changed since the last check, and
	 * tells the pages with DAY_SHIFT_ACTION. A user looking at today keeps looking at today. On
	 * the first day of a week, the summary of the week before is notified.
	 * @return true if the day changed
	 */
	public boolean checkDayShift() {
		Calendar now = startOfDay(Calendar.getInstance());
		if (now.equals(todayDate)) {
			return false;
		}
		if (currentDate.equals(todayDate)) {
			currentDate.setTime(now.getTime());
		}
		todayDate = now;
		if (now.get(Calendar.DAY_OF_WEEK) == now.getFirstDayOfWeek())
			MMMNotificationManager.newSummaryNotification(this);
		sendBroadcast(new Intent(DAY_SHIFT_ACTION).setPackage(getPackageName()));
		return true;
	}

	/**
	 * Called on logout: the next user starts on today.
	 */
	public void cleanupApplication() {
		resetDates();
		((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(autoSynchronizationIntent());
		if (notificationManager != null)
			notificationManager.cancelAlarm(this);
		MMMNotificationManager.removeAllNotification(this);
		stopService(new Intent(this, BluetoothDeviceService.class));
	}

	private void resetDates() {
		todayDate = startOfDay(Calendar.getInstance());
		currentDate = (Calendar) todayDate.clone();
	}

	private static Calendar startOfDay(Calendar calendar) {
		calendar.setTime(DataUtils.getStartDayTime(calendar.getTime()));
		return calendar;
	}
}

package com.elrora.mmm;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elrora.configuration.Configuration;
import com.elrora.configuration.ProductionConfiguration;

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
	 * tells the pages with DAY_SHIFT_ACTION. A user looking at today keeps looking at today.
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
		sendBroadcast(new Intent(DAY_SHIFT_ACTION).setPackage(getPackageName()));
		return true;
	}

	/**
	 * Called on logout: the next user starts on today.
	 */
	public void cleanupApplication() {
		resetDates();
	}

	private void resetDates() {
		todayDate = startOfDay(Calendar.getInstance());
		currentDate = (Calendar) todayDate.clone();
	}

	private static Calendar startOfDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}
}

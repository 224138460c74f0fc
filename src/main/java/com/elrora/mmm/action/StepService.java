package com.elrora.mmm.action;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.PedometerSensitivity;
import com.elrora.data.SettingType;
import com.elrora.data.dataholders.DailyStepsEnergyDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.listener.StepListener;

import java.util.Date;

/**
 * Counts today's steps with StepDetector while the pedometer setting is on and the role may use
 * it. Pages bind to it for the live count and goal; every new count is stored as today's
 * PedometerSteps, broadcast with STEP_COUNT_CHANGED_ACTION and shown in an ongoing notification.
 * Started with the int extra "StepServicePedometerStepCountKey", it takes that number as today's
 * count.
 */
public class StepService extends Service implements StepListener {

	/** The largest valid daily step count; no step is counted beyond it. */
	public static final int STEP_COUNT_MAXIMUM = 100000;

	private static final String STEP_COUNT_CHANGED_ACTION = "com.elrora.mmm.action.StepService.STEP_COUNT_CHANGED_ACTION";
	private static final String STEP_COUNT_KEY = "StepServicePedometerStepCountKey";

	public class StepServiceBinder extends Binder {
		public StepService getService() {
			return StepService.this;
		}
	}

	private final IBinder binder = new StepServiceBinder();
	private PatientDBHelper patientDB;
	private SensorManager sensorManager;
	private StepDetector stepDetector;
	private boolean counting = false;

	private int stepCount;
	private int stepGoal;
	/** The day being counted, at its start. */
	private Date day;
	/** Today's PedometerSteps row; empty until one is stored. */
	private String measureEventId;

	@Override
	public void onCreate() {
		super.onCreate();
		patientDB = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		stepDetector = new StepDetector(this);
		loadDay(new Date());

		if (FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.Pedometer, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext()))
				&& !DataUtils.doubleEquals(patientDB.selectSetting(SettingType.Ispedometeractivated), 0.0)) {
			startCountingSteps();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra(STEP_COUNT_KEY)) {
			setStepCount(intent.getIntExtra(STEP_COUNT_KEY, 0));
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		stopCountingSteps();
		super.onDestroy();
	}

	public int getStepCount() {
		checkDay();
		return stepCount;
	}

	/**
	 * Replaces today's count, e.g. with a number the user typed in.
	 */
	public void setStepCount(int stepCount) {
		checkDay();
		this.stepCount = stepCount;
		countChanged();
	}

	/**
	 * Today's step goal, shown in the notification.
	 */
	public void setStepGoal(int stepGoal) {
		this.stepGoal = stepGoal;
		updateNotification();
	}

	public void startCountingSteps() {
		if (counting) {
			return;
		}
		StepDetector.setSensitivity(PedometerSensitivity.getTypeByValue(patientDB.selectSetting(SettingType.Pedometersensitivity)));
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			sensorManager.registerListener(stepDetector, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
		counting = true;
		updateNotification();
	}

	public void stopCountingSteps() {
		if (!counting) {
			return;
		}
		sensorManager.unregisterListener(stepDetector);
		counting = false;
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MMMNotificationManager.STEP_COUNTER_NOTIFICATION_ID);
	}

	@Override
	public void onStep() {
		checkDay();
		if (stepCount < STEP_COUNT_MAXIMUM) {
			stepCount++;
			countChanged();
		}
	}

	private void loadDay(Date now) {
		day = DataUtils.getStartDayTime(now);
		DailyStepsEnergyDataHolder steps = patientDB.selectDailySumSteps(now);
		stepCount = steps.numberOfSteps;
		measureEventId = steps.measureEventID == null ? "" : steps.measureEventID;
		stepGoal = (int) patientDB.selectPedometerStepGoal(DataUtils.getWeekDay(now));
	}

	/**
	 * After midnight counting starts again from the new day's stored count.
	 */
	private void checkDay() {
		Date now = new Date();
		if (!DataUtils.getStartDayTime(now).equals(day)) {
			loadDay(now);
		}
	}

	private void countChanged() {
		storeSteps();
		Intent intent = new Intent(STEP_COUNT_CHANGED_ACTION);
		intent.setPackage(getPackageName());
		intent.putExtra(STEP_COUNT_KEY, stepCount);
		sendBroadcast(intent);
		updateNotification();
	}

	private void storeSteps() {
		if (measureEventId.length() == 0) {
			measureEventId = patientDB.insertVarData(MeasurementType.PedometerSteps,
					patientDB.getMeasurementTypeUnit(MeasurementType.PedometerSteps).getUnit(), new Date(), stepCount);
		} else {
			patientDB.updateVarData(measureEventId, MeasurementType.PedometerSteps,
					patientDB.getMeasurementTypeUnit(MeasurementType.PedometerSteps).getUnit(), stepCount);
		}
	}

	/**
	 * Shown only while counting. The bar is the count against today's goal; at the maximum the
	 * text says no more steps are counted.
	 */
	private void updateNotification() {
		if (!counting) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(new ComponentName(this, HomePage.class));
		PendingIntent activity = PendingIntent.getActivity(this, 0, intent, 0);

		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_step_counter);
		String text = stepCount >= STEP_COUNT_MAXIMUM ? getString(R.string.ped_max_reached)
				: String.format(getString(R.string.step), Utils.formatInteger(stepCount));
		contentView.setTextViewText(R.id.steps_count, text);
		contentView.setProgressBar(R.id.not_energy_bar, Math.max(stepGoal, 1), Math.min(stepCount, Math.max(stepGoal, 1)), false);

		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentTitle(getString(R.string.not_step_counter_text));
		builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(R.drawable.exercise_small);
		Notification notification = builder.getNotification();
		notification.contentView = contentView;
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR;
		notification.contentIntent = activity;

		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(MMMNotificationManager.STEP_COUNTER_NOTIFICATION_ID, notification);
	}
}

/*
 * Runs one background synchronization per received intent: when a network is connected, it starts
 * the server operation with the username and password carried as extras. In the two mini-system
 * configurations it also checks the user agreements and broadcasts an action if some are still
 * unapproved. Failures are logged, and three of them become broadcasts that other components can
 * listen for: new version code, wrong credentials (after a logging-out preference flag is set) and
 * pending agreements. A single static partial wake lock is shared: acquireWakeLock takes it before
 * the service runs, and onHandleIntent releases it in a finally block once each intent is done.
 */
package com.elrora.mmm.action;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;

import com.elrora.configuration.SystemConfigurations;
import com.elrora.data.InvalidCredentialsException;
import com.elrora.data.NewVersionCodeException;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.WebAccountNotInitializedException;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class AutoSynchronizationIntentService. Provides data synchronization.
 */
public class AutoSynchronizationIntentService extends IntentService {

	private static final Logger LOG = LoggerFactory.getLogger(AutoSynchronizationIntentService.class);
	
	/** Synchronization period in seconds. */
	public static final int SECONDS_BETWEEN_SYNC = 600;
	
	/** Username input extra. */
	public static final String USERNAME_KEY = "com.elrora.mmm.action.AutoSynchronizationIntentService.USERNAME_KEY";
	
	/** Password input extra. */
	public static final String PASSWORD_KEY = "com.elrora.mmm.action.AutoSynchronizationIntentService.PASSWORD_KEY";
	
	/** Wrong credentials action. */
	public static final String WRONG_CREDENTIALS_ACTION = "com.elrora.mmm.action.AutoSynchronizationIntentService.WRONG_CREDENTIALS_ACTION";
	
	/** New version code action. */
	public static final String NEW_VERSION_CODE_ACTION = "com.elrora.mmm.action.AutoSynchronizationIntentService.NEW_VERSION_CODE_ACTION";

	
	/** New user agreement to approve action. */
	public static final String NEW_USER_AGREEMENT_TO_APPROVE_ACTION = "com.elrora.mmm.action.AutoSynchronizationIntentService.NEW_USER_AGREEMENT_TO_APPROVE_ACTION";
	
	/** Wake lock tag. */
	private static final String WAKE_LOCK_TAG = "com.elrora.mmm.action.AutoSynchronizationIntentService.WAKE_LOCK_TAG"; 
	
	/** Notification channel and id of the service while it runs in the foreground. */
	private static final String CHANNEL_ID = "com.elrora.mmm.action.AutoSynchronizationIntentService.CHANNEL_ID";
	/**
	 * startForeground does not accept 0 as an id, and another notification posted with this same
	 * id would replace the foreground one.
	 */
	private static final int SYNCHRONIZATION_NOTIFICATION_ID = 40;

	/** The wake lock. */
	private static PowerManager.WakeLock wakeLock;
	
	/**
	 * Constructor.
	 */
	public AutoSynchronizationIntentService() {
		// The name is given to IntentService's worker thread, which handles queued intents one at
		// a time in arrival order.
		super(AutoSynchronizationIntentService.class.getName());
	}

	/**
	 * Started as a foreground service from Android 8 on, the service shows its notification at
	 * once; it goes when the service stops.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Channels and the channel-based builder exist only from API 26, where a service started
		// for the foreground must call startForeground soon after starting, so it is done here
		// before any intent is handled.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Creating a channel whose id already exists does not add a second one, so repeating
			// this on each onCreate still leaves one channel.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			startForeground(SYNCHRONIZATION_NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID)
					.setSmallIcon(R.drawable.icon).setContentTitle(getString(R.string.app_name)).build());
		}
	}

	/**
	 * Method to acquire wake lock.
	 *
	 * @param context the context
	 */
	public static void acquireWakeLock(Context context) {
		// The lock is reference counted, so each acquire here adds one hold, and the release in
		// onHandleIntent's finally removes one; one call here per intent sent keeps them balanced.
		getWakeLock(context).acquire();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		LOG.info("Synchronization service started.");
		try {
			// With no connected network the sync is skipped entirely, but the finally block still
			// releases the wake lock.
			if (isNetworkAvailable()) {
				LOG.info("Network is available. Performing synchronization.");
				final String un = intent.getStringExtra(USERNAME_KEY);
				final String pw = intent.getStringExtra(PASSWORD_KEY);
				final PatientDBHelper patientDb = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
				// The extras are passed on as they are; getStringExtra gives null for a missing
				// extra.
				patientDb.StartServerOperation(un, pw);
				
				// Only these two configurations check user agreements; every other configuration
				// stops after the server operation.
				if (MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.Minisystem) || MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.MinisystemClinic)){
					LOG.debug("Configuration is '{}'. Checking for new user agreement.", MMMApplication.getConfiguration().getSystemConfiguration());
					if (!patientDb.areAllConditionsApproved(un,pw)){
						LOG.warn("Not all user agreements are approved.");
						getApplicationContext().sendBroadcast(new Intent(NEW_USER_AGREEMENT_TO_APPROVE_ACTION));
					}
				}
			} else {
				LOG.warn("Network is unavailable. Skipping synchronization.");
			}
		} catch (WebAccountNotInitializedException wani){
			LOG.error("Auto-synchronization failed. Web account not initialized.", wani);
		} catch (IllegalStateException ise){
			LOG.error("Auto-synchronization failed. Illegal state.", ise);
		} catch (NewVersionCodeException nve){
			LOG.error("Auto-synchronization failed. New version code.", nve);
			getApplicationContext().sendBroadcast(new Intent(NEW_VERSION_CODE_ACTION));
		} catch (InvalidCredentialsException ice) {	
			LOG.error("Auto-synchronization failed. Invalid credentials.", ice);
				
			// Set logging out
			SharedPreferences.Editor editor = getSharedPreferences("TheMotherFuckingPreferences", Context.MODE_PRIVATE).edit();
			editor.putBoolean("Preferences_LOGGING_OUT_KEY", true);
			editor.apply();
					
			getApplicationContext().sendBroadcast(new Intent(WRONG_CREDENTIALS_ACTION));
		}catch (Exception ex) {
			LOG.error("Auto-synchronization failed.", ex);
		} finally {
			getWakeLock(this).release();
		}
	}

	/**
	 * Method to get wake lock.
	 *
	 * @param context the context
	 * @return the wake lock
	 */
	private synchronized static PowerManager.WakeLock getWakeLock(Context context) {
		// The lock is created once per process from the first context given; synchronized so that
		// acquireWakeLock and the service cannot create two separate locks.
		if (wakeLock == null) {
			LOG.debug("Aquireing wake lock.");
			wakeLock = ((PowerManager) context.getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
		}
		return wakeLock;
	}
	
	/**
	 * Checks if the network is available.
	 *
	 * @return <code>true</code>, if the network is available; <code>false</code> otherwise
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// unavailable.
		return ni != null && ni.isConnected();
	}
}

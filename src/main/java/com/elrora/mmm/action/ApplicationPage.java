package com.elrora.mmm.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemConfigurations;
import com.elrora.configuration.SystemFeature;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ApplicationPage extends Activity {

	/**
	 * This key is used internally by the class to verify if an activity that it starts shall log itself out from the application.
	 */
	private static final String LOGGING_OUT_EXTRA_DATA_KEY = "com.elrora.mmm.action.ApplicationPage.LOGGING_OUT_EXTRA_DATA_KEY";
	
	/**
	 * This key is used internally by the class to verify if the password shall be cleared on logout.
	 */
	private static final String LOGGING_OUT_CLEAR_PASSWORD_EXTRA_DATA_KEY = "com.elrora.mmm.action.ApplicationPage.LOGGING_OUT_CLEAR_PASSWORD_EXTRA_DATA_KEY";

	private static final Logger LOG = LoggerFactory.getLogger(ApplicationPage.class);
	
	private ProgressDialog bluetoothProgress;
	
	private boolean bluetoothReceiverRegisterd = false;
	
	private IntentFilter intentFilter;
	/**
	 * Registered in onResume only for roles authorized for MeterDownload, and unregistered in
	 * onPause.
	 */
	private final BroadcastReceiver bluetoothIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.elrora.mmm.action.ConnectService.BT_CONNECTED_ACTION")) {
					dismissBluetoothProgressDialogIfRunning();
					// A new connection always gets a fresh dialog instead of reusing one left from
					// an earlier connection.
					showBluetoothProgressDialog();
				} else if (action.equals("com.elrora.mmm.action.ConnectService.BT_INFO_ACTION")) {
					String msg = intent.getStringExtra("com.elrora.mmm.action.ConnectService.BT_INFO_MESSAGE");
					if (msg != null) {
						// An info message can arrive before BT_CONNECTED. Creating the dialog here
						// keeps setMessage from running on null.
						if (bluetoothProgress == null) {
							showBluetoothProgressDialog();
						}
						bluetoothProgress.setMessage(msg);
					}
				} else if (action.equals("com.elrora.mmm.action.ConnectService.BT_DOWNLOAD_DONE_ACTION")) {
					dismissBluetoothProgressDialogIfRunning();
					
					reloadData();
					
					Toast toast = Toast.makeText(ApplicationPage.this, getResources().getString(R.string.button_Done), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					
				}else if (action.equals("com.elrora.mmm.action.ConnectService.BT_COMMUNICATION_TIMEOUT_ACTION") || action.equals("com.elrora.mmm.action.ConnectService.BT_EXCEED_RETRY_TIMES_ACTION") || action.equals("com.elrora.mmm.action.ConnectService.BT_UNKNOWN_ERROR_ACTION")) {
					dismissBluetoothProgressDialogIfRunning();
					
					Toast toast = Toast.makeText(ApplicationPage.this, getResources().getString(R.string.bluetooth_failed), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					
				}
			}
		};
	};
	/**
	 * At most one dialog exists at a time. The field is null whenever no dialog is showing.
	 */
	private void showBluetoothProgressDialog() {
		if(bluetoothProgress == null) {
			bluetoothProgress = ProgressDialog.show(this,  getResources().getString(R.string.bluetooth_header), getResources().getString(R.string.bluetooth_receivedata), true, false);
		}
	}
	private void dismissBluetoothProgressDialogIfRunning() {
		if(bluetoothProgress != null) {
			bluetoothProgress.dismiss();
			bluetoothProgress = null;
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from delivering broadcasts
		// to these receivers. Older versions register without the flag.
		if (Build.VERSION.SDK_INT >= 33) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}

	private final BroadcastReceiver stepServiceIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals("com.elrora.mmm.action.StepService.STEP_COUNT_CHANGED_ACTION")) {
				// A missing count extra is read as 0.
				onStepCounterUpdated(intent.getIntExtra("StepServicePedometerStepCountKey", 0));
			}
		}
	};
	private final BroadcastReceiver dayShiftReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elrora.mmm.MMMApplication.DAY_SHIFT_ACTION".equals(action)) {
				updatePageIfNeeded();
			}
		}
	};

	private final BroadcastReceiver autoSynchronizationBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("com.elrora.mmm.action.AutoSynchronizationIntentService.WRONG_CREDENTIALS_ACTION".equals(action)) {
				
				LOG.warn("Wrong credentials broadcast received.");
				logout(true);
			} else if ("com.elrora.mmm.action.AutoSynchronizationIntentService.NEW_VERSION_CODE_ACTION".equals(action)) {
				
				LOG.warn("New version code broadcast received.");
				showNewVersionCodeMessage();
			} else if ("com.elrora.mmm.action.AutoSynchronizationIntentService.NEW_USER_AGREEMENT_TO_APPROVE_ACTION".equals(action)) {
				
				LOG.warn("New user agreement broadcast received.");
				
				// 'New user agreement to approve' message should not be displayed in app when specific configurations
				if ( !MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.Minisystem) &&
					 !MMMApplication.getConfiguration().getSystemConfiguration().equals(SystemConfigurations.MinisystemClinic) )						
				{
					logout(false);
				} else {
					LOG.error("New user agreement broadcast received although configuration is '{}'. Ignoring broadcast.", MMMApplication.getConfiguration().getSystemConfiguration());
				}
			}
		}
	};
	
	private boolean dayShiftReceiverRegisterd = false;
	private boolean stepServiceIntentReceiverRegisterd = false;
	protected boolean updated;
	private Calendar currentTodayDate = Calendar.getInstance();
	
	/**
	 * This method is invoked when a notification about incrementation of step count is delivered
	 * (it happens only if both receiveStepCounterUpdates() returns true and the current role is authorized to use the pedometer).
	 * By default this method does nothing.
	 * @param newStepCount the current step count
	 */
	protected void onStepCounterUpdated(int newStepCount) {
	}
	
	/**
	 * This method is invoked during onResume() method. If it returns true then this
	 * page receives notifications about incrementation of step count.
	 * @return false by default
	 */
	protected boolean receiveStepCounterUpdates() {
		return false;
	}
	
	private void showNewVersionCodeMessage() {
		
		Toast message = Toast.makeText(this.getApplicationContext(), R.string.newversion, Toast.LENGTH_SHORT);
		message.setGravity(Gravity.CENTER, 0, 0);
		message.show();
	}
	
	/**
	 * Several pages may receive the same broadcast. The handled flag makes only the first one
	 * start HomePage, while every caller still finishes itself.
	 */
	private void logout(boolean clearPassword) {
		
		LOG.warn("Logging out of application. Currently in {}.", getClass().getSimpleName());
		SharedPreferences settings = this.getSharedPreferences("TheMotherFuckingPreferences", Context.MODE_PRIVATE);
		if(!settings.getBoolean("Preferences_LOGOUT_HANDLED_KEY", false)) {
			LOG.trace("Logout flag is not set yet.");
			Intent logout = new Intent(getApplicationContext(), HomePage.class);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("Preferences_LOGOUT_HANDLED_KEY", true);			
			editor.putBoolean(LOGGING_OUT_CLEAR_PASSWORD_EXTRA_DATA_KEY, clearPassword);
			editor.apply();
			
			// Remove all previous activities
			logout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			logout.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// CLEAR_TASK together with NEW_TASK empties the current task, so HomePage becomes its
			// only activity.
			logout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			
			// Launch home page through NEW_TASK
			logout.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			
			// HomePage reads the first extra to learn that a logout is in progress; whether to
			// clear the password it reads from the preferences set above.
			logout.putExtra(LOGGING_OUT_EXTRA_DATA_KEY, true);
			logout.putExtra(LOGGING_OUT_CLEAR_PASSWORD_EXTRA_DATA_KEY,  clearPassword);
			
			startActivity(logout);
		} else {
			LOG.trace("Logout flag is already set.");
		}
		
		LOG.info("Finishing {}.", getClass().getSimpleName());
		finish();
	}

	
	/**
	 * This method is for determining if this activity shall log itself out from the application.
	 * It accesses the extra data of the intent to check for {@link ApplicationPage#LOGGING_OUT_EXTRA_DATA_KEY}
	 * and the logging out flag in the shared preferences.
	 * @return true if an intent that started this activity had a value for the {@link ApplicationPage#LOGGING_OUT_EXTRA_DATA_KEY} other than false
	 * or the logging out flag is set in the shared preferences; false otherwise.
	 */
	protected final boolean isLoggingOut() {

		Bundle bundle = getIntent().getExtras();

		SharedPreferences settings = this.getSharedPreferences("TheMotherFuckingPreferences", MODE_PRIVATE);
		
		// Reads a different preference key from the one logout() sets. A missing extras bundle
		// counts as not logging out.
		boolean result = (bundle != null && bundle.getBoolean(LOGGING_OUT_EXTRA_DATA_KEY, false)) || settings.getBoolean("Preferences_LOGGING_OUT_KEY", false);
		return result;
	}
	
	/**
	 * This method is for determining if the password shall be cleared on logout.
	 * @return true if the shared preferences have a value for the {@link ApplicationPage#LOGGING_OUT_CLEAR_PASSWORD_EXTRA_DATA_KEY} other than false; false otherwise.
	 */
	protected final boolean clearPasswordOnLogout() {
		SharedPreferences settings = this.getSharedPreferences("TheMotherFuckingPreferences", Context.MODE_PRIVATE);
		return settings.getBoolean(LOGGING_OUT_CLEAR_PASSWORD_EXTRA_DATA_KEY, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (isLoggingOut()) {
			
			LOG.warn("Executing onCreate for {}. Logging out.", getClass().getSimpleName());
		} else {
			
			LOG.trace("Executing onCreate for {}.", getClass().getSimpleName());
		}
			
		// A page started during logout skips loading views and data. onStart then logs it out.
		// loadViews must run before loadData, because loadData writes into the views.
		if (!isLoggingOut()) {
		
			// Now we can load all views and data, as we are not logging out.
			loadViews();
			loadData();
		}
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();

		if (isLoggingOut()) {
			
			LOG.warn("Executing onResume for {} and logging out.", getClass().getSimpleName());
		} else {

			LOG.trace("Executing onResume for {}.", getClass().getSimpleName());

			Calendar appTodayDate = ((MMMApplication) getApplicationContext()).getTodayDate();
			// Reload when a deferred update is pending, when the application reports a day shift,
			// or when the calendar day differs from the one captured when this page was created.
			if(updated || ((MMMApplication) getApplicationContext()).checkDayShift() ||
					currentTodayDate.get(Calendar.YEAR) != appTodayDate.get(Calendar.YEAR) ||
					currentTodayDate.get(Calendar.DAY_OF_YEAR) != appTodayDate.get(Calendar.DAY_OF_YEAR)) {
				
				LOG.debug("Reloading data due to day shift.");
				
				updated = false;
				reloadData();
			}

			// If the current role is authorized to download from Bluetooth meters, then we'll register a broadcast
			// receiver for them.
			if(FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.MeterDownload, MMMApplication.getConfiguration().getCurrentRole(this.getApplicationContext()))) {
				
				LOG.debug("Registering Bluetooth device receiver.");
				
				intentFilter = new IntentFilter();
				intentFilter.addAction("com.elrora.mmm.action.ConnectService.BT_COMMUNICATION_TIMEOUT_ACTION");
				intentFilter.addAction("com.elrora.mmm.action.ConnectService.BT_EXCEED_RETRY_TIMES_ACTION");
				intentFilter.addAction("com.elrora.mmm.action.ConnectService.BT_UNKNOWN_ERROR_ACTION");
				intentFilter.addAction("com.elrora.mmm.action.ConnectService.BT_DOWNLOAD_DONE_ACTION");
				intentFilter.addAction("com.elrora.mmm.action.ConnectService.BT_CONNECTED_ACTION");
				intentFilter.addAction("com.elrora.mmm.action.ConnectService.BT_INFO_ACTION");
				registerAppReceiver(bluetoothIntentReceiver, intentFilter);
				bluetoothReceiverRegisterd = true;
			}

			// Both conditions are needed: the page must opt in, and the role must be authorized
			// for Pedometer.
			if(receiveStepCounterUpdates() && FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.Pedometer,
					MMMApplication.getConfiguration().getCurrentRole(this.getApplicationContext()))) {
				LOG.debug("Registering step service receiver.");
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("com.elrora.mmm.action.StepService.STEP_COUNT_CHANGED_ACTION");
				registerAppReceiver(stepServiceIntentReceiver, intentFilter);
				stepServiceIntentReceiverRegisterd = true;
			}

			LOG.debug("Registering day shift receiver.");

			registerAppReceiver(dayShiftReceiver, new IntentFilter("com.elrora.mmm.MMMApplication.DAY_SHIFT_ACTION"));
			dayShiftReceiverRegisterd = true;
		}
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
		if (isLoggingOut()) {
			
			LOG.warn("Executing onPause for {} and logging out.", getClass().getSimpleName());
		} else {
			
			LOG.trace("Executing onPause for {}.", getClass().getSimpleName());
			
			// Each flag records its own registration, because unregisterReceiver throws for a
			// receiver that is not registered.
			if (bluetoothReceiverRegisterd) {
				
				LOG.debug("Unregistering Bluetooth device receiver.");
				
				unregisterReceiver(bluetoothIntentReceiver);
				bluetoothReceiverRegisterd = false;
			}

			if (stepServiceIntentReceiverRegisterd) {
				
				LOG.debug("Unregistering step service receiver.");
				
				unregisterReceiver(stepServiceIntentReceiver);
				stepServiceIntentReceiverRegisterd = false;
			}

			if (dayShiftReceiverRegisterd) {
				
				LOG.debug("Unregistering day shift receiver.");
				
				unregisterReceiver(dayShiftReceiver);
				dayShiftReceiverRegisterd = false;
			}
		}
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		
		if (isLoggingOut()) {
			
			LOG.warn("Executing onStop for {} and logging out.", getClass().getSimpleName());
		} else {
			
			LOG.trace("Executing onStop for {}.", getClass().getSimpleName());
			
			dismissBluetoothProgressDialogIfRunning();
			
			// Pairs with the registration in onStart, which happens only when not logging out.
			unregisterReceiver(autoSynchronizationBroadcastReceiver);
		}
	}

	/**
	 * Without window focus the reload waits for the next onResume, which checks the updated flag.
	 */
	private void updatePageIfNeeded() {
		if(hasWindowFocus()) {
			reloadData();
		} else {
			updated = true;
		}
	}

	protected final boolean isFromNotification() {
		// A missing extra reads as false.
		return getIntent().getExtras() != null && getIntent().getExtras().getBoolean(ActionParameter.FROM_NOTIFICATION);
	}
	
	protected final void initCurrentDateFromIntent() {
		Bundle extras = getIntent().getExtras();
		// Requires the starting intent to carry extras. A missing date reads as 0, which is the
		// epoch.
		long notificationDate = extras.getLong(ActionParameter.NOTIFICATION_DATE);
		((MMMApplication)getApplicationContext()).setCurrentDate(new Date(notificationDate));
	}	
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		
		if (isLoggingOut()) {
			
			LOG.warn("Executing onDestroy for {} and logging out.", getClass().getSimpleName());
		} else {

			LOG.trace("Executing onDestroy for {}.", getClass().getSimpleName());
		}
	}
	
	@Override
	public void onLowMemory() {

		super.onLowMemory();

		LOG.warn("Low memory when in {}.", getClass().getSimpleName());
	}
	
	@Override
	protected void onRestart() {
		
		super.onRestart();
		
		if (isLoggingOut()) {
			
			LOG.warn("Executing onRestart for {} and logging out.", getClass().getSimpleName());
		} else {
			
			LOG.trace("Executing onRestart for {}.", getClass().getSimpleName());
		}
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();

		if (isLoggingOut()) {
			
			LOG.warn("Executing onStart for {} and logging out.", getClass().getSimpleName());
			
			// Log out unless this activity is already finishing.
			if (!isFinishing()) {

				logout(this.clearPasswordOnLogout());
			}
		} else {

			LOG.trace("Executing onStart for {}.", getClass().getSimpleName());

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.elrora.mmm.action.AutoSynchronizationIntentService.WRONG_CREDENTIALS_ACTION");
			intentFilter.addAction("com.elrora.mmm.action.AutoSynchronizationIntentService.NEW_VERSION_CODE_ACTION");
			intentFilter.addAction("com.elrora.mmm.action.AutoSynchronizationIntentService.NEW_USER_AGREEMENT_TO_APPROVE_ACTION");
			registerAppReceiver(autoSynchronizationBroadcastReceiver, intentFilter);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		LOG.trace("Activity result received in {}. Request code is '{}'. Result code is '{}'.", getClass().getSimpleName(), requestCode, resultCode);
	}

	/**
	 * Loads all views for the activity.
	 */
	protected abstract void loadViews();
	
	/**
	 * Load data into the views.
	 */
	protected abstract void loadData();
	
	/**
	 * Reloads data that is loaded into the views. It is typically re-invoked when loadData
	 * has been invoked and a situation occurs which causes the data loaded into the views to change.
	 * For example, after a the day shift action has been invoked.
	 */
	protected abstract void reloadData();
}

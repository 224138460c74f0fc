/*
 * Shows when the last synchronization ran and lets the user start one by hand. loadData converts
 * the stored UTC sync time to local time and shows it with a long date and short time.
 * onSyncClicked reads the stored credentials and runs SyncronizationPageThread, which disables the
 * button and shows the progress bar while running. When the thread ends, its integer result
 * chooses a reload, a toast or a logout flag and broadcast.
 */
package com.elrora.mmm.action;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elrora.data.PatientDBHelper;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.SynchronizationThread;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncronizationPage extends ApplicationPage {

    private static final Logger LOG = LoggerFactory.getLogger(SyncronizationPage.class);

	private TextView lastPerformed;
	private ProgressBar progressBar;
	private Button synchronizeButton;

	@Override
	protected void loadViews() {
		setContentView(R.layout.syncronization_page);
		
		lastPerformed = (TextView) findViewById(R.id.sp_last_performed_text);
		progressBar = (ProgressBar) findViewById(R.id.sp_progressBar);
		synchronizeButton = (Button) findViewById(R.id.sp_synchronize_button);
	}

	@Override
	protected void loadData() {
		Calendar syncTimeLocal = Calendar.getInstance();
		Date syncTime = PatientDBHelper.getInstance(getApplicationContext(),MMMApplication.getConfiguration()).getLastSyncTimeUtc();
		// The default time zone's offset at the current moment, daylight saving included, e.g. +2
		// hours is 7,200,000 ms added to the stored UTC time.
		int delta = TimeZone.getDefault().getOffset(Calendar.getInstance().getTimeInMillis());
		
		syncTimeLocal.setTimeInMillis(syncTime.getTime() + delta);

		lastPerformed.setText(getString(R.string.sp_last_performed, DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(syncTimeLocal.getTime())));
	}

	public void onSyncClicked(View view) {
        LOG.debug("Starting manual synchronization.");

        final Pair<String, String> credentials = MMMApplication.getConfiguration().readCredentials(this);

        // Declared as an inner class so its callbacks can reach this page's button and progress
        // bar.
        final SyncronizationPageThread thread = new SyncronizationPageThread(PatientDBHelper.getInstance(getApplicationContext(),MMMApplication.getConfiguration()), getApplicationContext());

        //noinspection unchecked
        thread.execute(thread.new InputData(credentials.first, credentials.second));

        LOG.info("Manual synchronization started.");
	}

	@Override
	protected void reloadData() {
		loadData();
	}
	
    private class SyncronizationPageThread extends SynchronizationThread {

        public SyncronizationPageThread(PatientDBHelper patientDB, Context applicationContext) {
            super(patientDB, applicationContext);
        }

        @Override
        protected void onPreExecute() {
            // Disabling the button stops a second sync from being started while this one runs.
            synchronizeButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer value) {
            super.onPostExecute(value);

            // Integer.MIN_VALUE marks "no message"; only the result cases that set a resource show
            // a toast.
            int msgResource = Integer.MIN_VALUE;
            switch (value) {
                case 1: // new version
                    msgResource = R.string.newversion;
                    reloadData();
                    break;
                case 2: // connection errors
                case 3:
                    msgResource = R.string.login_connection_failed_text;
                    break;
                case 4: // wrong credentials
                    // Wrong credentials set a logging-out flag in shared preferences and send a
                    // broadcast instead of showing a toast; apply writes the flag asynchronously.
                    final SharedPreferences settings = getSharedPreferences("TheMotherFuckingPreferences", 0);
                    final SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("Preferences_LOGGING_OUT_KEY", true);
                    editor.apply();
                    getApplicationContext().sendBroadcast(new Intent("com.elrora.mmm.action.AutoSynchronizationIntentService.WRONG_CREDENTIALS_ACTION"));
                    break;
                default:
                    // Any other result reloads the last-sync text without a message.
                    reloadData();
                    break;
            }

            // Toast and control reset are skipped when the activity is finishing; otherwise the
            // button and progress bar are restored for every result.
            if (!isFinishing()) {

                if (msgResource != Integer.MIN_VALUE) {
                    Toast toast = Toast.makeText(getApplicationContext(), msgResource, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }

                synchronizeButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}

/*
 * Drives the login flow. onCreate fills the fields with the stored credentials, builds the sign-up
 * link and starts DatabaseSetupTask, whose result becomes patientDB. onLoginClick checks the
 * input, refuses a different user on a phone that has synchronized, stores the credentials and
 * runs LoginThread. On a successful synchronization onLoggedIn clears the logout flags and opens
 * the terms of use, the wizard or the home page; any other result only shows a toast. Both tasks
 * share the progress bar, the action text and the disabled login button.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elrora.configuration.Configuration;
import com.elrora.configuration.SystemConfigurations;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.ProgressUpdater;
import com.elrora.data.Synchronization;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.SynchronizationThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The first page. Sets up the database, then logs the user in with a synchronization and opens
 * the terms of use, the set-up wizard or the home page.
 */
public class LoginPage extends Activity {

	private static final Logger LOG = LoggerFactory.getLogger(LoginPage.class);

	/** Set while the patient is new; HomePage clears it when it shows the info slides. */
	public static final String FIRST_LOGIN_KEY = "com.elrora.mmm.action.LoginPage.FIRST_LOGIN_KEY";

	private EditText usernameText;
	private EditText passwordText;
	private Button loginButton;
	private ProgressBar progressBar;
	private TextView actionName;

	private PatientDBHelper patientDB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Configuration configuration = MMMApplication.getConfiguration();

		// The MinisystemClinic configuration has its own layout; both layouts must define every
		// view id read below.
		setContentView(configuration.getSystemConfiguration().equals(SystemConfigurations.MinisystemClinic) ? R.layout.login_mc : R.layout.login);
		usernameText = (EditText) findViewById(R.id.lp_username_textedit);
		passwordText = (EditText) findViewById(R.id.lp_password_textedit);
		loginButton = (Button) findViewById(R.id.login_button);
		progressBar = (ProgressBar) findViewById(R.id.login_progress_bar);
		actionName = (TextView) findViewById(R.id.lp_action_name);

		Pair<String, String> credentials = configuration.readCredentials(this);
		usernameText.setText(credentials.first);
		passwordText.setText(credentials.second);

		TextView createUser = (TextView) findViewById(R.id.create_user_text);
		// Html.fromHtml turns the anchor into a link span, but the link only opens on tap because
		// of the movement method set next.
		createUser.setText(Html.fromHtml(getString(R.string.create_user) + " <a href=\"" + configuration.getCreateUserUrl() + "\">"
				+ getString(R.string.create_user_link_text) + "</a>"));
		createUser.setMovementMethod(LinkMovementMethod.getInstance());

		// patientDB stays null until this task's onPostExecute; showProgress in its onPreExecute
		// disables the login button until then, which keeps onLoginClick from using a null
		// patientDB.
		new DatabaseSetupTask().execute();
	}

	public void onLoginClick(View view) {
		String username = usernameText.getText().toString();
		String password = passwordText.getText().toString();

		// An empty field gets the same message as a server rejection, and no synchronization is
		// started.
		if (username.length() == 0 || password.length() == 0) {
			showMessage(R.string.login_failed_text);
			return;
		}

		// The database holds one patient, so a phone that has synchronized belongs to its user.
		String storedUsername = MMMApplication.getConfiguration().readCredentials(this).first;
		String installationNumber = Synchronization.fetchLocalInstallationNumberInMobile(patientDB.getReadableDatabase());
		// Example: user A is stored, user B is typed and the installation number is "17", so the
		// login is refused; with a null, "" or "0" number, user B may go on.
		if (storedUsername.length() > 0 && !storedUsername.equals(username)
				&& installationNumber != null && !installationNumber.equals("") && !installationNumber.equals("0")) {
			showMessage(R.string.login_change_text);
			return;
		}

		// Stored before the synchronization, which reads them to update the role.
		MMMApplication.getConfiguration().writeCredentials(this, username, password);

		LoginThread thread = new LoginThread(patientDB, getApplicationContext(), username, password);
		// InputData is an inner, non-static class of SynchronizationThread, so it has to be
		// created through an instance, hence thread.new.
		thread.execute(thread.new InputData(username, password));
	}

	private void onLoggedIn(boolean conditionsApproved) {
		// Both logout flags are reset on every successful login, before the terms of use are
		// checked.
		SharedPreferences settings = getSharedPreferences("TheMotherFuckingPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("Preferences_LOGGING_OUT_KEY", false);
		editor.putBoolean("Preferences_LOGOUT_HANDLED_KEY", false);
		editor.apply();

		if (!conditionsApproved) {
			LOG.info("Latest user agreement is not approved.");
			// This path returns before startBackgroundWork, so background work is not started
			// here.
			startActivityForResult(new Intent(this, TermsOfUsePage.class), 0);
			return;
		}

		((MMMApplication) getApplication()).startBackgroundWork();
		// FIRST_LOGIN_KEY is set by DatabaseSetupTask when it inserts the default patient, so a
		// new patient goes to the wizard and everyone else to HomePage.
		Intent intent = new Intent(this, settings.getBoolean(FIRST_LOGIN_KEY, false) ? InitializationWizardPage.class : HomePage.class);
		// A login page left below, by the terms of use page, goes too.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	private void showProgress(int actionResource) {
		loginButton.setEnabled(false);
		actionName.setText(actionResource);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		loginButton.setEnabled(true);
		actionName.setText("");
		progressBar.setVisibility(View.GONE);
	}

	private void showMessage(int messageResource) {
		Toast toast = Toast.makeText(getApplicationContext(), messageResource, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Opens, and on first start creates, the database with its progress shown, and puts in the
	 * default patient when there is none.
	 */
	private class DatabaseSetupTask extends AsyncTask<Void, Integer, PatientDBHelper> implements ProgressUpdater {

		@Override
		protected void onPreExecute() {
			showProgress(R.string.login_db_upgrade);
		}

		@Override
		protected PatientDBHelper doInBackground(Void... params) {
			// Passing the task as ProgressUpdater routes the helper's onProgress calls through
			// publishProgress to onProgressUpdate on the UI thread.
			PatientDBHelper db = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration(), this);
			// A false result means no current patient exists yet, as on the first start.
			if (!db.loadCurrentPatientId()) {
				LOG.info("First start. Inserting default patient.");
				db.insertDefaultPatient();
				SharedPreferences.Editor editor = getSharedPreferences("TheMotherFuckingPreferences", Context.MODE_PRIVATE).edit();
				editor.putBoolean(FIRST_LOGIN_KEY, true);
				editor.apply();
			}
			return db;
		}

		@Override
		public void onProgress(int done, int total) {
			publishProgress(done, total);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The total is set as the maximum before the progress, so onProgress(3, 12) shows 3 of
			// 12.
			progressBar.setMax(values[1]);
			progressBar.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(PatientDBHelper db) {
			patientDB = db;
			hideProgress();
		}
	}

	private class LoginThread extends SynchronizationThread {

		private final String username;
		private final String password;
		/**
		 * Defaults to true; only the SYNCHRONIZED and NEW_VERSION results overwrite it, and only
		 * those two read it.
		 */
		private boolean conditionsApproved = true;

		public LoginThread(PatientDBHelper patientDB, Context appContext, String username, String password) {
			super(patientDB, appContext);
			this.username = username;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			showProgress(R.string.login_sync);
			// The synchronization reports no progress, so the bar spins; onPostExecute turns this
			// off again.
			progressBar.setIndeterminate(true);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(InputData... params) {
			// The conditions check runs here, on the background thread, because it reads the
			// database after the synchronization.
			Integer result = super.doInBackground(params);
			if (result == SYNCHRONIZED || result == NEW_VERSION) {
				conditionsApproved = patientDB.areAllConditionsApproved(username, password);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progressBar.setIndeterminate(false);
			hideProgress();

			// NEW_VERSION shows its notice and still logs in; NO_NETWORK and CONNECTION_FAILED
			// share one message, and no other value has a branch.
			switch (result) {
				case NEW_VERSION:
					showMessage(R.string.newversion);
					onLoggedIn(conditionsApproved);
					break;
				case SYNCHRONIZED:
					onLoggedIn(conditionsApproved);
					break;
				case NO_NETWORK:
				case CONNECTION_FAILED:
					showMessage(R.string.login_connection_failed_text);
					break;
				case WRONG_CREDENTIALS:
					showMessage(R.string.login_failed_text);
					break;
				case WEB_ACCOUNT_NOT_INITIALIZED:
					showMessage(R.string.web_account_not_initialized_message_text);
					break;
			}
		}
	}
}

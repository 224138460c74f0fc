package com.elrora.mmm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.elrora.data.InvalidCredentialsException;
import com.elrora.data.NewVersionCodeException;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.WebAccountNotInitializedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one synchronization with the server in the background and reports how it went as one of
 * the result codes below.
 */
public class SynchronizationThread extends AsyncTask<SynchronizationThread.InputData, Void, Integer> {

	private static final Logger LOG = LoggerFactory.getLogger(SynchronizationThread.class);

	public static final int SYNCHRONIZED = 0;

	/** The data was synchronized, and the server has a newer version of the application. */
	public static final int NEW_VERSION = 1;

	public static final int NO_NETWORK = 2;

	public static final int CONNECTION_FAILED = 3;

	/** Wrong user name or password; on a first login also when no installation number was given. */
	public static final int WRONG_CREDENTIALS = 4;

	public static final int WEB_ACCOUNT_NOT_INITIALIZED = 5;

	protected final PatientDBHelper patientDB;

	protected final Context appContext;

	public class InputData {
		final String username;
		final String password;

		public InputData(String username, String password) {
			this.username = username;
			this.password = password;
		}
	}

	public SynchronizationThread(PatientDBHelper patientDB, Context appContext) {
		this.patientDB = patientDB;
		this.appContext = appContext;
	}

	@Override
	protected Integer doInBackground(InputData... params) {
		NetworkInfo network = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			LOG.warn("Network is unavailable. Skipping synchronization.");
			return NO_NETWORK;
		}
		try {
			// A false result on a first login means the server gave no installation number, which
			// it does for unknown credentials.
			return patientDB.StartServerOperation(params[0].username, params[0].password) ? SYNCHRONIZED : WRONG_CREDENTIALS;
		} catch (NewVersionCodeException e) {
			LOG.warn("Synchronization done. New version code.", e);
			return NEW_VERSION;
		} catch (InvalidCredentialsException e) {
			LOG.error("Synchronization failed. Invalid credentials.", e);
			return WRONG_CREDENTIALS;
		} catch (WebAccountNotInitializedException e) {
			LOG.error("Synchronization failed. Web account not initialized.", e);
			return WEB_ACCOUNT_NOT_INITIALIZED;
		} catch (Exception e) {
			LOG.error("Synchronization failed.", e);
			return CONNECTION_FAILED;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		LOG.info("Synchronization finished with result {}.", result);
	}
}

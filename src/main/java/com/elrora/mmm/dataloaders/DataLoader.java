/*
 * Base for the background loaders. It keeps the patient database helper and a set of progress
 * views, showing the views before the task runs and hiding them when it finishes or is cancelled.
 */
package com.elrora.mmm.dataloaders;

import android.os.AsyncTask;
import android.view.View;

import com.elrora.data.PatientDBHelper;

import java.util.Date;

public abstract class DataLoader<S, T, U> extends AsyncTask<S, T, U> {

	protected final PatientDBHelper patientDB;
	private final View[] progressIndicators;

	public DataLoader(final PatientDBHelper patientDB, final View ... indicators) {
		progressIndicators = indicators;
		this.patientDB = patientDB;
	}

	/**
	 * A null array or null entries are skipped, so callers may pass indicators that do not exist.
	 */
	final public void hideProgressIndicator() {

		if(progressIndicators == null)
			return;

		for (final View v : progressIndicators) {

			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPostExecute(final U data) {
		hideProgressIndicator();
		super.onPostExecute(data);
	}

	@Override
	protected void onPreExecute() {
		if(progressIndicators != null) {
			for (final View v : progressIndicators) {

				if (v != null) {
					v.setVisibility(View.VISIBLE);
				}
			}
		}
		
		super.onPreExecute();
	}

	@Override
	protected void onCancelled() {
		hideProgressIndicator();
		super.onCancelled();
	}

	@Override
	protected void onCancelled(final U data) {
		hideProgressIndicator();
		super.onCancelled(data);
	}
	
	public abstract class LoaderInputData {
		
		public final Date currentDate;
		
		public LoaderInputData(final Date currentDate) {
			this.currentDate = currentDate;
		}
	}
	
	public enum EnergyHistoryAction {
		ChangeCurrentDay, MoveBackward, MoveForward
	}
}

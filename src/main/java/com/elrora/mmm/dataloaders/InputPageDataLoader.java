/*
 * Base for input page loaders that disables an optional add button while a load runs. The button
 * is switched off in onPreExecute and switched back on after a normal finish and after either kind
 * of cancellation. It also adds todayDate to the shared request data.
 */
package com.elrora.mmm.dataloaders;

import android.view.View;
import android.widget.Button;

import com.elrora.data.PatientDBHelper;

import java.util.Date;

public abstract class InputPageDataLoader<S, U> extends DataLoader<S, Void, U> {

	/**
	 * Adds the date that anchors day windows to the current date kept by the base request.
	 */
	public class LoaderInputData extends DataLoader<S, Void, U>.LoaderInputData {
		public final Date todayDate;

		public LoaderInputData(final Date currentDate, final Date todayDate) {
			super(currentDate);
			this.todayDate = todayDate;
		}
	}

	/**
	 * May be null, in which case the button handling is skipped.
	 */
	private final Button addButton;

	public InputPageDataLoader(final Button addButton, final PatientDBHelper patientDB, final View... progressIndicators) {
		super(patientDB, progressIndicators);
		this.addButton = addButton;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		if (addButton != null) {
			addButton.setEnabled(true);
		}
	}

	@Override
	protected void onCancelled(final U result) {
		super.onCancelled(result);

		if (addButton != null) {
			addButton.setEnabled(true);
		}
	}

	@Override
	protected void onPostExecute(final U result) {
		super.onPostExecute(result);

		if (addButton != null) {
			addButton.setEnabled(true);
		}

	}

	/**
	 * The button is disabled before the base pre-execute step, so it is already off when loading
	 * begins.
	 */
	@Override
	protected void onPreExecute() {

		if (addButton != null) {
			addButton.setEnabled(false);
		}

		super.onPreExecute();
	}
}

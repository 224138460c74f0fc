/*
 * Loads the blood pressure page's data in the background: the selected day's pressure groups and
 * notification counts, then history through the measurement data manager. Back on the UI thread it
 * hands everything to the page.
 */
package com.elrora.mmm.dataloaders;

import android.content.res.Resources;
import android.widget.Button;
import android.widget.ProgressBar;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.NotificationDataHolder;
import com.elrora.mmm.action.BloodPressureInputPage;
import com.elrora.mmm.business.PressureItem;
import com.elrora.mmm.manager.MeasurementDataManager;
import com.elrora.mmm.manager.MeasurementManager;

import java.util.Date;
import java.util.List;

public class BloodPressureInputPageDataLoader extends MeasurementPageDataLoader<BloodPressureInputPageDataLoader.LoaderInputData, BloodPressureInputPageDataLoader.LoaderOutputData, PressureItem> {

	private final BloodPressureInputPage page;
		
	public BloodPressureInputPageDataLoader(
			final BloodPressureInputPage page,
			final Button addButton,
			final PatientDBHelper patientDB,
			final ProgressBar... indicators) {		
	
		super(addButton, patientDB, indicators);
		this.page = page;

	}

	/**
	 * Only narrows the generic input type to this loader; every argument is passed on to the base
	 * type.
	 */
	public final class LoaderInputData extends MeasurementPageDataLoader<BloodPressureInputPageDataLoader.LoaderInputData, BloodPressureInputPageDataLoader.LoaderOutputData, PressureItem>.LoaderInputData {
		
		public LoaderInputData(final Date currentDate, final Date todayDate, final Resources resources, final MeasurementDataManager measurementDataManager) {
			super(currentDate, todayDate, resources, measurementDataManager);
		}
	}
	
	public final class LoaderOutputData extends MeasurementPageDataLoader<BloodPressureInputPageDataLoader.LoaderInputData, BloodPressureInputPageDataLoader.LoaderOutputData, PressureItem>.LoaderOutputData<PressureItem> {
		
		public LoaderOutputData(final List<PressureItem> items, final NotificationDataHolder nData) {
			super(items, nData);
		}
	}
	
	@Override
	protected LoaderOutputData doInBackground(final LoaderInputData... dataHolders) {
		
		final Date currentDate = dataHolders[0].currentDate;
		final MeasurementDataManager measurementDataManager = dataHolders[0].measurementDataManager;

		final List<PressureItem> pressureItems = MeasurementManager.getBloodPressureItems(patientDB, dataHolders[0].resources ,currentDate);
		
		// Cancellation is checked between the database steps, so a cancelled task stops early and
		// returns null.
		if(isCancelled())
			return null;
		
		final NotificationDataHolder nData = patientDB.getNotificationData(currentDate);
		
		if(isCancelled())
			return null;
		
		// Receives this loader along with the selected and today dates; no cancellation check
		// follows this step.
		measurementDataManager.loadHistoryData(patientDB, currentDate, dataHolders[0].todayDate, this);
		
		return new LoaderOutputData(pressureItems, nData);
	}

	@Override
	protected void onPostExecute(final LoaderOutputData data) {
		
		super.onPostExecute(data);
	
		if(data != null) {
			
			// The page is updated in a fixed order: items first, then history, then counters, and
			// only for a non-null result.
			page.updateBloodPressureMeasurementData(data.items);
		
			page.loadHistoryData();
			
			page.updateRegsInfo(data.nData);
		}
	}
	
}

package com.elrora.mmm.dataloaders;

import android.content.res.Resources;
import android.widget.Button;
import android.widget.ProgressBar;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.NotificationDataHolder;
import com.elrora.mmm.action.MeasurementInputPage;
import com.elrora.mmm.business.MeasurementItem;
import com.elrora.mmm.business.Module;
import com.elrora.mmm.manager.MeasurementDataManager;
import com.elrora.mmm.manager.MeasurementManager;

import java.util.Date;
import java.util.List;

/**
 * The Class SimpleMeasurementPageDataLoader.
 * This loader will load "normal" measurement pages (glucose, blood pressure, weight, food, activity etc ..).
 * Measurement pages with special things in it's inputs (vertical measurement choose one input ..) is fetch
 * with a extended version of this loader.
 *
 */
public class SimpleMeasurementPageDataLoader extends MeasurementPageDataLoader<SimpleMeasurementPageDataLoader.LoaderInputData, SimpleMeasurementPageDataLoader.LoaderOutputData, MeasurementItem> {

	private final MeasurementInputPage page;

	public SimpleMeasurementPageDataLoader(MeasurementInputPage page, Button addButton, PatientDBHelper patientDB, ProgressBar... progressBars) {
		super(addButton, patientDB, progressBars);
		this.page = page;
	}

	@Override
	protected LoaderOutputData doInBackground(LoaderInputData... params) {
		LoaderOutputData data = null;
		Date currentDate = params[0].currentDate;
		MeasurementDataManager measurementDataManager = params[0].measurementDataManager;
		List<MeasurementItem> items = MeasurementManager.getMeasurementDataByDate(patientDB, params[0].resources, params[0].module, currentDate);
		if (isCancelled()) {
			return data;
		}
		NotificationDataHolder nData = patientDB.getNotificationData(currentDate);
		if (isCancelled()) {
			return data;
		}
		// This fills measurementDataManager with history data rather than returning it.
		// onPostExecute relies on that when it calls page.loadHistoryData().
		measurementDataManager.loadHistoryData(patientDB, currentDate, params[0].todayDate, this);
		if (isCancelled()) {
			return data;
		}
		data = new LoaderOutputData(items, nData);
		return data;
	}

	@Override
	protected void onPostExecute(LoaderOutputData result) {
		// The base handling runs even for a null result. The page is updated only when loading
		// finished without cancellation.
		super.onPostExecute(result);
		if (result != null) {
			// Measurement items go to the page before history is loaded and before the
			// notification info is updated.
			page.updateMeasurementData(result.items);
			page.loadHistoryData();
			page.updateRegsInfo(result.nData);
		}
	}

	public final class LoaderInputData extends MeasurementPageDataLoader<LoaderInputData, LoaderOutputData, MeasurementItem>.LoaderInputData {
		/**
		 * Module selects which measurements are fetched, so one loader class serves every simple
		 * measurement page.
		 */
		public final Module module;

		/**
		 * @param currentDate            the current date
		 * @param todayDate              the today date
		 * @param module                 the module
		 * @param resources              the resources
		 * @param measurementDataManager the measurement data manager
		 */
		public LoaderInputData(Date currentDate, Date todayDate, Module module, Resources resources, MeasurementDataManager measurementDataManager) {
			super(currentDate, todayDate, resources, measurementDataManager);
			this.module = module;
		}
	}

	public final class LoaderOutputData extends MeasurementPageDataLoader<LoaderInputData, LoaderOutputData,MeasurementItem>.LoaderOutputData<MeasurementItem> {

		public LoaderOutputData(List<MeasurementItem> items, NotificationDataHolder nData) {
			super(items, nData);
		}
	}

}

/*
 * Generic base for measurement page loaders that extends the input page loader with
 * measurement-specific request and result types. Requests carry resources and a measurement data
 * manager besides the two dates. Results pair a list of items with notification data.
 */
package com.elrora.mmm.dataloaders;

import android.content.res.Resources;
import android.widget.Button;
import android.widget.ProgressBar;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.NotificationDataHolder;
import com.elrora.mmm.manager.MeasurementDataManager;

import java.util.Date;
import java.util.List;

/**
 * S and T are bound to this class's own nested request and result types, and U is the item type
 * that result lists may narrow.
 */
public abstract class MeasurementPageDataLoader<S extends MeasurementPageDataLoader<S, T, U>.LoaderInputData,
		T extends MeasurementPageDataLoader<S, T, U>.LoaderOutputData<U>,
		U> extends InputPageDataLoader<S, T> {

	public class LoaderInputData extends InputPageDataLoader<S, T>.LoaderInputData {
		public final Resources resources;
		public final MeasurementDataManager measurementDataManager;

		public LoaderInputData(final Date currentDate, final Date todayDate, final Resources resources,
				final MeasurementDataManager measurementDataManager) {
			super(currentDate, todayDate);
			this.resources = resources;
			this.measurementDataManager = measurementDataManager;
		}
	}

	/**
	 * V may be any subtype of U, so a subclass can return a narrower item list.
	 */
	public class LoaderOutputData<V extends U> {
		public final List<V> items;
		public final NotificationDataHolder nData;

		public LoaderOutputData(final List<V> items, final NotificationDataHolder nData) {
			this.items = items;
			this.nData = nData;
		}
	}

	/**
	 * Adds nothing to construction; the add button and progress bars go to the input page base.
	 */
	public MeasurementPageDataLoader(final Button addButton, final PatientDBHelper patientDB,
			final ProgressBar... progressBars) {
		super(addButton, patientDB, progressBars);
	}
}

/*
 * Loads insulin data for the insulin input page in the background. It can also load the insulin
 * measurement items for the current day. It always selects a window of daysToLoad days, reads
 * daily insulin sums for it, finds their range and finds where the current day falls in the
 * window. It also passes the current day's total units to the page. A cancel at any checked point
 * returns null and onPostExecute then skips page.updateData.
 */
package com.elrora.mmm.dataloaders;

import android.util.Pair;
import android.widget.Button;
import android.widget.ProgressBar;

import com.elrora.data.DataUtils;
import com.elrora.data.MedicineItemClasses;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.InsulinInputPage;
import com.elrora.mmm.business.MeasurementItem;
import com.elrora.mmm.manager.MeasurementManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class InsulinInputPageDataLoader
		extends
		InputPageDataLoader<InsulinInputPageDataLoader.LoaderInputData, InsulinInputPageDataLoader.LoaderOutputData> {

	public final class LoaderInputData extends InputPageDataLoader<LoaderInputData, LoaderOutputData>.LoaderInputData {
		public final int daysToLoad;
		/**
		 * When false, no measurement items are read and the result carries null items.
		 */
		public final boolean loadMeasurementData;

		public LoaderInputData(final Date currentDate, final Date todayDate, final int daysToLoad,
				final boolean loadMeasurementData) {
			super(currentDate, todayDate);
			this.daysToLoad = daysToLoad;
			this.loadMeasurementData = loadMeasurementData;
		}
	}

	/**
	 * loadMeasurementData is echoed back so the page can tell whether items was loaded.
	 */
	public final class LoaderOutputData {
		public final List<MeasurementItem> items;
		public final List<ValueDataHolder> dailySums;
		public final Pair<Double, Double> minAndMax;
		/**
		 * Offset in days of currentDate from the window start.
		 */
		public final int currentDay;
		public final boolean loadMeasurementData;
		public final double totalUnits;

		public LoaderOutputData(final List<MeasurementItem> items, final List<ValueDataHolder> dailySums,
				final Pair<Double, Double> minAndMax, final int currentDay, final boolean loadMeasurementData,
				final double totalUnits) {
			this.items = items;
			this.dailySums = dailySums;
			this.minAndMax = minAndMax;
			this.currentDay = currentDay;
			this.loadMeasurementData = loadMeasurementData;
			this.totalUnits = totalUnits;
		}
	}

	private final InsulinInputPage page;

	public InsulinInputPageDataLoader(final InsulinInputPage page, final Button addButton,
			final PatientDBHelper patientDB, final ProgressBar... progressBars) {
		super(addButton, patientDB, progressBars);
		this.page = page;
	}

	@Override
	protected LoaderOutputData doInBackground(final LoaderInputData... params) {

		final Date currentDate = params[0].currentDate;
		final Date todayDate = params[0].todayDate;
		final int daysToLoad = params[0].daysToLoad;

		List<MeasurementItem> items = null;
		final int diff = Utils.daysBetween(currentDate, todayDate);
		final Calendar startDate = Calendar.getInstance();
		final Calendar endDate = Calendar.getInstance();
		// Both start at zero, so the range always includes zero; daily sums [4, 12] give (0, 12).
		float minValue = 0.0f;
		float maxValue = 0.0f;

		final boolean loadMeasurementData = params[0].loadMeasurementData;

		if (isCancelled()) {
			return null;
		}

		if (loadMeasurementData) {
			items = MeasurementManager.getInsulinItems(patientDB, currentDate);
			if (isCancelled()) {
				return null;
			}
		}

		// Uses the same window rule as the food info loader. Far from today, it starts at
		// currentDate and the end moves daysToLoad - 1 - diff days from the end of today. Near
		// today, it starts daysToLoad - 1 days before today; 7 gives today-6.
		if (Math.abs(diff) >= daysToLoad) {
			endDate.setTime(DataUtils.getEndDayTime(todayDate));
			endDate.add(Calendar.DAY_OF_YEAR, daysToLoad - 1 - diff);
			startDate.setTime(DataUtils.getStartDayTime(currentDate));
		} else {
			endDate.setTime(DataUtils.getEndDayTime(todayDate));
			startDate.setTime(DataUtils.getStartDayTime(todayDate));
			startDate.add(Calendar.DAY_OF_YEAR, -(daysToLoad - 1));
		}

		if (isCancelled()) {
			return null;
		}

		// One sum per day in the window for non-regime insulin, which feeds the range below.
		final List<ValueDataHolder> dailySums = patientDB.selectDailySumNonRegimeMedicineData(startDate.getTime(),
				endDate.getTime(), MedicineItemClasses.Insulin);

		if (isCancelled()) {
			return null;
		}

		for (final ValueDataHolder daySum : dailySums) {

			final float value = (float) daySum.value;

			if (value < minValue) {
				minValue = value;
			}

			if (value > maxValue) {
				maxValue = value;
			}

			if (isCancelled()) {
				return null;
			}
		}

		final Pair<Double, Double> minAndMax = new Pair<Double, Double>((double) minValue, (double) maxValue);
		// For the window today-6..today and currentDate today-2 this gives 4.
		final int currentDay = Utils.daysBetween(startDate.getTime(), DataUtils.getStartDayTime(currentDate));

		// This total is read after the final cancellation check, so it is queried even if a cancel
		// arrives during the read.
		return new LoaderOutputData(items, dailySums, minAndMax, currentDay, loadMeasurementData,
				patientDB.getTotalNonRegimeMedicineData(currentDate, MedicineItemClasses.Insulin));
	}

	@Override
	protected void onPostExecute(final LoaderOutputData result) {
		super.onPostExecute(result);

		if (result != null) {

			page.updateData(result);

		}
	}

}

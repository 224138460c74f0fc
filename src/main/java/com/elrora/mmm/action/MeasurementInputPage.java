/*
 * Runs a page where the user records the day's measurements and views them as swipeable charts,
 * one chart per measurement type. loadData builds a MeasurementDataManager for a fixed number of
 * days. updateData then cancels any running loader, caps the top border's day range, clears the
 * item selector, and creates or refreshes a MeasurementInfoArea for each type inside the
 * RealViewSwitcher. Last, it starts a SimpleMeasurementPageDataLoader. Adding, editing, deleting
 * or retiming an item writes to patientDB first, then adjusts the data manager, rechecks extremums
 * for the item's type and redraws all charts. Subclasses supply the day limit, the title and the
 * remaining-registration counts.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elrora.data.MeasurementType;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.NotificationDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.MeasurementItem;
import com.elrora.mmm.business.Module;
import com.elrora.mmm.dataloaders.MeasurementPageDataLoader;
import com.elrora.mmm.dataloaders.SimpleMeasurementPageDataLoader;
import com.elrora.mmm.listener.ActivityTouchListener;
import com.elrora.mmm.listener.TimeWheelTopBorderListener;
import com.elrora.mmm.listener.TopBorderArrowsListener;
import com.elrora.mmm.manager.IntentManager;
import com.elrora.mmm.manager.MeasurementDataManager;
import com.elrora.mmm.manager.MeasurementManager;
import com.elrora.mmm.widgets.PageIndicator;
import com.elrora.mmm.widgets.RealViewSwitcher;
import com.elrora.mmm.widgets.TimeWheelUpdater;
import com.elrora.mmm.widgets.infoarea.MeasurementInfoArea;
import com.elrora.mmm.widgets.selector.MeasurementItemSelector;

import java.util.Date;
import java.util.List;

public abstract class MeasurementInputPage extends InputPage<MeasurementItem> implements ActivityTouchListener, TopBorderArrowsListener, RealViewSwitcher.OnScreenSwitchListener {
	protected MMMApplication app;

	protected MeasurementPageDataLoader<?, ?, ?> measurementsDataLoader = null;
	protected ProgressBar progressBar;
	private PageIndicator pageIndicator;
	
	/**
	 * Number of days loaded when getDayLimitation returns Integer.MAX_VALUE.
	 */
	private static final int DefaultNumDaysToLoad = 30;
	
	private int daysToLoad;
	protected MeasurementDataManager measurementDataManager;
	protected RealViewSwitcher rvs;
	protected TimeWheelUpdater timeWheelUpdater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The date from the notification intent is set before super.onCreate runs.
		if (isFromNotification()) {
			initCurrentDateFromIntent();
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		// Stops the background loader and hides its progress bars before the activity goes away.
		cancelMeasurementsDataLoader();

		super.onDestroy();
	}
	
	@Override
	protected void loadViews() {
		super.loadViews();
		
		topBorder.addListener(this);
		topBorder.setMaximumDays(getDayLimitation());
		
		progressBar = (ProgressBar) findViewById(R.id.mp_progress_bar);
		//Init item selector to hold values for selected day.

		initItemSelector();
		
		initDataChart();
	}

	@Override
	protected void loadData() {
		super.loadData();
		
		app = (MMMApplication) getApplicationContext();
		
		// Init contexts
		daysToLoad = getDayLimitation();
		// Example: a limit of Integer.MAX_VALUE loads 30 days, and a limit of 7 loads 7.
		daysToLoad = daysToLoad == Integer.MAX_VALUE ? DefaultNumDaysToLoad : daysToLoad;
		// Must exist before updateData, which reads its data size and type list.
		measurementDataManager = new MeasurementDataManager(patientDB, getResources(), getModule(), daysToLoad);
		updateData();
		
		//Update title for the current chart
		onStateChanged();
	}
	
	@Override
	protected void reloadData() {
		//Limit days
		topBorder.setMaximumDays(getDayLimitation());
		
		//Update day "label"
		topBorder.refreshInfo(app);
		
		// Reuses daysToLoad from loadData, so loadData must have run first. The new day limit set
		// above does not change how many days are loaded.
		measurementDataManager = new MeasurementDataManager(patientDB, getResources(), getModule(), daysToLoad);
		
		updateData();
	}

	/**
	 * Builds dataSize + 1 progress bars, one per chart at its index plus the page's own bar in the
	 * last slot. With 3 types, slots 0 to 2 hold the chart bars and slot 3 holds the page bar. A
	 * slot stays null when the switcher has no child at that index yet.
	 */
	protected void createAndStartDataLoader() {
		int dataSize = measurementDataManager.getDataSize();
		ProgressBar[] progressBars = new ProgressBar[dataSize + 1];
		for (int i = 0; i < dataSize; i++) {
			MeasurementInfoArea chartWidget = (MeasurementInfoArea) rvs.getChildAt(i);
			if(chartWidget != null) {
				progressBars[i] = chartWidget.progressBar;
			}
		}
		progressBars[dataSize] = progressBar;
		SimpleMeasurementPageDataLoader loader = new SimpleMeasurementPageDataLoader(this, addButton, patientDB, progressBars);
		// Kept so cancelMeasurementsDataLoader can stop it on the next reload or on destroy.
		measurementsDataLoader = loader;
		loader.execute(loader.new LoaderInputData(app.getCurrentDate().getTime(), app.getTodayDate().getTime(), getModule(), getResources(), measurementDataManager));
	}

	protected void clearItemSelector() {
		itemSelector.removeAll();
			
		//Refresh item selector
		itemSelector.invalidate();
	}
	
	private void updateData() {
		cancelMeasurementsDataLoader();
		
		//If the patient was not created before the first day showed on the toopBorder
	    int patientCreatedDaysAgo = Utils.daysBetween(patientDB.getPatientCreationTime(), ((MMMApplication)getApplicationContext()).getTodayDate()) + 1;
	    if(getDayLimitation() > patientCreatedDaysAgo) {
	    	// Nothing here sets this flag back to false once it is set.
	    	topBorder.hideArrowWhenMaxNumDaysReached = true;
	    	topBorder.setMaximumDays(patientCreatedDaysAgo);
	    }
	    
		// Old rows are cleared before the charts are refreshed and the new loader starts.
		clearItemSelector();
		loadHistoryData();
		
		createAndStartDataLoader();		
	}
	
	private void cancelMeasurementsDataLoader() {
		if (measurementsDataLoader != null) {
			measurementsDataLoader.cancel(true);
			measurementsDataLoader.hideProgressIndicator();
			// Setting the field to null makes a repeated call do nothing.
			measurementsDataLoader = null;
		}
	}

	protected void initItemSelector() {
		itemSelector = (MeasurementItemSelector) findViewById(R.id.itemSelector);
		((MeasurementItemSelector) itemSelector).setTimeTouchListener(this);
		itemSelector.setItemSelectorListener(this);
		itemSelector.initViews();
	}

	protected void initDataChart() {
		rvs = (RealViewSwitcher)findViewById(R.id.chart_switcher);		
		rvs.setOnScreenSwitchListener(this);
	}

	/**
	 * Child views are matched to measurement types by index. Existing charts are reused and only
	 * missing ones are created, so repeated reloads do not add duplicate screens.
	 */
	public void loadHistoryData() {
		if (rvs != null) {
			int dataSize = measurementDataManager.getDataSize();
			for (int i = 0; i < dataSize; i++) {				
				MeasurementInfoArea chartWidget = (MeasurementInfoArea) rvs.getChildAt(i);
				MeasurementType measurementType = measurementDataManager.getTypeByIndex(i);
				
				boolean wasCreated = false;
				if (chartWidget == null) {
					chartWidget = new MeasurementInfoArea(this);
					wasCreated = true;
				}
				
				MeasurementDataManager.ChartProvider provider = measurementDataManager.getProvider(i, patientDB.getMeasurementTypeUnit(measurementType));
				chartWidget.setProvider(provider);
				chartWidget.setDaysNumber(daysToLoad);
				chartWidget.setName(measurementType.getTagName());
				chartWidget.setCurrentDayNumber(measurementDataManager.getCurrentDay());
				chartWidget.initRoundWidgets(dataSize);
				chartWidget.setLeftRegsText(this.getResources().getText(getLeftRegsTextId()));
				chartWidget.setInfoCloudDataProvider(provider);
				
				// Only newly built widgets are added, because reused ones are already children of
				// the switcher.
				if (wasCreated) {
					rvs.addView(chartWidget, new LinearLayout.LayoutParams(
		                 LinearLayout.LayoutParams.FILL_PARENT,
		                 LinearLayout.LayoutParams.FILL_PARENT));
				}
			}
			updateCharts();
			// The indicator is looked up and its page count set only on the first call. Later
			// calls keep that first count.
			if (pageIndicator == null) {
				pageIndicator = (PageIndicator) findViewById(R.id.measurement_switcher);
				pageIndicator.setPageCount(rvs.getChildCount());
			}
		}
	}
	
	protected void updateRegsInfo() {
		if (rvs != null) {
			updateRegsInfo(patientDB.getNotificationData(app.getCurrentDate().getTime()));
		}
	}
	
	/**
	 * Every chart gets the same three counts. leftRegs comes from the subclass, and the other two
	 * are read straight from nData.
	 */
	public void updateRegsInfo(NotificationDataHolder nData) {
		if (rvs != null) {
			int leftRegs = getLeftRegs(nData);
			int todayLeftRegs = nData.getTotalNumberOfRegistrations();
			int lightStarsCount = nData.getNumberOfLightedStars();

			for (int i = 0; i < rvs.getChildCount(); i++) {
				MeasurementInfoArea dc = (MeasurementInfoArea) rvs.getChildAt(i);
				dc.updateRegsInfo(leftRegs, todayLeftRegs, lightStarsCount);
			}
		}
	}
	
	/**
	 * Adds the given measurements to the item selector and expands the last one
	 * 
	 * @param list measurements to add
	 */
	public void updateMeasurementData(List<MeasurementItem> list) {
		// With an empty list, last stays null and null is passed to setCurrentView and expandRow.
		View last = null;
		for (MeasurementItem item: list) {
			last = itemSelector.addRow(item);
		}
		itemSelector.setCurrentView(last);
		itemSelector.expandRow(last);
	}
	
	/**
	 * Called when an item has been deleted 
	 */
	@Override
	public boolean onItemRemove(MeasurementItem item) {
		//Delete from db, and delete from chart
		patientDB.deleteMeasureEvent(item.getMeasureEventId());
		// After the database delete, the registration counts and the ongoing notification are
		// refreshed before the chart data is changed.
		updateRegsInfo();
		MMMNotificationManager.updateOngoingNotofication(this);
		measurementDataManager.removeValueHolderForItem(item);
		item.setValue(-1.0, item.getUnit());
		// Extremums are rechecked for the removed item's type so the chart range follows the
		// remaining values.
		measurementDataManager.checkAgainstExtremums(item.type, null);
		updateCharts();
		return true;
	}
	
	/**
	 * Called when an item has been updated 
	 * @param item
	 */
	@Override
	public void onItemUpdate(MeasurementItem item) {
		// The database is written first. Then the selector row is replaced and the chart's value
		// holder takes the new value and unit.
		MeasurementManager.updateMeasurementItem(patientDB, this, item);
		itemSelector.substituteItemInCurrentView(item);
		measurementDataManager.getValueHolderForItem(item).setValue(item.getValue(), item.getUnit());
		measurementDataManager.checkAgainstExtremums(item.type, null);
		updateCharts();
	}
	
	@Override
	public Class<Object> getGroupPageClass() {
		return Object.class;
	}
	
	@Override
	protected void initTopBorderTitle() {
		topBorder.setTitle(getResources().getString(getTopBorderTitleId()));
	}
	
	protected abstract int getTopBorderTitleId();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 returns a NameDataHolder under "SELECTED_ITEM". When editing, the current
        // row's item is replaced by a new one with the type's default value. Otherwise a new row
        // is added with the last recorded value for that type.
        if (requestCode == 0) {
        	if (resultCode == RESULT_OK) {
        		NameDataHolder searchedItem = (NameDataHolder)data.getExtras().get("SELECTED_ITEM");
        		MeasurementItem measurementItem;
        		if (IntentManager.isItemEditing(data)) {
        			MeasurementItem currentItem = (MeasurementItem) itemSelector.getCurrentItem();
        			measurementItem = MeasurementManager.insertMeasurementData(patientDB, 
        					searchedItem,
        					app.getCurrentDate().getTime(), 
        					MeasurementManager.selectDefaultValue(patientDB, MeasurementType.getTypeByTagName(searchedItem.tagName)));
        			// The old event is deleted only after the new one is inserted. Extremums are
        			// rechecked for the old item's type because its value holder was removed.
        			patientDB.deleteMeasureEvent(currentItem.getMeasureEventId());
        			measurementDataManager.removeValueHolderForItem(currentItem);
        			measurementDataManager.checkAgainstExtremums(currentItem.type, null);
        			
        			itemSelector.substituteItemInCurrentView(measurementItem);
        			addToData(measurementItem);
        			updateCharts();
        		} else {
        			double value = MeasurementManager.selectLastValue(patientDB, MeasurementType.getTypeByTagName(searchedItem.tagName));
        			measurementItem = MeasurementManager.insertMeasurementData(patientDB, 
        					searchedItem,
        					app.getCurrentDate().getTime(), 
        					value);
        			addToSelector(measurementItem);
        			
        			addToData(measurementItem);
        			// Only the add branch refreshes registration counts and the ongoing
        			// notification.
        			updateRegsInfo();
        			MMMNotificationManager.updateOngoingNotofication(this);
        		}
        	}
        }
	}
	
	/**
	 * Includes new value in the data array
	 * 
	 * @param measurementItem measurementItem
	 */
	protected void addToData(MeasurementItem measurementItem) {
		// Adds the value, rechecks extremums for its type, then redraws every chart.
		measurementDataManager.addToData(measurementItem);
		measurementDataManager.checkAgainstExtremums(measurementItem.type, null);
		updateCharts();
	}
	
	@Override
	public void onTimeTouch() {
		// The wheel opens at the current item's recorded time.
		MeasurementItem currentItem = (MeasurementItem) itemSelector.getCurrentItem();
		initTimeWheelUpdater(currentItem.date);
		wheelManager.showWheel(timeWheelUpdater);
	}
	
	private void initTimeWheelUpdater(Date timeToShow) {
		timeWheelUpdater = new TimeWheelUpdater(this, timeToShow, getResources().getString(R.string.time_wheel_title));  
		// The listener reads the current item again when Done is pressed. If no item is selected
		// at that point, the wheel just closes.
		timeWheelUpdater.setListener(new TimeWheelTopBorderListener() {
			@Override
			public void onCancelBtnClick() {
				wheelManager.hideWheel();
			}

			@Override
			public void onDoneBtnClick(long time) {
				MeasurementItem currentItem = (MeasurementItem) itemSelector.getCurrentItem();
				if (currentItem == null) {
					wheelManager.hideWheel(); 
					return;
				}
				// The item's date is changed in memory, in the database and in the selector row,
				// then onTimeUpdated re-sorts the chart data.
				currentItem.date = new Date(time);
				patientDB.updateMeasureEventTime(currentItem.getMeasureEventId(), currentItem.date);
				((MeasurementItemSelector)itemSelector).setMetTime(itemSelector.getCurrentView(), currentItem.date); 
				onTimeUpdated(currentItem);
				wheelManager.hideWheel();
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The weight module saves no chart index. onRestoreInstanceState skips it the same way, so
		// the two must stay matched.
		if (!Module.WEIGHT.equals(getModule())) {
			outState.putInt("chartViewIndex", pageIndicator.getCurrentPage());
		}
			
		super.onSaveInstanceState(outState);
	}

	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (!Module.WEIGHT.equals(getModule())) {
			// If the key is missing, getInt returns 0, which selects the first chart.
			int index = savedInstanceState.getInt("chartViewIndex");

			pageIndicator.setCurrentpage(index);
			rvs.setCurrentScreen(index);
		}

		// Refreshes the landscape title for the restored page.
		onStateChanged();
    }
	
	/**
	 * Changes the title only in landscape. For weight it picks the chart title when the weight
	 * output goal is enabled. For other modules it uses the title of the chart on the indicator's
	 * current page.
	 */
	public void onStateChanged() {
		if (isLandscape) {
			if(Module.WEIGHT.equals(getModule())) {
				if(patientDB.selectOutputGoalEnabled(MeasurementType.Weight)) {
					topBorder.setTitle(getResources().getString(R.string.hp_chart_title));
				}
				else {
					topBorder.setTitle(getResources().getString(getTopBorderTitleId()));
				}
			}
			else {
				MeasurementInfoArea area = (MeasurementInfoArea) rvs.getChildAt(pageIndicator.getCurrentPage());
				topBorder.setTitle(area.getTitle());
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// When the page is hosted inside a parent activity, the result is set on that parent
		// instead.
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, intent);
		}
		else {
			getParent().setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}

	@Override
	public void onLeftBtnClick() {
		// Both arrows rebuild the data manager and restart the loader for whatever current date
		// the application holds.
		reloadData();
	}

	@Override
	public void onRightBtnClick() {
		reloadData();
	}
	
	@Override
	public void onRecalculationEnergy(double energy) {
		//Not used yet
	}

	@Override
	public void onScreenSwitched(int screenIndex) {
		// Acts only on a real page change, so switching to the same screen does not reset the
		// title.
		if(screenIndex != pageIndicator.getCurrentPage()) {
			pageIndicator.setCurrentpage(screenIndex);
			onStateChanged();
		}
	}
	
	/**
	 * Overridable hook, while the invalidation loop itself stays private.
	 */
	protected void updateCharts() {
		invalidateCharts();
	}

	private void invalidateCharts() {
		int l = rvs.getChildCount();
		for (int i = 0; i < l; i++) {
			MeasurementInfoArea dc = (MeasurementInfoArea) rvs.getChildAt(i);
			dc.invalidateChart();
		}
	}
	
	/**
	 * Updates the item's entry in the chart data after its time changed, then rechecks extremums
	 * and redraws.
	 */
	protected void onTimeUpdated(MeasurementItem currentItem) {
		measurementDataManager.updateData(currentItem);
		measurementDataManager.checkAgainstExtremums(currentItem.type, null);
		updateCharts();
	}
	
	/**
	 * Returning Integer.MAX_VALUE means no limit; loadData then loads DefaultNumDaysToLoad days.
	 */
	protected abstract int getDayLimitation();
	protected abstract int getLeftRegs(NotificationDataHolder nData);
	protected abstract int getLeftRegsTextId();
}

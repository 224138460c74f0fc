/*
 * Runs the exercise-logging screen: a selectable list of logged exercise (MET) items for the
 * viewed day, a step counter, and an info area with an energy pie chart and a multi-day history
 * chart. Each day change cancels the two background loaders and starts fresh ones, which hand back
 * the item list, step data and daily energy sums through the public update methods. User edits,
 * such as adding, editing, removing or retiming an item or setting steps, write to patientDB first
 * and then either patch the cached daily sum for the viewed day in place or, if a loader was still
 * running, reload everything. A bound step-counting service supplies live counts for today, and
 * reaching the step goal can trigger feedback messages at most once per stored display date.
 */
package com.elrora.mmm.action;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.WeekDay;
import com.elrora.data.dataholders.DailyStepsEnergyDataHolder;
import com.elrora.data.dataholders.IntensityItemDataHolder;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.dataholders.MetsRegimeItemDataHolder;
import com.elrora.data.dataholders.NotificationDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.Module;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.ExerciseInputPageInfoAreaDataLoader;
import com.elrora.mmm.dataloaders.ExerciseInputPageMetsDataLoader;
import com.elrora.mmm.listener.ActivityTouchListener;
import com.elrora.mmm.listener.DinamicSingleWheelTopBorderListener;
import com.elrora.mmm.listener.DoubleWheelTopBorderListener;
import com.elrora.mmm.listener.TimeWheelTopBorderListener;
import com.elrora.mmm.listener.TopBorderArrowsListener;
import com.elrora.mmm.manager.IntentManager;
import com.elrora.mmm.provider.DataChartProvider;
import com.elrora.mmm.provider.InfoCloudDataProvider;
import com.elrora.mmm.widgets.DinamicWheelUpdater;
import com.elrora.mmm.widgets.DoubleWheelUpdater;
import com.elrora.mmm.widgets.StepCounter;
import com.elrora.mmm.widgets.TimeWheelUpdater;
import com.elrora.mmm.widgets.dialog.MMMDialog;
import com.elrora.mmm.widgets.dialog.MMMMessageBox;
import com.elrora.mmm.widgets.infoarea.METInfoArea;
import com.elrora.mmm.widgets.selector.MetItemSelector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ExerciseInputPage extends InputPage<MetsItemDataDataHolder> implements ActivityTouchListener, TopBorderArrowsListener, DataChartProvider, InfoCloudDataProvider
{	
	/**
	 * Bundle key under which the selected item is saved across recreation and read back in
	 * onCreate.
	 */
	private static final String ExerciseInputPageCurrentMetsItemKey = "ExerciseInputPageCurrentMetsItemKey";
	
	/**
	 * Duration in minutes given to an item picked from the group page before the user edits it.
	 */
	private static final int DEFAULT_MET_DURATION = 30;
	/**
	 * Number of history days used when the role has no day limitation (Integer.MAX_VALUE).
	 */
	private static final int DefaultNumDaysToLoad = 30;
	/**
	 * True while the step-goal message counts as already shown; set by initActivityFeedbackFlags
	 * and showActiveFeedback.
	 */
	public boolean stepGoalFeedbackDisplayed;
	public boolean totalActivityDisplayed;
	private MMMApplication app;
	
	/**
	 * Item to reselect once the next list arrives; updateMets consumes it and resets it to null.
	 */
	private MetsItemDataDataHolder currentMetsItem = null;
	private METInfoArea metInfoArea;
	
	//these data should be asynch loaded
	private UnitDataHolder energyUnit;
	/**
	 * Daily energy sums for the chart, set by updateHistoryData; index currentDay is the viewed
	 * day, and the entry at size-2 is the one dataByDayNumber treats as the last day.
	 */
	private List<ValueDataHolder> dailySumEnergyExpenditure;
	/**
	 * Step energy added to the last chart day; kept live from the pedometer when today is inside
	 * the chart window.
	 */
	private double lastDayStepsEnergy;
	/**
	 * Zero-based index of the viewed day in dailySumEnergyExpenditure; chart and dataByDayNumber
	 * use currentDay + 1.
	 */
	private int currentDay;
	/**
	 * Step energy of the viewed day, used for the pie chart split.
	 */
	private double currentDayStepsEnergy;
	/**
	 * Chart value range; the maximum is raised whenever live step energy pushes the last day above
	 * it.
	 */
	private Pair<Double, Double> minAndMax;
	
	private ExerciseInputPageMetsDataLoader metsDataLoader = null;
	private ProgressBar progressBar;
	private ExerciseInputPageInfoAreaDataLoader infoAreaDataLoader = null;
	
	//pedometer components 
	private StepCounter stepCounter;
	/**
	 * Bound step service, or null while unbound or disconnected; every reader falls back to
	 * patientDB when it is null.
	 */
	private StepService pedometer = null;
	/**
	 * Records whether bindService succeeded, so onDestroy unbinds only a connection that exists.
	 */
	private boolean pedometerBound = false;
	
	//pedometer feedback
	private int stepsGoal = 0;
	
	/**
	 * Step wheel granularity: the wheel moves in steps of 100 and its start value is rounded up to
	 * a multiple of it.
	 */
	private final int DEFAULT_STEPWHEEL_INTERVAL = 100;
	
	private DinamicWheelUpdater stepCounterWheelUpdater;
	private TimeWheelUpdater timeWheelUpdater;
	private DoubleWheelUpdater<Integer, IntensityItemDataHolder> doubleWheelUpdater;	
	/**
	 * Dialogs currently open for due regime exercises, kept so a later call can dismiss them
	 * before opening new ones.
	 */
	private List<MMMDialog> remainingExercisesDialogs = new ArrayList<MMMDialog>();
	
	/**
	 * Intensities and durations backing the two columns of the duration/intensity wheel; its Done
	 * handler maps the chosen indices back through these lists.
	 */
	private List<IntensityItemDataHolder> intensities;
	private List<Integer> times;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A notification launch carries its own date, which must be applied before any data is
		// loaded.
		if(isFromNotification()) {
			initCurrentDateFromIntent();
		}
		
		// The saved item is restored before super.onCreate, so anything super.onCreate triggers,
		// including updateMets, already sees it.
		if(savedInstanceState != null) {
			Serializable savedItem = savedInstanceState.getSerializable(ExerciseInputPageCurrentMetsItemKey);
			if(savedItem != null) {
				currentMetsItem = (MetsItemDataDataHolder)savedItem;
			}
		}
		
		super.onCreate(savedInstanceState);
		
		//bind to pedometer service
		if(!isLoggingOut()) {
			// Binding is skipped while logging out; BIND_AUTO_CREATE starts the service if it is
			// not running.
			pedometerBound = bindService(new Intent(this, StepService.class), pedometerConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the selector's current item, not currentMetsItem, because updateMets clears that
		// field after use.
		outState.putSerializable(ExerciseInputPageCurrentMetsItemKey, itemSelector.getCurrentItem());
	}
	
	@Override
	protected void loadViews() {
		super.loadViews();
		// The selector must be the MET subtype, since later casts rely on it for time touches and
		// setMetTime.
		itemSelector = (MetItemSelector)findViewById(R.id.itemSelector);
		itemSelector.setItemSelectorListener(this);
		((MetItemSelector)itemSelector).setTimeTouchListener(this);
		itemSelector.initViews();
		
		progressBar = (ProgressBar)findViewById(R.id.mip_progress_bar);
		stepCounter = (StepCounter)findViewById(R.id.stepCounter);
		
		topBorder.addListener(this);
		
		// The number of days the user can page back is limited by the current role's MET feature;
		// updateData may lower it further for recent patients.
		topBorder.setMaximumDays(FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.Mets, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation());
		metInfoArea = (METInfoArea)findViewById(R.id.met_infoarea);
		metInfoArea.setProvider(this);
		
		metInfoArea.setCloudDataProvider(this);
	}
	
	@Override
	protected void reloadData() {
		// Re-reads the role limit and feedback flags, since either may have changed while the page
		// was away, then reloads the viewed day.
		topBorder.setMaximumDays(FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.Mets, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation());
		topBorder.refreshInfo(app);
		initActivityFeedbackFlags();
		updateData(false, null, DataLoader.EnergyHistoryAction.ChangeCurrentDay);
	}
	
	@Override
	protected void loadData() {
		super.loadData();
		
		// app must be set here, before initActivityFeedbackFlags and updateData, which both
		// dereference it.
		app = (MMMApplication)getApplicationContext();
		energyUnit = patientDB.getMeasurementTypeUnit(MeasurementType.ExerciseEnergy);
        
        initActivityFeedbackFlags();
        
		//init step goals
		WeekDay weekDay = DataUtils.getWeekDay(((MMMApplication)getApplicationContext()).getTodayDate().getTime());
		// The goal is chosen by today's weekday, not by the viewed day; 0 disables step feedback
		// in showActiveFeedback.
		stepsGoal = (int)patientDB.selectPedometerStepGoal(weekDay);
        
		updateData(false, null, DataLoader.EnergyHistoryAction.ChangeCurrentDay);
	}
	
	@Override
    protected void onDestroy() {
		// Loaders are cancelled first so none delivers results into a destroyed page.
		cancelMetsDataLoader();
		cancelInfoAreaDataLoader();
		
		//unbind pedometer service
		if(pedometerBound) {
			unbindService(pedometerConnection);
			pedometerBound = false;
			pedometer = null;
		}
    	
    	super.onDestroy();
    }
	
	@Override
	protected void initDBHelpers() {
		super.initDBHelpers();
		itemSelector.unit = patientDB.getMeasurementTypeUnit(MeasurementType.ExerciseEnergy);
	}
	
	/**
	 * Returns true only when the running loader reported a successful cancel; callers treat that
	 * as "cached sums are incomplete, reload instead of patching".
	 */
	private boolean cancelMetsDataLoader() {
		boolean res = false;
    	if(metsDataLoader != null) {
    		res = metsDataLoader.cancel(true);
    		metsDataLoader.hideProgressIndicator();
    		metsDataLoader = null;
    	}
    	return res;
    }
	
	private boolean cancelInfoAreaDataLoader() {
		boolean res = false;
    	if(infoAreaDataLoader != null) {
    		res = infoAreaDataLoader.cancel(true);
    		infoAreaDataLoader.hideProgressIndicator();
    		infoAreaDataLoader = null;
    	}
    	return res;
    }
	
	private void initActivityFeedbackFlags() {
		// Mode 0 is private to the app; the same file and keys are written by showActiveFeedback.
		SharedPreferences settings = getSharedPreferences("TheMotherFuckingPreferences", 0);
        
        Calendar stepGoalDisplayDate = Calendar.getInstance();
        Calendar totalActivityDisplayDate = Calendar.getInstance();
        // A missing key reads as 0, the epoch, so today is after it and the flag starts false.
        stepGoalDisplayDate.setTimeInMillis(settings.getLong("Preferences_StepGoalFeedbackDisplayDateKey", 0));
        totalActivityDisplayDate.setTimeInMillis(settings.getLong("Preferences_TotalActivityFeedbackDisplayDateKey", 0));
        
        // The flag stays true while today is not after the stored display date, which
        // showActiveFeedback sets to one day past today.
        stepGoalFeedbackDisplayed = !app.getTodayDate().after(stepGoalDisplayDate) ? true : false;
        totalActivityDisplayed = !app.getTodayDate().after(totalActivityDisplayDate) ? true : false;
	}
	
	private void initMets() {
		itemSelector.removeAll();
		// Forces a redraw of the emptied selector so old rows do not stay visible while loaders
		// run.
		itemSelector.invalidate(0, 0, itemSelector.getWidth(), itemSelector.getHeight());
    }
	
    public void updateMets(List<MetsItemDataDataHolder> mets) {
    	View last = null;
    	View current = null;
    	// The selector is rebuilt from scratch, so rows from a previous day never mix with the new
    	// list.
    	initMets();
    	
    	for(MetsItemDataDataHolder metItem : mets) {
    		last = itemSelector.addRow(metItem);
    		// Matching is by id, so the restored item is found even though the list holds new
    		// objects from the loader.
    		if(currentMetsItem != null && metItem.id.equals(currentMetsItem.id)) {
    			current = last;
    		}
    	}
    	
    	if(current != null) {
    		itemSelector.setCurrentView(current);
    		itemSelector.expandRow(current);
    	}
    	else {
    		// Without a match, the last row added is selected and expanded.
    		itemSelector.setCurrentView(last);
    		itemSelector.expandRow(last);
    	}
    	
    	// Clearing makes the restored selection a one-time effect; later reloads fall back to the
    	// last row.
    	currentMetsItem = null;
    }
    
    public void updateSteps(DailyStepsEnergyDataHolder steps) {
    	int stepCount = steps.numberOfSteps;
    	double stepsEnergy = steps.energy;
    	
    	stepCounter.measureEventId = steps.measureEventID;
    	
    	// For today with the service bound, the live count replaces the stored daily sum, and its
    	// energy is recomputed from it.
    	if(app.getCurrentDate().equals(app.getTodayDate()) && pedometer != null) {
    		stepCount = pedometer.getStepCount();
    		stepsEnergy = patientDB.getStepsEnergyExpenditure(stepCount);
    	}
    	
    	stepCounter.setStepCount(stepCount);
    	stepCounter.setEnergyValue(stepsEnergy, unitDecimals());
    	// Kept for the pie chart split in updateEnergyDistribution.
    	currentDayStepsEnergy = stepsEnergy;
    }
	
	private void updateData(boolean fromLoadExercise, List<ValueDataHolder> dailySumEnergyExpenditure, DataLoader.EnergyHistoryAction action) {	
		// Counts the creation day itself: a patient created today gives 1, one created yesterday
		// gives 2.
		int patientCreatedDaysAgo = Utils.daysBetween(patientDB.getPatientCreationTime(), ((MMMApplication)getApplicationContext()).getTodayDate()) + 1;
		// If the role allows more days than the patient has existed, the top border is capped at
		// the patient's age, e.g. a limit of 30 with a patient 5 days old caps it at 5.
		if(FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.Mets, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation() > patientCreatedDaysAgo) {
			topBorder.hideArrowWhenMaxNumDaysReached = true;
			topBorder.setMaximumDays(patientCreatedDaysAgo);
		}
		
		initMets();
		
		// Both loaders are cancelled before new ones start, so results for a previously viewed day
		// cannot arrive after the new request.
		cancelMetsDataLoader();
		cancelInfoAreaDataLoader();
		int stepCount = 0;
		if(pedometer != null) {
			stepCount = pedometer.getStepCount();
		}
		else {
			// Without the service, today's step total comes from the stored sum at the end of
			// today.
			stepCount = patientDB.selectDailySumSteps(DataUtils.getEndDayTime(app.getTodayDate().getTime())).numberOfSteps;
		}
    	metsDataLoader = new ExerciseInputPageMetsDataLoader(this, addButton, patientDB, progressBar);
    	metsDataLoader.execute(metsDataLoader.new LoaderInputData(app.getCurrentDate().getTime(), app.getTodayDate().getTime(), stepCount));
    	
    	infoAreaDataLoader = new ExerciseInputPageInfoAreaDataLoader(this, patientDB, metInfoArea.progressBar, metInfoArea.progressBar2);
    	// The flag passed after getNumDays() is true only in portrait and when fromLoadExercise is
    	// false; every call shown here passes false.
    	infoAreaDataLoader.execute(infoAreaDataLoader.new LoaderInputData(app.getCurrentDate().getTime(), app.getTodayDate().getTime(), getNumDays(), !isLandscape && !fromLoadExercise, stepCount, dailySumEnergyExpenditure, action));
    }
	
	protected void updateRegsInfo()
	{
		updateRegsInfo(patientDB.getNotificationData(app.getCurrentDate().getTime()));
	}
	
	public void updateRegsInfo(NotificationDataHolder nData)
	{
		metInfoArea.updateRegsInfo(nData.getNumberOfPendingExerciseRegistrations(), nData.getTotalNumberOfRegistrations(), nData.getNumberOfLightedStars());
	}
	
	private void updateEnergyDistribution(boolean redraw)
	{
		// dataByDayNumber is 1-based, hence the + 1; it returns -1 for "no data", which is shown
		// as 0.
		double metEnergy = dataByDayNumber(currentDay + 1);
		if(DataUtils.doubleEquals(metEnergy, -1))
		{
			metEnergy = 0;
		}
		// The pie gets exercise energy as the total minus steps energy, plus steps energy itself:
		// a total of 300 with 120 from steps gives slices of 180 and 120.
		metInfoArea.getPieChart().setDistributionByEnergy(0, (float)(metEnergy - currentDayStepsEnergy), (float)currentDayStepsEnergy);
		metInfoArea.setEnergyValue(metEnergy, unitDecimals());
		
		// redraw forces the history chart and the info area to repaint after values changed
		// outside a loader.
		if(redraw)
		{
			metInfoArea.getDataChart().forceWidget();
			metInfoArea.getDataChart().invalidate();
			metInfoArea.invalidate();
		}
	}
	
	public void updateEnergyDistribution()
	{
		updateEnergyDistribution(true);
	}
	
	public void updateRemainingExercises(List<MetsRegimeItemDataHolder> exercises)
	{
		// Open dialogs from an earlier call are dismissed first so repeated loads do not stack
		// prompts.
		for(MMMDialog dialog: remainingExercisesDialogs)
		{
			dialog.dismiss();
		}
		remainingExercisesDialogs.clear();
		
		if(exercises != null && exercises.size() >= 1)
		{			
			Date now = new Date();
			for(final MetsRegimeItemDataHolder metRegimeItem: exercises)
			{
				// Only regime items due at or before now are offered; future ones get no dialog
				// yet.
				if(metRegimeItem.getDate().before(now) || metRegimeItem.getDate().equals(now))
				{
					String messageText = String.format(getResources().getString(R.string.met_auto_add_text), metRegimeItem.name, metRegimeItem.getEnergyIntensityName(), metRegimeItem.duration, Utils.formatDate("HH:mm", metRegimeItem.getDate()));
					MMMDialog dialog = new MMMDialog(this, getResources().getString(R.string.met_auto_add_title), messageText);
					dialog.yesListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Because of the short-circuit, the info loader is only cancelled here
							// when the mets loader was not running; in the reload branch
							// updateData cancels it anyway.
							boolean restartDataLoaders = cancelMetsDataLoader() || cancelInfoAreaDataLoader();
							
							// With no loader interrupted, the cached sum for the viewed day is
							// trusted and patched by the inserted energy; otherwise the item is
							// only stored and the whole day reloads.
							if(!restartDataLoaders) {
								double energy = insertMetItem(metRegimeItem);
								ValueDataHolder vh = dailySumEnergyExpenditure.get(currentDay);
								vh.setValue(vh.value + energy, Units.KiloCalorie);
								updateAllInfo();
							}
							else {
								patientDB.insertMyMetsData(metRegimeItem.getDate(), metRegimeItem.duration, metRegimeItem.id, metRegimeItem.energyIntensityId);
								updateData(false, null, DataLoader.EnergyHistoryAction.ChangeCurrentDay);
							}
						}
					};
							
					remainingExercisesDialogs.add(dialog);
					dialog.show();
				}
			}
		}
	}
	
	/**
	 * Called with loader results; copies the sums, index and range into fields that the chart
	 * provider methods read.
	 */
	public void updateHistoryData(List<ValueDataHolder> dailySumEnergyExpenditure, Pair<Double, Double> minAndMax, int currentDay, double lastDayStepsEnergy) {
		
		this.dailySumEnergyExpenditure = dailySumEnergyExpenditure;
		this.currentDay = currentDay;
		
		//take into account current steps
		if(Utils.daysBetween(app.getCurrentDate(), app.getTodayDate()) < getNumDays()) {
			if(pedometer != null) {
				lastDayStepsEnergy = patientDB.getStepsEnergyExpenditure(pedometer.getStepCount());
				
				// The maximum is raised to cover the last day's stored sum plus live step energy,
				// e.g. a max of 400 with 350 stored and 80 from steps becomes 430.
				minAndMax = new Pair<Double, Double>(minAndMax.first, Math.max(minAndMax.second, dailySumEnergyExpenditure.get(dailySumEnergyExpenditure.size() - 2).value + lastDayStepsEnergy));
			}
		}
		
		this.minAndMax = minAndMax;
		this.lastDayStepsEnergy = lastDayStepsEnergy;
		metInfoArea.getDataChart().setDaysNumber(getNumDays());
		// The chart is 1-based, matching dataByDayNumber.
		metInfoArea.getDataChart().setCurrentDay(this.currentDay + 1);
		metInfoArea.getDataChart().forceWidget();
	}
	
	@Override
	protected void initTopBorderTitle() {
		if(isLandscape) {
			topBorder.setTitle(getChartTitle());
		}
		else {
			topBorder.setTitle(getResources().getString(R.string.met_input_page_title));
		}
	}
	
	@Override
	public Class<METSGroupsPage> getGroupPageClass() {
		return METSGroupsPage.class;
	}

	@Override
	public void onItemSelected() {
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the item picker; anything else, or a cancelled picker, is ignored
		// here.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			// If a loader was interrupted, the cached sums are incomplete, so the DB is still
			// written but the day is reloaded instead of patched.
			boolean restartDataLoaders = cancelMetsDataLoader() || cancelInfoAreaDataLoader();
			
			// The extra holds the chosen exercise type; the intensity list must not be empty,
			// since the first intensity is used as default.
			MetsItemDataDataHolder metItem = (MetsItemDataDataHolder)data.getExtras().get("SELECTED_ITEM");
			List<IntensityItemDataHolder> list = patientDB.selectMetsItemIntensity(metItem.id);
						
			double energy = 0;
			if (IntentManager.isItemEditing(data)) {
				// An edit replaces the type of an existing entry: the restored item from onCreate
				// wins over the selector's current row.
				MetsItemDataDataHolder currentMetsItem = null;
				if(this.currentMetsItem != null) {
					currentMetsItem = this.currentMetsItem;
				}
				else {
					currentMetsItem = (MetsItemDataDataHolder) itemSelector.getCurrentItem();
				}
				
				// Editing is done as insert-then-delete, keeping the old date and duration but
				// taking the new type and its first intensity.
				String measureEventId = patientDB.insertMyMetsData(currentMetsItem.getDate(), currentMetsItem.duration, metItem.id, list.get(0).id);			
				patientDB.deleteMeasureEvent(currentMetsItem.getMeasureEventId());
				
				if(!restartDataLoaders) {
					metItem = patientDB.selectMyMetsData(measureEventId);
					itemSelector.substituteItemInCurrentView(metItem);
					// Only the energy difference is added to the cached day sum, e.g. an old entry
					// of 150 replaced by one of 210 adds 60.
					energy = metItem.energyExpenditure - currentMetsItem.energyExpenditure;
				}
			}
			else {
				// A new entry gets the viewed day's date with the current clock time, e.g. viewing
				// yesterday at 14:35 stores yesterday 14:35.
				Calendar now = Calendar.getInstance();
	    		int hours = now.get(Calendar.HOUR_OF_DAY);
				int minute = now.get(Calendar.MINUTE);
				now.setTime(app.getCurrentDate().getTime());
				now.set(Calendar.HOUR_OF_DAY, hours);
				now.set(Calendar.MINUTE, minute);
				
				metItem.duration = DEFAULT_MET_DURATION;
				metItem.setDate(now.getTime());
				metItem.energyIntensityId = list.get(0).id;
				
				if(!restartDataLoaders) {
					energy = insertMetItem(metItem);
				}
				else {
					patientDB.insertMyMetsData(metItem.getDate(), metItem.duration, metItem.id, metItem.energyIntensityId);
				}
			}
			
			if(!restartDataLoaders) {
				// currentDay indexes the viewed day in the cached sums, so only that day's total
				// is changed.
				ValueDataHolder vh = dailySumEnergyExpenditure.get(currentDay);
				vh.setValue(vh.value + energy, Units.KiloCalorie);
				updateAllInfo();
			}
			else {
				updateData(false, null, DataLoader.EnergyHistoryAction.ChangeCurrentDay);
			}
		}
	}
	
	protected void updateAllInfo() {
		// Extremes are recomputed first because the redraw in updateEnergyDistribution reads
		// minAndMax through getMinAndMaxValues.
		recalculateExtremums();
		updateEnergyDistribution(true);
		updateRegsInfo();
		MMMNotificationManager.clearAndUpdateAllNotofications(this);
		showActiveFeedback(pedometer != null ? pedometer.getStepCount() : patientDB.selectDailySumSteps(DataUtils.getEndDayTime(app.getTodayDate().getTime())).numberOfSteps);
	}
	
	private void showActiveFeedback(int steps)
	{
		Log.d("FB", "AF: auth=" + String.valueOf(FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.ActiveFeedbackInput, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext()))) + ", stepGoal=" + String.valueOf(stepsGoal) + ", steps=" + String.valueOf(steps));
		// Feedback needs the ActiveFeedbackInput permission and applies only while today is being
		// viewed.
		if(FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.ActiveFeedbackInput, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())) && app.getCurrentDate().equals(app.getTodayDate()))
		{
			if(stepsGoal > 0)
			{					
				if(steps >= stepsGoal)
				{
					// The total-activity message needs the step goal reached and no remaining
					// regime items for the day; otherwise the step-goal message is shown if not
					// yet shown.
					if(!totalActivityDisplayed &&
							patientDB.selectRemainingMetsRegimeItems(app.getCurrentDate()).size() <= 0)
					{
						MMMMessageBox messageBox = new MMMMessageBox(this, getResources().getString(R.string.exercise_feedback_title), getResources().getString(R.string.totalactivity_patient_feedback_1));
						messageBox.show();
							
						SharedPreferences settings = getSharedPreferences("TheMotherFuckingPreferences", 0);
						SharedPreferences.Editor editor = settings.edit();
							
						// The stored date is one day past today, so initActivityFeedbackFlags
						// keeps the flag true until today moves beyond it.
						Calendar temp = (Calendar)app.getTodayDate().clone();
						temp.add(Calendar.DATE, 1);
						editor.putLong("Preferences_TotalActivityFeedbackDisplayDateKey", temp.getTimeInMillis());
						editor.apply();
							
						totalActivityDisplayed = true;
					}
					else if(!stepGoalFeedbackDisplayed)
					{
						MMMMessageBox messageBox = new MMMMessageBox(this, getResources().getString(R.string.pedometer_feedback_title), getResources().getString(R.string.pedometer_patient_feedback_1));
						messageBox.show();
							
						SharedPreferences settings = getSharedPreferences("TheMotherFuckingPreferences", 0);
						SharedPreferences.Editor editor = settings.edit();
							
						Calendar temp = (Calendar)app.getTodayDate().clone();
						temp.add(Calendar.DATE, 1);
						editor.putLong("Preferences_StepGoalFeedbackDisplayDateKey", temp.getTimeInMillis());
						// commit writes synchronously, while the total-activity branch above uses
						// apply, which writes in the background.
						editor.commit();
							
						stepGoalFeedbackDisplayed = true;
					}
				}
			}
		}	
	}
	
	@Override
	protected boolean receiveStepCounterUpdates()
	{
		return true;
	}
	
	@Override
	protected void onStepCounterUpdated(int steps)
	{
		// diff 0 means today is viewed: the step widget, pie chart and last chart day all change.
		int diff = Utils.daysBetween(app.getCurrentDate(), app.getTodayDate());
		if(diff == 0)
		{
			double stepsEnergy = patientDB.getStepsEnergyExpenditure(steps);
			lastDayStepsEnergy = stepsEnergy;
			if(minAndMax != null && dailySumEnergyExpenditure != null)
			{
				if(minAndMax.second < dailySumEnergyExpenditure.get(dailySumEnergyExpenditure.size()-2).value + lastDayStepsEnergy)
				{
					minAndMax = new Pair<Double, Double>(minAndMax.first, dailySumEnergyExpenditure.get(dailySumEnergyExpenditure.size()-2).value + lastDayStepsEnergy);
				}
			}
			// The existing measure event id is kept so later edits from the step wheel update the
			// same stored record.
			updateSteps(new DailyStepsEnergyDataHolder(steps, stepsEnergy, stepCounter.measureEventId, null));
			updateEnergyDistribution(true);
		}
		else if(Math.abs(diff) < getNumDays())
		{
			lastDayStepsEnergy = patientDB.getStepsEnergyExpenditure(steps);
			if(minAndMax != null && dailySumEnergyExpenditure != null)
			{
				if(minAndMax.second < dailySumEnergyExpenditure.get(dailySumEnergyExpenditure.size()-2).value + lastDayStepsEnergy)
				{
					minAndMax = new Pair<Double, Double>(minAndMax.first, dailySumEnergyExpenditure.get(dailySumEnergyExpenditure.size()-2).value + lastDayStepsEnergy);
				}
			}
			metInfoArea.getDataChart().forceWidget();
			metInfoArea.getDataChart().invalidate();
			metInfoArea.invalidate();
		}
		// Feedback is checked on every update; showActiveFeedback itself rejects days other than
		// today.
		showActiveFeedback(steps);
	}
	
	/**
	 * Inserts the entry, re-reads it to get the energy the DB computed, adds it to the selector
	 * and returns that energy for the caller to add to the day sum.
	 */
	protected double insertMetItem(MetsItemDataDataHolder metItem) {
		String measureEventId = patientDB.insertMyMetsData(metItem.getDate(), metItem.duration, metItem.id, metItem.energyIntensityId);
		metItem = patientDB.selectMyMetsData(measureEventId);
	    addToSelector(metItem);
	    
	    showActiveFeedback(pedometer != null ? pedometer.getStepCount() : patientDB.selectDailySumSteps(DataUtils.getEndDayTime(app.getTodayDate().getTime())).numberOfSteps);
	    return metItem.energyExpenditure;
	}
	
	@Override
	public boolean onItemRemove(MetsItemDataDataHolder item) {
		// The cached day sum is reduced by the removed entry's energy instead of reloading;
		// returning true lets the removal go ahead.
		patientDB.deleteMeasureEvent(item.getMeasureEventId());
		ValueDataHolder vh = dailySumEnergyExpenditure.get(currentDay);
		vh.setValue(vh.value - item.energyExpenditure, Units.KiloCalorie);
		updateAllInfo();
		return true;
	}
	
	@Override
	public void onItemUpdate(MetsItemDataDataHolder item) {
		// Works on the selector's current item, not the parameter; the wheel has already written
		// the new duration and intensity into that same item.
		MetsItemDataDataHolder currentMet = (MetsItemDataDataHolder)itemSelector.getCurrentItem();
		// The energy is read before the DB update, while it still holds the old value, so the
		// delta below is correct: 150 before and 200 after adds 50.
		double energy = currentMet.energyExpenditure;
		patientDB.updateMyMetsData(currentMet.getMeasureEventId(), currentMet.duration, currentMet.energyIntensityId);
		MetsItemDataDataHolder metItem = patientDB.selectMyMetsData(currentMet.getMeasureEventId());
		itemSelector.substituteItemInCurrentView(metItem);
		double delta = metItem.energyExpenditure - energy;
		ValueDataHolder vh = dailySumEnergyExpenditure.get(currentDay);
		double energ = vh.value + delta;
		vh.setValue(energ, Units.KiloCalorie);
		updateAllInfo();
	}

	@Override
	public void onRecalculationEnergy(double energy) {
		
	}

	@Override
	public void onTimeTouch() {
		// The wheel opens at the current item's stored time.
		MetsItemDataDataHolder currentMet = (MetsItemDataDataHolder)itemSelector.getCurrentItem();
		initTimeWheelUpdater(currentMet.getDate());
		wheelManager.showWheel(timeWheelUpdater);
	}
	
	private void initTimeWheelUpdater(Date timeToShow) {
		timeWheelUpdater = new TimeWheelUpdater(this, timeToShow, getResources().getString(R.string.time_wheel_title));
		timeWheelUpdater.setListener(new TimeWheelTopBorderListener() {
			
			@Override
			public void onCancelBtnClick() {
				wheelManager.hideWheel();
			}
			
			@Override
			public void onDoneBtnClick(long time) {
				MetsItemDataDataHolder currentMet = (MetsItemDataDataHolder)itemSelector.getCurrentItem();
				if(currentMet != null) {
					// Only the event time changes; energy and the cached sums stay as they were.
					currentMet.setDate(new Date(time));
					patientDB.updateMeasureEventTime(currentMet.getMeasureEventId(), currentMet.getDate());
					((MetItemSelector)itemSelector).setMetTime(itemSelector.getCurrentView(), currentMet.getDate());
				}
				wheelManager.hideWheel();
			}
		});
	}

	@Override
	public void onElementTouch() {
		initActivityWheelUpdater();
		wheelManager.showWheel(doubleWheelUpdater);
	}
	
	private void initActivityWheelUpdater() {
		MetsItemDataDataHolder currentMet = (MetsItemDataDataHolder)itemSelector.getCurrentItem();
		intensities = patientDB.selectMetsItemIntensity(currentMet.id);
		// Durations 5 to 300 minutes in steps of 5, so index i maps to (i + 1) * 5, e.g. index 5
		// gives 30 minutes.
		times = new ArrayList<Integer>(60);
		for(int i = 0; i < 60; i++) {
			times.add((i + 1) * 5);
		}
		
		doubleWheelUpdater = new DoubleWheelUpdater<Integer, IntensityItemDataHolder>(this, null, getResources().getString(R.string.met_wheel_title));
		doubleWheelUpdater.setGravity(Gravity.LEFT, Gravity.LEFT);
		doubleWheelUpdater.setLeftCycle(true);
		doubleWheelUpdater.setRightCyclic(false);
		doubleWheelUpdater.setLeftSuffix(getResources().getString(R.string.minute));
		doubleWheelUpdater.setLeftValues(times);
		doubleWheelUpdater.setRightValues(intensities);
		doubleWheelUpdater.setCurLeftVal(currentMet.duration);
		doubleWheelUpdater.setCurRightVal(currentMet.getIntensityItem());	
		doubleWheelUpdater.setListener(new DoubleWheelTopBorderListener() {
			
			@Override
			public void onDoneBtnClick(int leftIndex, int rightIndex) {
				MetsItemDataDataHolder currentMet = (MetsItemDataDataHolder)itemSelector.getCurrentItem();
				// The selection can vanish while the wheel is open; then the wheel just closes.
				if(currentMet == null) {
					wheelManager.hideWheel();
				}
				else {
					currentMet.duration = times.get(leftIndex);
					currentMet.energyIntensityId = intensities.get(rightIndex).id;					
					wheelManager.hideWheel();
					// The wheel is hidden before onItemUpdate writes the new duration and
					// intensity and refreshes the totals.
					onItemUpdate(currentMet);
				}
			}
			
			@Override
			public void onCancelBtnClick() {
				wheelManager.hideWheel();
			}
		});
	}

	@Override
	public Module getModule() {
		return Module.MET;
	}
	
	/**
	 * Links the page to the step service; a fresh connection immediately pushes the current count
	 * through onStepCounterUpdated so the screen matches the service.
	 */
	private final ServiceConnection pedometerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            StepService.StepServiceBinder binder = (StepService.StepServiceBinder) service;
            pedometer = binder.getService();
            
            onStepCounterUpdated(pedometer.getStepCount());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// Clearing the reference makes every reader fall back to stored step sums.
        	pedometer = null;
        }
    };
	
	public void onStepCounterClick(View view)
	{
		initStepCounterWheelUpdater();
		wheelManager.showWheel(stepCounterWheelUpdater);
	}
	
	public void initStepCounterWheelUpdater()
	{
		// The wheel is built once and reused; later opens only reset its start value.
		if(stepCounterWheelUpdater != null)
		{
			stepCounterWheelUpdater.setCurrentVal(getInitialStepWheelValue());
		}
		else
		{
			UnitDataHolder unit = patientDB.getMeasurementTypeUnit(MeasurementType.PedometerSteps);
			
			// The wheel range is the valid step range rounded inward to whole steps, moving in
			// DEFAULT_STEPWHEEL_INTERVAL increments.
			int limitLow = (int)Math.ceil(Utils.getValidMeasurementTypeRange(MeasurementType.PedometerSteps, unit.getUnit()).getMin());
			int limitHigh = (int)Math.floor(Utils.getValidMeasurementTypeRange(MeasurementType.PedometerSteps, unit.getUnit()).getMax());
			UnitDataHolder unitHolder = patientDB.getMeasurementTypeUnit(MeasurementType.PedometerSteps);
			
			stepCounterWheelUpdater = new DinamicWheelUpdater(this, null, getResources().getString(R.string.met_steps_wheel_title));
			
			stepCounterWheelUpdater.setSuffix(getResources().getString(R.string.steps));
			stepCounterWheelUpdater.initWheel(limitLow, limitHigh, DEFAULT_STEPWHEEL_INTERVAL, unitHolder.getDecimals());
			
			stepCounterWheelUpdater.setCurrentVal(getInitialStepWheelValue());
			stepCounterWheelUpdater.setListener(new DinamicSingleWheelTopBorderListener() {
				
				@Override
				public void onDoneBtnClick(double value) {
					int steps = (int)value;
					
					// For today, the count goes to the bound service, or starts the service with
					// the count as an extra when steps are permitted and the activation setting is
					// non-zero.
					if(app.getCurrentDate().equals(app.getTodayDate()))
					{
						if(pedometer != null)
						{
							pedometer.setStepCount(steps);
						}
						else if(FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.Pedometer, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())))
						{	
							if(!DataUtils.doubleEquals(patientDB.selectSetting(SettingType.Ispedometeractivated), 0.0))
							{
								Intent intent = new Intent(getApplicationContext(), StepService.class);
								intent.putExtra("StepServicePedometerStepCountKey", steps);
								((MMMApplication)getApplicationContext()).startService(intent);
							}
						}
						currentDayStepsEnergy = patientDB.getStepsEnergyExpenditure(steps);
						lastDayStepsEnergy = currentDayStepsEnergy;
					}
					else
					{
						// For a past day, the exercise share is the day sum minus the stored step
						// energy, so the sum can be rebuilt with the new steps below.
						double metsEnergy = dailySumEnergyExpenditure.get(currentDay).value - patientDB.selectDailySumSteps(app.getCurrentDate().getTime()).energy; 
						// An empty id means no step record exists for that day yet, so one is
						// inserted and its id kept; otherwise the existing record is updated.
						if(stepCounter.measureEventId.length() == 0)
						{
							String measureEventId = patientDB.insertVarData(MeasurementType.PedometerSteps, patientDB.getMeasurementTypeUnit(MeasurementType.PedometerSteps).getUnit(), app.getCurrentDate().getTime(), steps);
							stepCounter.measureEventId = measureEventId;
						}
						else
						{
							patientDB.updateVarData(stepCounter.measureEventId, MeasurementType.PedometerSteps, patientDB.getMeasurementTypeUnit(MeasurementType.PedometerSteps).getUnit(), steps);
						}
			    		currentDayStepsEnergy = patientDB.selectDailySumSteps(app.getCurrentDate().getTime()).energy;
			    		// The day sum becomes the new step energy plus the unchanged exercise
			    		// share, e.g. a sum of 500 with 100 from steps and a new step energy of
			    		// 160 gives 560.
			    		dailySumEnergyExpenditure.get(currentDay).value = currentDayStepsEnergy + metsEnergy;
					}
					
					stepCounter.setEnergyValue(currentDayStepsEnergy, unitDecimals());
					stepCounter.setStepCount(steps);

					wheelManager.hideWheel();
					
					updateAllInfo();
				}
				
				@Override
				public void onCancelBtnClick() {
					wheelManager.hideWheel();
				}
			});
		}
	}
	
	/**
	 * Start value for the step wheel: the viewed day's steps rounded up to the wheel interval, 0
	 * for a negative count, and the range maximum when steps exceed it.
	 */
	private int getInitialStepWheelValue()
	{
		int max = (int)Math.floor(Utils.getValidMeasurementTypeRange(MeasurementType.PedometerSteps, patientDB.getMeasurementTypeUnit(MeasurementType.PedometerSteps).getUnit()).getMax());
		
		int steps = 0;
		if(Utils.daysBetween(app.getCurrentDate(), app.getTodayDate()) == 0 && pedometer != null)
		{
			steps = pedometer.getStepCount();
		}
		else
		{
			// Past days, or today without the service, use the stored sum at the end of the viewed
			// day.
			steps = patientDB.selectDailySumSteps(DataUtils.getEndDayTime(app.getCurrentDate().getTime())).numberOfSteps;
		}
		
		if(steps < 0)
		{
			max = 0;
		}
		else if(steps <= max)
		{
			// E.g. 1234 steps gives 1300, while 1300 stays 1300.
			max = (int)(Math.ceil((double)steps / (double)DEFAULT_STEPWHEEL_INTERVAL) * DEFAULT_STEPWHEEL_INTERVAL);
		}
		return max;
	}

	@Override
	public void onLeftBtnClick() {
		topBorder.refreshInfo(app);
		initActivityFeedbackFlags();
		// The current sums are passed along with the direction, so the loader can work from them
		// rather than starting from nothing.
		updateData(false, dailySumEnergyExpenditure, DataLoader.EnergyHistoryAction.MoveBackward);
	}

	@Override
	public void onRightBtnClick() {
		topBorder.refreshInfo(app);
		initActivityFeedbackFlags();
		updateData(false, dailySumEnergyExpenditure, DataLoader.EnergyHistoryAction.MoveForward);
	}
	
	/**
	 * The minimum is fixed at 0; the maximum covers every cached sum and the last day with live
	 * steps added.
	 */
	private void recalculateExtremums() {
		float max = 0;
		for(ValueDataHolder daySum : dailySumEnergyExpenditure) {
			float energy = (float)daySum.value;
			max = energy > max ? energy : max;
		}
		// Element size-2 is the last chart day, the one dataByDayNumber adds lastDayStepsEnergy
		// to.
		minAndMax = new Pair<Double, Double>(0.0, Math.max(max, dailySumEnergyExpenditure.get(dailySumEnergyExpenditure.size() - 2).value + lastDayStepsEnergy));
	}

	@Override
	public Pair<Double, Double> goalsBounds() {
		return null;
	}

	/**
	 * dayNumber is 1-based and -1 means "no data" to the chart and to updateEnergyDistribution.
	 */
	@Override
	public double dataByDayNumber(int dayNumber)
	{
		double energy = -1;
		if(dailySumEnergyExpenditure == null)
		{
			//just to be sure
			energy = -1;
		}
		else
		{
			energy = dailySumEnergyExpenditure.get(dayNumber - 1).value;
			// The last day is dayNumber size-1, reading element size-2; only it gets
			// lastDayStepsEnergy added, and it is -1 only when the combined value is zero.
			if(dayNumber == dailySumEnergyExpenditure.size() - 1)
			{
				if(DataUtils.doubleEquals(lastDayStepsEnergy + energy, 0))
				{
					energy = -1;
				}
				else
				{
					energy += lastDayStepsEnergy;
				}
			}
			else
			{
				// Other days are -1 when their sum is zero, or when it plus currentDayStepsEnergy
				// is zero.
				if(DataUtils.doubleEquals(energy, 0) || DataUtils.doubleEquals(currentDayStepsEnergy + energy, 0))
				{
					energy = -1;
				}
			}
		}
		
		return energy;
	}

	@Override
	public String dateByDayNumber(int dayNumber) {
		return null;
	}

	@Override
	public String unitString() {
		// Falls back to an empty name and 0 decimals until loadData has read the energy unit.
		return energyUnit != null ? energyUnit.getName() : "";
	}

	@Override
	public int unitDecimals() {
		return energyUnit != null ? energyUnit.getDecimals() : 0;
	}

	@Override
	public Pair<Double, Double> getMinAndMaxValues() {
		return minAndMax;
	}

	@Override
	public List<Double> filteredData() {
		return null;
	}

	@Override
	public CharSequence[] getDataForCloud(String... inputs)
	{
		// Needs at least two inputs: inputs[0] fills the value template and inputs[1] the unit
		// template.
		CharSequence[] ret = {TextUtils.expandTemplate(getResources().getText(R.string.bc_info_cloud_vale), inputs[0]), TextUtils.expandTemplate(getResources().getText(R.string.bc_info_cloud_unit), inputs[1])}; 
		return ret;
	}

	@Override
	protected int getContentViewId() {
		return R.layout.met_input_page;
	}
	
	@Override
	public boolean dataAvailable() {
		// False until updateHistoryData has delivered a non-empty list.
		return dailySumEnergyExpenditure != null && dailySumEnergyExpenditure.size() > 0;
	}
	
	private int getNumDays()
	{
		int dayLimitation = FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.Mets, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation();
		
		// Integer.MAX_VALUE marks an unlimited role, which is capped at DefaultNumDaysToLoad, so a
		// limited role of 7 loads 7 days and an unlimited one loads 30.
		if(dayLimitation == Integer.MAX_VALUE)
		{
			dayLimitation = DefaultNumDaysToLoad;
		}
		
		return dayLimitation;
	}

	@Override
	public String getChartTitle() {
		// The title shows the same day count the loaders use.
		return TextUtils.expandTemplate(getResources().getText(R.string.met_30_days), Utils.formatInteger(getNumDays())).toString();
	}
}

/*
 * Activity page that shows one day's meals grouped by meal type, plus an info area with energy
 * totals, macronutrient and gram distribution, registration counts and a chart of daily energy.
 * Two background loaders feed it: FoodInputModuleDataLoader fills the meal selector through
 * updateMealSelector, and FoodInputModuleInfoAreaDataLoader fills the info area through
 * updateInfoArea, which also caches the energy history and min/max that the chart provider methods
 * read back. Day changes, meal additions and removals, and returns from FoodInputPage each cancel
 * the loaders they restart, then start new ones, handing over cached history only when the
 * previous info load was not cut short. The selected meal type and its view id survive recreation
 * through the saved instance state.
 */
package com.elrora.mmm.action;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.dataloaders.DataLoader;
import com.elrora.mmm.dataloaders.FoodInputModuleDataLoader;
import com.elrora.mmm.dataloaders.FoodInputModuleInfoAreaDataLoader;
import com.elrora.mmm.listener.ActivityTouchListener;
import com.elrora.mmm.listener.MealTypeSelectorListener;
import com.elrora.mmm.listener.TimeWheelTopBorderListener;
import com.elrora.mmm.listener.TopBorderArrowsListener;
import com.elrora.mmm.manager.FoodItemManager;
import com.elrora.mmm.manager.IntentManager;
import com.elrora.mmm.manager.WheelManager;
import com.elrora.mmm.provider.DataChartProvider;
import com.elrora.mmm.view.MealType;
import com.elrora.mmm.widgets.TimeWheelUpdater;
import com.elrora.mmm.widgets.infoarea.FoodModuleInfoArea;
import com.elrora.mmm.widgets.selector.MealTypeSelector;
import com.elrora.mmm.widgets.topborder.ArrowsTopBorder;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Food input module activity.
 */
public class FoodInputModule extends ApplicationPage implements
		MealTypeSelectorListener, TopBorderArrowsListener,
		DataChartProvider, ActivityTouchListener {
	
	/**
	 * Chart length used when the role's day limitation is Integer.MAX_VALUE, i.e. unlimited.
	 */
	private static final int DefaultNumDaysToLoad = 30;
	
	/**
	 * Bundle keys for the selected meal type and its selector view id.
	 */
	private final static String SelectedMealType = "FoodInputModuleSelectedMealType"; //$NON-NLS-1$
	private final static String SelectedMealTypeViewId = "FoodInputModuleSelectedMealTypeViewId"; //$NON-NLS-1$
	
	/**
	 * Application instance.
	 */
	private MMMApplication app;
	
	/**
	 * Database helper.
	 */
	private PatientDBHelper patientDB;
	
	/**
	 * Top border.
	 */
	private ArrowsTopBorder topBorder;
	
	/**
	 * Progress bar.
	 */
	private ProgressBar progressBar;

	/**
	 * Food module info area.
	 */
	private FoodModuleInfoArea foodModuleInfoArea;
	
	/**
	 * Meal type selector.
	 */
	private MealTypeSelector mealTypeSelector;
	
	/**
	 * Data loader.
	 */
	private FoodInputModuleDataLoader dataLoader = null;
	
	/**
	 * Info area data loader.
	 */
	private FoodInputModuleInfoAreaDataLoader infoAreaDataLoader = null;
	
	/**
	 * Maximum allowed intake.
	 */
	private double maxIntake;
	
	/**
	 * Energy history.
	 */
	private List<Float> energyHistory;
	
	/**
	 * Min and max values for the history data.
	 */
	private Pair<Double, Double> minAndMax;
	
	/**
	 * Wheel manager.
	 */
	private WheelManager wheelManager;
	
	/**
	 * Time wheel updater.
	 */
	private TimeWheelUpdater timeWheelUpdater;
	
	/**
	 * Unit.
	 */
	private UnitDataHolder unit;
	
	/**
	 * Gram unit.
	 */
	private UnitDataHolder gramUnit;
	
	/**
	 * Selected meal type.
	 */
	private MealType selectedMealType;
	
	/**
	 * Selected meal type view id.
	 */
	private String selectedMealTypeViewId;
	
	/**
	 * Whether each loader was still running when cancelled on leaving for FoodInputPage.
	 */
	private boolean infoAreaLoadInterrupted;
	/**
	 * Set from the cancel results in onMealTypeClick and read in onActivityResult, so a loader cut
	 * short when leaving for FoodInputPage is rerun on return instead of trusting half-loaded
	 * state.
	 */
	private boolean dataLoadInterrupted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Restored before the base class's onCreate runs, so the fields are already set by the
		// time it proceeds.
		if (savedInstanceState != null) {
			Serializable mt = savedInstanceState.getSerializable(SelectedMealType);
			String viewId = savedInstanceState.getString(SelectedMealTypeViewId);
			if (mt != null) {
				selectedMealType = (MealType) mt;
			}
			if (viewId != null) {
				selectedMealTypeViewId = viewId;
			}
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		cancelInfoAreaDataLoader();
		cancelDataLoader();
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Either value may be null if no meal type was clicked yet; onCreate checks both for null
		// on restore.
		outState.putSerializable(SelectedMealType, selectedMealType);
		outState.putString(SelectedMealTypeViewId, selectedMealTypeViewId);
	}
	
	@Override
	protected void loadViews() {
		setContentView(R.layout.food_input_module);
		
		topBorder = (ArrowsTopBorder)findViewById(R.id.foodInputModuleTopBorder);
		topBorder.addListener(this);
		topBorder.setTitle(getResources().getString(R.string.fp_my_food));
		// The Food feature's day limitation for the current role bounds how far back the arrows
		// can go.
		topBorder.setMaximumDays(FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.Food, 
				MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation());
		
		progressBar = (ProgressBar) findViewById(R.id.fim_progress_bar);
		
		foodModuleInfoArea = (FoodModuleInfoArea) findViewById(R.id.fim_info_area);
		foodModuleInfoArea.setDataChartProvider(this);
		
		mealTypeSelector = (MealTypeSelector) findViewById(R.id.foodInputModuleMealTypeSelector);
		mealTypeSelector.addListener(this);
	}
		
	@Override
	protected void loadData() {
		app = (MMMApplication) getApplicationContext();
		
		// Open database connection
		patientDB = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
		// unit labels energy values and feeds unitString/unitDecimals; gramUnit is used for the
		// gram distribution.
		unit = patientDB.getMeasurementTypeUnit(MeasurementType.FoodEnergy);
		gramUnit = patientDB.getUnit(Units.Gram);
		
		mealTypeSelector.setTimeTouchListener(this);
		wheelManager = new WheelManager();
		
		// The goal energy set here is what goalsBounds later returns as the chart's upper bound.
		foodModuleInfoArea.setGoalEnergy(patientDB.selectMaxAllowedCalorieIntake(app.getCurrentDate().getTime()), 0d);
		updateData();
	}
	
	@Override
	protected void reloadData() {
		topBorder.setMaximumDays(FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.Food, 
				MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation());
		topBorder.refreshInfo(app);
		updateData();
	}

	/**
	 * Nulls the field after cancelling, so a second call returns false; callers use the result to
	 * choose between reusing cached history and a full reload.
	 */
	private boolean cancelDataLoader() {
		boolean cancelled = false;
		if (dataLoader != null) {
			cancelled = dataLoader.cancel(true);
			dataLoader.hideProgressIndicator();
			dataLoader = null;
		}
		return cancelled;
	}
	
	private boolean cancelInfoAreaDataLoader() {
		boolean cancelled = false;
		if (infoAreaDataLoader != null) {
			cancelled = infoAreaDataLoader.cancel(true);
			infoAreaDataLoader.hideProgressIndicator();
			infoAreaDataLoader = null;
		}
		return cancelled;
	}
	
	private void updateData() {
		cancelInfoAreaDataLoader();
		cancelDataLoader();
		
		// The +1 counts the creation day itself: a patient created 4 days before today gives 5
		// days.
		int patientCreatedDaysAgo = Utils.daysBetween(patientDB.getPatientCreationTime(), ((MMMApplication)getApplicationContext()).getTodayDate()) + 1;
		// When the role allows more days than the patient has existed, the arrows are capped at
		// the patient's age instead.
		if (FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.Food, 
				MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation() > patientCreatedDaysAgo) {
			topBorder.hideArrowWhenMaxNumDaysReached = true;
			topBorder.setMaximumDays(patientCreatedDaysAgo);
		}
		
		mealTypeSelector.clear();
		foodModuleInfoArea.clear();
		foodModuleInfoArea.updateChartState();
		
		// No cached history or current-day energy is passed, so the info loader gets nothing to
		// reuse.
		startInfoAreaDataLoader(null, 0, DataLoader.EnergyHistoryAction.ChangeCurrentDay);
		startDataLoader();
	}
	
	private void startInfoAreaDataLoader(List<Float> energyHistory, float currentDayEnergy, DataLoader.EnergyHistoryAction action) {
		infoAreaDataLoader = new FoodInputModuleInfoAreaDataLoader(this,
				patientDB,
				foodModuleInfoArea.foodModuleInfoAreaProgressBar,
				foodModuleInfoArea.goalManagementAreaProgressBar);
		// The input carries the viewed date, today and the chart length, along with whatever
		// cached history and action the caller supplies.
		infoAreaDataLoader.execute(infoAreaDataLoader.new LoaderInputData(app.getCurrentDate().getTime(),
																			app.getTodayDate().getTime(),
																			getNumDays(),
																			energyHistory,
																			currentDayEnergy,
																			action));
	}
	
	private void startDataLoader() {
		dataLoader = new FoodInputModuleDataLoader(this,
				patientDB,
				progressBar);
		dataLoader.execute(dataLoader.new LoaderInputData(app.getCurrentDate().getTime()));
	}
	
	/**
	 * Callback from the meal data loader; maxIntake stored here is later sent as the ENERGY extra
	 * to FoodInputPage.
	 */
	public void updateMealSelector(FoodInputModuleDataLoader.LoaderOutputData data) {
		// Update selector view
		mealTypeSelector.setDate(app.getCurrentDate().getTime());
		
		mealTypeSelector.updateRows(data.mealEvents);
		mealTypeSelector.setEnergy(data.energyList);
		maxIntake = data.maxAllowedCalorieIntake;
		
		mealTypeSelector.notifyDataSetChanged();
	}
	
	/**
	 * Callback from the info area loader; loadHistoryData stores the history and min/max before
	 * the final updateChartState so the chart reads the new values.
	 */
	public void updateInfoArea(FoodInputModuleInfoAreaDataLoader.LoaderOutputData data) {
		foodModuleInfoArea.clear();
		foodModuleInfoArea.setMaxIntakeOnBar(data.maxAllowedCalorieIntake);
		foodModuleInfoArea.addMealIntake(data.totalEnergy, unit);
		foodModuleInfoArea.setEnergyDistribution(data.foodComposition);
		foodModuleInfoArea.setGramDistribution(data.foodComposition, gramUnit);
		
		foodModuleInfoArea.setDesiredEnergyDistribution(FoodItemManager.DesiredMacronutrientDistributionFat, 
													FoodItemManager.DesiredMacronutrientDistributionProtein,
													FoodItemManager.DesiredMacronutrientDistributionCarbs);
		foodModuleInfoArea.updateRegsInfo(data.nData.getNumberOfPendingFoodRegistrations(), data.nData.getTotalNumberOfRegistrations(), data.nData.getNumberOfLightedStars());
		
		loadHistoryData(data.energyHistory, data.minAndMax);
		
		foodModuleInfoArea.updateChartState();
	}
	
	/**
	 * Loaders are stopped before leaving, but unlike onMealTypeClick the interrupted flags are not
	 * recorded and no result is requested.
	 */
	public void onCustomDishClick(View view) {
		cancelInfoAreaDataLoader();
		cancelDataLoader();
		
		// Create intent to navigate to create-dish activity
        Intent intent = new Intent();
        intent.setClass(this, CreateDishPage.class);
        startActivity(intent); 
	}
	
	@Override
	public void onMealTypeClick(MealType mt, String viewId, boolean isTime) {
		selectedMealTypeViewId = viewId;
		selectedMealType = mt;
		// A click with isTime set only records the selection; otherwise both loaders stop, whether
		// each was still running is remembered, and FoodInputPage opens with request code 0.
		if (!isTime) {
			infoAreaLoadInterrupted = cancelInfoAreaDataLoader();
			dataLoadInterrupted = cancelDataLoader();
			
			// Create intent to navigate to input-meal activity
	        Intent intent = new Intent();
	        intent.setClass(this, FoodInputPage.class);
	        intent.putExtra("MEAL_TYPE", mt);
	        intent.putExtra("ENERGY", this.maxIntake);
	        startActivityForResult(intent, 0); 
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			if (resultCode == RESULT_OK && data != null) {
				// The cancel call is the left operand, so it always runs; a restart is needed if a
				// loader is running now or was interrupted when leaving.
				boolean restartInfoAreaDataLoader = cancelInfoAreaDataLoader() || infoAreaLoadInterrupted;
				boolean restartDataLoader = cancelDataLoader() || dataLoadInterrupted;
				
				Date time = (Date)data.getExtras().get("TIME");
				// -1 when the result carries no ENERGY extra.
				double energy = data.getDoubleExtra("ENERGY", -1);
				
				// selectedMealType comes from onMealTypeClick or from the restored instance state
				// after recreation.
				if (time != null) {
					selectedMealType.timestamp = time;
				}
				
				// A rerun data loader rebuilds the selector; otherwise only the edited row's time
				// and energy are patched in place.
				if (restartDataLoader) {
					mealTypeSelector.clear();
					startDataLoader();
				} else {
					mealTypeSelector.updateTimeAndEnergyIfNeeded(selectedMealTypeViewId, selectedMealType.getTime(), energy);
				}
				
				List<Float> eHistory = null;
				float currentDayEnergy = 0;
				foodModuleInfoArea.clear();
				foodModuleInfoArea.updateChartState();
				// Cached history and the selector's energy sum are passed only when neither loader
				// had to restart; otherwise null and 0 go in.
				if (!restartInfoAreaDataLoader && !restartDataLoader) {
					eHistory = energyHistory;
					currentDayEnergy = mealTypeSelector.getSumEnergy();
				}
				
				startInfoAreaDataLoader(eHistory, currentDayEnergy, DataLoader.EnergyHistoryAction.ChangeCurrentDay);
			}
		}
	}
	
	@Override
	public void onRemoveMealType(MealType mealType, Float energy) {
		// Only the info area is recomputed; it reuses the cached history and the selector's
		// current energy sum when the previous info load was not cut short.
		boolean restartInfoAreaDataLoader = cancelInfoAreaDataLoader();
		foodModuleInfoArea.clear();
		foodModuleInfoArea.updateChartState();
		
		if (!restartInfoAreaDataLoader) {
			startInfoAreaDataLoader(energyHistory, mealTypeSelector.getSumEnergy(), DataLoader.EnergyHistoryAction.ChangeCurrentDay);
		} else {
			startInfoAreaDataLoader(null, 0, DataLoader.EnergyHistoryAction.ChangeCurrentDay);
		}
	}
	
	@Override 
	public void onBackPressed() {
		Intent intent = new Intent();
		
		// Make sure not to lose the item editing information
		IntentManager.setItemEditing(intent, IntentManager.isItemEditing(getIntent()));
		
		// With no parent the result is set on this activity; when embedded in a parent activity,
		// the parent receives it.
		if (this.getParent() == null) {
			setResult(RESULT_OK, intent);
		} else {
			// Hosted in a parent activity, so the result goes to the parent
			this.getParent().setResult(RESULT_OK, intent);
		}

		// Finish this view
		finish();
	}
	
	/*---- TopBorderArrowListener   -----*/
	public void onLeftBtnClick() {
		// Stepping a day back lets the info loader shift the cached history with MoveBackward.
		changeDay(DataLoader.EnergyHistoryAction.MoveBackward);
	}
	
	/*---- TopBorderArrowListener   -----*/
	public void onRightBtnClick() {
		changeDay(DataLoader.EnergyHistoryAction.MoveForward);
	}
	
	private void changeDay(DataLoader.EnergyHistoryAction action) {
		topBorder.refreshInfo(app);
		
    	// Only the info loader's status matters here; the data loader is always restarted for the
    	// new day.
    	boolean restartInfoAreaDataLoader = cancelInfoAreaDataLoader();
    	cancelDataLoader();
		
		mealTypeSelector.clear();
		foodModuleInfoArea.clear();
		foodModuleInfoArea.updateChartState();

		// Cached history goes in with the move action unless an info-area load was interrupted,
		// in which case everything is rebuilt. Current-day energy is 0 because the new
		// day's meals are not loaded yet.
		if (!restartInfoAreaDataLoader) {
			startInfoAreaDataLoader(energyHistory, 0, action);
		} else {
			startInfoAreaDataLoader(null, 0, DataLoader.EnergyHistoryAction.ChangeCurrentDay);
		}
		startDataLoader();
	}
	
	private void loadHistoryData(List<Float> energyHistory, Pair<Double, Double> minAndMax) {
		// Worked example with 30 days to load: viewing 40 days ago gives |diff| 40 ≥ 30, so the
		// window starts on the viewed day and currentDay is 0; viewing 5 days ago starts the
		// window at today minus 29 and currentDay is 24.
		int diff = Utils.daysBetween(app.getTodayDate().getTime(), app.getCurrentDate().getTime());
		int daysToLoad = getNumDays();
		Calendar startDate = Calendar.getInstance();
		if (Math.abs(diff) >= daysToLoad) {
			startDate.setTime(DataUtils.getStartDayTime(app.getCurrentDate().getTime()));
		} else {
			startDate.setTime(DataUtils.getStartDayTime(app.getTodayDate().getTime()));
			startDate.add(Calendar.DAY_OF_YEAR, -(daysToLoad - 1));
		}
		
		int currentDay = Utils.daysBetween(startDate.getTime(), DataUtils.getStartDayTime(app.getCurrentDate().getTime()));
		
		this.energyHistory = energyHistory;
		this.minAndMax = minAndMax;
		
		// The chart position is 1-based (25 in the second example), matching dataByDayNumber's
		// dayNumber - 1 index.
		foodModuleInfoArea.updateChartState(daysToLoad, currentDay + 1);
	}

	/**
	 * The chart's goal band runs from zero to the goal energy set in loadData.
	 */
	public Pair<Double, Double> goalsBounds() {
		return new Pair<Double, Double>(0d, foodModuleInfoArea.getGoalEnergy());
	}
	
	/**
	 * Day 1 maps to the first history element; -1 is returned when no history is loaded or that
	 * day's entry is null, and a day past the list's end makes List.get throw.
	 */
	public double dataByDayNumber(int dayNumber) {
		double result = -1;
		
		if (energyHistory != null) {
			Float energy = energyHistory.get(dayNumber - 1);
			if (energy != null) {
				result = energy;
			}
		}
		
		return result;
	}

	public String dateByDayNumber(int dayNumber) {
		return null;
	}
	
	public String unitString() {
		return unit.getName();
	}

	/** (non-Javadoc)
	 * @see com.elrora.mmm.provider.DataChartProvider#unitDecimals()
	 */
	@Override
	public int unitDecimals() {
		return unit.getDecimals();
	}
	
	public Pair<Double, Double> getMinAndMaxValues() {
		return minAndMax;
	}
	
	public List<Double> filteredData() {
		return null;
	}

	   /*---- ActivityTouchListener   -----*/
    @Override
	public void onElementTouch() {
	}

	@Override
    public void onTimeTouch() {
		// The time wheel opens on the timestamp of the meal currently selected in the selector.
		MealType currentMeal = mealTypeSelector.getCurrentMeal();
		
		initTimeWheelUpdater(currentMeal.timestamp);
		
    	wheelManager.showWheel(timeWheelUpdater);
    	
    }
	
	/**
	 * A new updater and listener are created on each time touch.
	 */
	private void initTimeWheelUpdater(Date timeToShow) {
	    timeWheelUpdater = new TimeWheelUpdater(this, timeToShow, this.getResources().getString(R.string.time_wheel_title));
	    timeWheelUpdater.setListener(new TimeWheelTopBorderListener() {
	        
			@Override
	        public void onCancelBtnClick() {
	            wheelManager.hideWheel();

	        }

	        @Override
	        public void onDoneBtnClick(long time) {
	        	// Done stores the new time in the database by measure event id and updates the
	        	// shown row, without restarting any loader.
	        	MealType currentMeal = mealTypeSelector.getCurrentMeal();
	        	if (currentMeal != null) {
	        		currentMeal.timestamp = new Date(time);
	        		patientDB.updateMeasureEventTime(currentMeal.measureEventID, currentMeal.timestamp);
	            	mealTypeSelector.setMealDate(mealTypeSelector.getCurrentView(), currentMeal.timestamp);
	        	}
	            wheelManager.hideWheel();
	        }
	    });
	}
	
	@Override
	public void onAddMealType(MealType mealType, Float energy) {
		boolean restartInfoAreaDataLoader = cancelInfoAreaDataLoader();
		foodModuleInfoArea.clear();
		foodModuleInfoArea.updateChartState();
		
		if (!restartInfoAreaDataLoader) {
			startInfoAreaDataLoader(energyHistory, mealTypeSelector.getSumEnergy(), DataLoader.EnergyHistoryAction.ChangeCurrentDay);
		} else {
			startInfoAreaDataLoader(null, 0, DataLoader.EnergyHistoryAction.ChangeCurrentDay);
		}
	}

	@Override
	public boolean dataAvailable() {
		// An empty history counts as no data, just like a missing one.
		return energyHistory != null && energyHistory.size() > 0;
	}

	@Override
	public String getChartTitle() {
		// The template is filled with the chart length, e.g. 30 when the role is unlimited.
		return TextUtils.expandTemplate(getResources().getText(R.string.fp_my_food_30_days),
				Utils.formatInteger(getNumDays())).toString();
	}
	
	private int getNumDays() {
		int dayLimitation = FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.Food, 
				MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation();
		// Integer.MAX_VALUE marks an unlimited role, which would give an unbounded chart, so the
		// default length is used instead.
		if (dayLimitation == Integer.MAX_VALUE) {
			dayLimitation = DefaultNumDaysToLoad;
		}
		return dayLimitation;
	}
	
}

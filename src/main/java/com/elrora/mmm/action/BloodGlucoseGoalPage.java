/*
 * Shows and edits the blood glucose goal limit, shown in the percent unit, and whether that goal
 * is enabled. loadViews builds the screen and leaves it in a disabled look, and loadData gets the
 * patient database and unit and starts an asynchronous loader. The loader's result is applied
 * through updateData(LoaderOutputData), which sets the stored goal, its enabled flag, the percent
 * unit and the chart. Toggling the switch writes the enabled flag to the database at once; tapping
 * the limit, only while enabled, opens a wheel whose Done button stores the new value. The fields
 * limitNumber, enableGoal and percentUnit hold the state that these callbacks share.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.dataloaders.BloodGlucoseGoalPageDataLoader;
import com.elrora.mmm.listener.DinamicSingleWheelTopBorderListener;
import com.elrora.mmm.listener.ToggleStateListener;
import com.elrora.mmm.manager.WheelManager;
import com.elrora.mmm.widgets.ArrowButton;
import com.elrora.mmm.widgets.DinamicWheelUpdater;
import com.elrora.mmm.widgets.ToggleButton;
import com.elrora.mmm.widgets.infoarea.BloodGlucoseInfoArea;

/**
 * The Class BloodGlucoseGoalPage.
 */
public class BloodGlucoseGoalPage extends ApplicationPage {

	/** The goal limit arrow. */
	private ArrowButton goalLimitArrow;
	
	/** The edit area. */
	private View editArea;
	
	/** The my goal limit. */
	private TextView myGoalLimit;
	
	/** The limit number. */
	private double limitNumber;
	
	/** The toggle button. */
	private ToggleButton toggleButton;

	/** The enable goal. */
	private boolean enableGoal;
	
	/** The wheel manager. */
	private WheelManager wheelManager;
	
	/** The wheel. */
	private DinamicWheelUpdater wheel;
	
	/** The data loader. */
	private BloodGlucoseGoalPageDataLoader dataLoader = null;
	
	/** The percent unit. */
	private UnitDataHolder percentUnit;
	
	/** The bloodGlucose info area. */
	private BloodGlucoseInfoArea bloodGlucoseInfoArea;
	
	/** The patient DB helper. */
	protected PatientDBHelper patientDB;

	@Override
	protected void loadViews() {
		setContentView(R.layout.blood_glucose_control_goal_page);
		myGoalLimit = (TextView)findViewById(R.id.bgcg_mygoallimit_text);
		// Before any data arrives, percentUnit is still null, so the label gets a dash and an
		// empty unit instead of a formatted value.
		myGoalLimit.setText(TextUtils.expandTemplate(getResources().getText(R.string.bgcg_my_goal_limit), "-", ""));
		toggleButton = (ToggleButton)findViewById(R.id.bgcg_toggle);
		goalLimitArrow = (ArrowButton)findViewById(R.id.bgcg_mygoallimit_text_arrow);
		editArea = findViewById(R.id.bg_control_goal_area);
		bloodGlucoseInfoArea = (BloodGlucoseInfoArea)findViewById(R.id.bg_info_area);
		bloodGlucoseInfoArea.hideRegsArea();
		
		toggleButton.addListener(new ToggleStateListener(){
			@Override
			public void onStateChanged(ToggleButton toggleButton) {
				// The change is saved to the database right away, not on leaving the page, and
				// then the label colors and chart follow it.
				enableGoal = toggleButton.isOn();
				patientDB.updateOutputGoalEnabledStatus(MeasurementType.AllBloodGlucose, toggleButton.isOn());
				updateGoalLimit();
				bloodGlucoseInfoArea.setGoalEnabled(enableGoal);
				bloodGlucoseInfoArea.invalidate();
			}

			@Override
			public void onStateStartChanging(ToggleButton toggleButton) { }
		});
		
		// init leaves the toggle disabled, so it cannot be used before the loader reports whether
		// the goal can be activated.
		init();
	}
	
	/**
	 * Resets the goal views to their disabled state.
	 */
	private void init(){
		// These are the same colors updateGoalLimit uses when enableGoal is false.
		myGoalLimit.setTextColor(getResources().getColor(R.color.items_disable_text));
		goalLimitArrow.setColor(getResources().getColor(R.color.items_disable_text));
		toggleButton.setEnabled(false);
		bloodGlucoseInfoArea.invalidate();
		editArea.invalidate();
	}

	@Override
	protected void loadData() {
		initDBHelpers();
		
		// The chart's unit is set before the first load so it is ready when the loaded chart data
		// arrives.
		bloodGlucoseInfoArea.setUnit(patientDB.getUnit(Units.Percent));
		
		updateData();
	}
	
	@Override
	protected void reloadData() {
		updateData();
	}

	/**
	 * Update data.
	 */
	private void updateData() {
		// Cancelling first keeps an earlier, slower load from overwriting this one's results, and
		// init disables the toggle until the new data comes.
		cancelDataLoader();
		init();
		
		dataLoader = new BloodGlucoseGoalPageDataLoader(this, patientDB, bloodGlucoseInfoArea.progressBar);
		// The loader is limited to the number of days allowed for the GoalHandlingBg feature under
		// the user's current role.
		dataLoader.execute(dataLoader.new LoaderInputData(FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.GoalHandlingBg,MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation()));
	}

	/**
	 * Update data.
	 *
	 * @param loadedData the loaded data
	 */
	public void updateData(BloodGlucoseGoalPageDataLoader.LoaderOutputData loadedData) {
		limitNumber = loadedData.goalValue;
		enableGoal = loadedData.enableGoal;
		// percentUnit must be assigned before setGoalLimitNumber below, which reads its decimals
		// and name.
		percentUnit = loadedData.percentUnit;
		
		setGoalLimitNumber(limitNumber);
		// Whether the toggle can be used and whether it shows on are set independently, so a goal
		// can appear on yet be locked.
		toggleButton.setEnabled(loadedData.canActivateGoal);
		toggleButton.setIsOn(enableGoal);
		bloodGlucoseInfoArea.setGoalEnabled(enableGoal);
		
		updateGoalLimit();
		
		bloodGlucoseInfoArea.updateChart(loadedData.chartData, limitNumber);
		
		bloodGlucoseInfoArea.invalidate();
		editArea.invalidate();
	}
	
	/**
	 * Cancel data loader.
	 */
	private void cancelDataLoader(){
		if (dataLoader != null){
			// A cancelled loader may never hide its own progress indicator, so it is hidden here;
			// clearing the field makes a second call do nothing.
			dataLoader.cancel(true);
			dataLoader.hideProgressIndicator();
			dataLoader = null;
		}
	}
	
	/**
	 * Inits DBHelper.
	 */
	private void initDBHelpers(){
		wheelManager = new WheelManager();
		patientDB = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
	}

	/**
	 * Inits the wheel.
	 *
	 * @param number the number
	 */
	private void initWheel(int number) {
		// When the wheel is reused only its current value moves; the suffix, range and decimals
		// keep the values from when it was first built.
		if (wheel != null){
			wheel.setCurrentVal(number);
		}
		else {
			wheel = new DinamicWheelUpdater(this, getResources().getString(R.string.enter_goal_limit));
			wheel.setSuffix(percentUnit.getName());
			wheel.initWheel(0, 100, 5, percentUnit.getDecimals());
			wheel.setCurrentVal(number);
			wheel.setListener(new DinamicSingleWheelTopBorderListener() {		
				@Override
				public void onDoneBtnClick(double result) {
					// Done updates the field, the label, the chart line and the database before
					// closing the wheel.
					limitNumber = result;
					setGoalLimitNumber(result);
					bloodGlucoseInfoArea.updateGoal(result);
					
					patientDB.updateOutputGoalValue(MeasurementType.AllBloodGlucose, Units.MillimolPerLiter, result);
					
					wheelManager.hideWheel();
				}
				
				@Override
				public void onCancelBtnClick() {
					wheelManager.hideWheel();
					
				}
			});
		}
	}
	
	/**
	 * On my goal limit.
	 *
	 * @param view the view
	 */
	public void onMyGoalLimit(View view){
		if (enableGoal){
			// The cast truncates, so a stored 72.5 opens the wheel at 72.
			initWheel((int)limitNumber);
			wheelManager.showWheel(wheel);
		}
	}
	
	/**
	 * Sets the goal limit number.
	 *
	 * @param number the new goal limit number
	 */
	private void setGoalLimitNumber(double number){
		myGoalLimit.setText( TextUtils.expandTemplate(getResources().getText(R.string.bgcg_my_goal_limit),Utils.formatValue(number, percentUnit.getDecimals()), percentUnit.getName()) );
	}
	
	/**
	 * Update goal limit.
	 */
	private void updateGoalLimit(){
		// Enabled and disabled states differ only in these two colors; the tap handler checks
		// enableGoal separately.
		myGoalLimit.setTextColor(enableGoal ? getResources().getColor(R.color.items_stroke)  : getResources().getColor(R.color.items_disable_text));
		goalLimitArrow.setColor(enableGoal ? getResources().getColor(R.color.arrow_button) : getResources().getColor(R.color.items_disable_text));
	}
	
	@Override
	public void onBackPressed() {
		Intent result = new Intent();
		// Inside an activity group the result must be set on the parent activity, which is the one
		// that returns it.
		if (getParent() == null)
			setResult(Activity.RESULT_OK, result);
		else
			getParent().setResult(Activity.RESULT_OK, result);
		finish();
	}
}

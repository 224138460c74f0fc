/*
 * Shows a summary of the patient's goals: target weight and weekly rate, the blood glucose control
 * goal, exercise and weekly step goal counts, and the maximum calorie intake. loadData opens the
 * patient database and reads the goal limits and counts into fields. It then calls
 * loadDataToComponents, which formats those fields into the layout's text views. Click handlers
 * open the matching goal pages with request code 0, and the weight and blood glucose pages are
 * gated by role authorization. When a child page returns RESULT_OK, onActivityResult runs loadData
 * again to refresh the screen.
 */
package com.elrora.mmm.action;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.manager.MeasurementManager;
import com.elrora.mmm.widgets.dialog.UpgradeDialog;

public class GoalsPage extends ApplicationPage {
	/**
	 * Weekly weight change rate from the weight goal; a value equal to 0.0 switches the display to
	 * "maintain weight" wording.
	 */
	private double weekRateWeight;
	private double kcalSum;
	private int exercisesCount;
	private int stepCounerCount;
	private boolean goalWeightEnabled;
	private boolean goalBloodEnabled;
	private double goalWeight;
	/**
	 * Upper limit of the blood glucose goal, displayed with the percent unit's decimals and name.
	 */
	private double controlGoal;
	/**
	 * Cached in loadData and reused in loadDataToComponents for decimal places and the unit label
	 * of every weight value.
	 */
	private UnitDataHolder weightUnit;

	protected MeasurementManager measurementManager;
	protected PatientDBHelper patientDB;

	@Override
	protected void loadViews() {
		setContentView(R.layout.weight_loss_plan);
		initGreenTitleAndButton();
	}

	private void initGreenTitleAndButton() {
		// Extras are null when the page is started without any, so the check avoids a
		// NullPointerException; a missing "fromSettings" key reads as false.
		if (this.getIntent().getExtras() != null) {
			boolean fromSettings = this.getIntent().getExtras().getBoolean("fromSettings");

			if (fromSettings) {
				findViewById(R.id.wlp_title_area).setVisibility(View.GONE);
				findViewById(R.id.wlp_button_go).setVisibility(View.GONE);
			}
		}

	}

	@Override
	protected void loadData() {
		// Must run first because every query below and in loadDataToComponents goes through
		// patientDB.
		initDBHelpers();
		weightUnit = this.patientDB.getMeasurementTypeUnit(MeasurementType.Weight);

		// The weight goal is requested in the user's weight unit so its limits can be shown
		// without conversion.
		OutputVarGoalDataHolder goalWgt = patientDB.selectOutputGoalLimits(MeasurementType.Weight, weightUnit.getUnit());
		OutputVarGoalDataHolder goalBld = patientDB.selectOutputGoalLimits(MeasurementType.AllBloodGlucose,
				Units.MillimolPerLiter);

		weekRateWeight = goalWgt.getWeekRate();
		// The goal's upper limit serves as the displayed target weight.
		goalWeight = goalWgt.upperLimit;
		kcalSum = patientDB.selectMaxAllowedCalorieIntake();
		exercisesCount = patientDB.selectTotalNumberOfExercisesInRegime();
		stepCounerCount = patientDB.selectTotalNumberOfWeeklyStepGoals();
		controlGoal = goalBld.upperLimit;

		goalWeightEnabled = goalWgt.isEnabled();
		goalBloodEnabled = goalBld.isEnabled();

		// Runs only after every field above is assigned, since it reads them all.
		loadDataToComponents();
	}

	/**
	 * Left empty; refreshing happens through onActivityResult calling loadData.
	 */
	@Override
	protected void reloadData() {
	}

	private void loadDataToComponents() {
		TextView goalWeightText = (TextView) findViewById(R.id.wlp_mygoalweight);
		TextView weekWeightText = (TextView) findViewById(R.id.wlp_myweekly_weight_loss);
		TextView exercisesText = (TextView) findViewById(R.id.wlp_exercises);
		TextView stepCounterText = (TextView) findViewById(R.id.wlp_step_counter);
		TextView kcalSumText = (TextView) findViewById(R.id.wlp_kcal_sum);
		TextView bloodGlucoseText = (TextView) findViewById(R.id.wlp_blood);
		TextView controlGoalText = (TextView) findViewById(R.id.wlp_blood_control_goal);

		UnitDataHolder energyUnit = this.patientDB.getMeasurementTypeUnit(MeasurementType.FoodEnergy);
		UnitDataHolder percentUnit = this.patientDB.getUnit(Units.Percent);

		if (goalWeightEnabled) {
			goalWeightText.setTextColor(getResources().getColor(R.color.items_stroke));

			// For example, a rate of 0.0 hides the weekly line and shows only the target weight
			// with the maintain template.
			if (DataUtils.doubleEquals(weekRateWeight, 0.0)) {
				weekWeightText.setVisibility(View.GONE);
				goalWeightText.setText(TextUtils.expandTemplate(
						this.getResources().getText(R.string.wlp_maintain_weight),
						Utils.formatValue(goalWeight, weightUnit.getDecimals()), weightUnit.getName()));
			} else {
				// Set explicitly because an earlier load with a zero rate or a disabled goal may
				// have hidden this view.
				weekWeightText.setVisibility(View.VISIBLE);
				weekWeightText.setText(TextUtils.expandTemplate(
						this.getResources().getText(R.string.wlp_week_weight),
						Utils.formatValue(weekRateWeight, weightUnit.getDecimals()), weightUnit.getName()));
				goalWeightText.setText(TextUtils.expandTemplate(this.getResources().getText(R.string.wlp_goal_weight),
						Utils.formatValue(goalWeight, weightUnit.getDecimals()), weightUnit.getName()));
			}
		} else {
			// A disabled weight goal hides the weekly rate and shows the "disabled" text in the
			// disabled color.
			weekWeightText.setVisibility(View.GONE);
			goalWeightText.setTextColor(getResources().getColor(R.color.items_disable_text));
			goalWeightText.setText(TextUtils.expandTemplate(this.getResources().getText(R.string.wlp_weight_goal),
					this.getResources().getText(R.string.disabled)));
		}

		if (goalBloodEnabled) {
			controlGoalText.setText(TextUtils.expandTemplate(this.getResources().getText(R.string.wlp_goal_control),
					Utils.formatValue(controlGoal, percentUnit.getDecimals()), percentUnit.getName()));
			bloodGlucoseText.setTextColor(getResources().getColor(R.color.items_stroke));
			controlGoalText.setTextColor(getResources().getColor(R.color.items_stroke));
		} else {
			// An empty third argument leaves the template's unit slot blank next to the "disabled"
			// text.
			controlGoalText.setText(TextUtils.expandTemplate(this.getResources().getText(R.string.wlp_goal_control),
					this.getResources().getText(R.string.disabled), ""));
			bloodGlucoseText.setTextColor(getResources().getColor(R.color.items_disable_text));
			controlGoalText.setTextColor(getResources().getColor(R.color.items_disable_text));
		}

		exercisesText.setText(TextUtils.expandTemplate(this.getResources().getText(R.string.wlp_exercises),
				Utils.formatInteger(exercisesCount)));

		stepCounterText.setText(TextUtils.expandTemplate(this.getResources().getText(R.string.wlp_stepcounter),
				Utils.formatInteger(stepCounerCount)));

		kcalSumText.setText(TextUtils.expandTemplate(this.getResources().getText(R.string.wlp_kcal),
				Utils.formatValue(kcalSum, energyUnit.getDecimals()), energyUnit.getName()));
	}

	private void initDBHelpers() {
		patientDB = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());

	}

	public void onWeightClick(View v) {
		// Authorization is checked against the current role on each click, so role changes take
		// effect without reopening the page.
		if (FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.GoalHandlingWeight,
				MMMApplication.getConfiguration().getCurrentRole(getApplicationContext()))) {
			Intent intent = new Intent();
			intent.setClass(this, WeightGoalPage.class);
			// Request code 0 is what onActivityResult matches to trigger a reload.
			startActivityForResult(intent, 0);
		} else {
			UpgradeDialog messageBox = new UpgradeDialog(this);
			messageBox.show();
		}
	}

	public void onBloodGlucoseClick(View v) {
		if (FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.GoalHandlingBg,
				MMMApplication.getConfiguration().getCurrentRole(getApplicationContext()))) {
			Intent intent = new Intent();
			intent.setClass(this, BloodGlucoseGoalPage.class);
			startActivityForResult(intent, 0);
		} else {
			UpgradeDialog messageBox = new UpgradeDialog(this);
			messageBox.show();
		}
	}

	public void onExercisesClick(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ExercisesPlanPage.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * Also uses request code 0, so returning from the home page with RESULT_OK refreshes this page
	 * too.
	 */
	public void onGoClick(View v) {
		Intent intent = new Intent();
		intent.setClass(this, HomePage.class);
		startActivityForResult(intent, 0);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Canceled or other results leave the displayed values unchanged.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			loadData();
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();

		// When the page is hosted inside a parent activity, the result must be set on the parent
		// for the caller to receive it.
		if (this.getParent() == null) {
			this.setResult(RESULT_OK, intent);
		} else {
			this.getParent().setResult(RESULT_OK, intent);
		}
		super.onBackPressed();
	}
}

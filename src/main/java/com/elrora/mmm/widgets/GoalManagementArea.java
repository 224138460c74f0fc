/*
 * Inflates a goal panel and keeps three energy figures behind it: the day's goal, the day's total
 * intake, and the current section's energy. setGoalEnergy stores the first two.
 * setEnergySectionValue and updateMealEnergySectionValue change the section and rewrite the "left
 * to eat" text and the intake bar. The bar shows the day total with the section marked as
 * selected. Since goalEnergy starts at 0, setGoalEnergy should come before the section updates for
 * the remaining text to make sense.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrora.data.dataholders.FoodCompositionDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;

public class GoalManagementArea extends RelativeLayout {

	private TextView areaTitle;
	public ProgressBar goalManagementAreaProgressBar;
	protected IntakeEnergyBar intakeEnergyBar;
	private TextView energySectionValueTitle, energySectionValueUnit;
	private PieChart pieChart;
	private TextView leftEnergy;
	/**
	 * Energy of the current section, already counted inside totalDayEnergy when updated through
	 * updateMealEnergySectionValue.
	 */
	private double mEnergySectionValue = 0.0;
	private double goalEnergy, totalDayEnergy;

	public GoalManagementArea(Context context) {
		super(context);
		// Inflation has to come first, because loadView looks up the children that the layout
		// adds.
		initInflance(context);
		loadView();
	}

	public GoalManagementArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		initInflance(context);
		loadView();
	}

	public GoalManagementArea(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initInflance(context);
		loadView();
	}

	/**
	 * The remaining energy is computed from this value alone, not from the day total, and
	 * totalDayEnergy is left unchanged.
	 */
	public void setEnergySectionValue(double energy, UnitDataHolder unit) {
		mEnergySectionValue = energy;
		energySectionValueTitle.setText(Utils.formatValue(energy, unit.getDecimals()));

		setLeftEnergy(energy, unit);
		updateEnergyBar();
	}
	
	/**
	 * Replaces the section's old contribution in the day total. With total 1500, old section 400
	 * and new 550, the total becomes 1650; against a goal of 2000 the text reports 350 left.
	 */
	public void updateMealEnergySectionValue(double energy, UnitDataHolder unit) {
		totalDayEnergy -= mEnergySectionValue;
		totalDayEnergy += energy;
		mEnergySectionValue = energy;
		energySectionValueTitle.setText(Utils.formatValue(energy, unit.getDecimals()));

		setLeftEnergy(totalDayEnergy, unit);
		updateEnergyBar();
	}

	public double getEnergySectionValue() {
		return mEnergySectionValue;
	}

	private void loadView() {
		areaTitle = (TextView) findViewById(R.id.fia_wimf_title);
		intakeEnergyBar = (IntakeEnergyBar) findViewById(R.id.fia_energy_bar);
		energySectionValueTitle = (TextView) findViewById(R.id.fia_calories_value);
		energySectionValueUnit = (TextView) findViewById(R.id.fia_calories_unit);
		pieChart = (PieChart) findViewById(R.id.fip_area_pie_chart);
		leftEnergy = (TextView) findViewById(R.id.fia_left_energy);
		goalManagementAreaProgressBar = (ProgressBar) findViewById(R.id.fimga_progress_bar);
	}

	public void setEnergyDistribution(FoodCompositionDataHolder energyDistribution) {
		pieChart.setFat((float) (energyDistribution.getFatEnergyDistr()));
		pieChart.setCarb((float) (energyDistribution.getCarbEnergyDistr()));
		pieChart.setProt((float) (energyDistribution.getProtEnergyDistr()));
		pieChart.invalidate();
	}

	public void setDesiredEnergyDistribution(float fat, float protein, float carbs) {
		pieChart.setDesiredDistributionByEnergy(fat, protein, carbs);
		pieChart.invalidate();
	}
	
	private void setLeftEnergy(double currentEnergy, UnitDataHolder unit){
		// Zero counts as still able to eat. A negative value shows the over-eaten template with
		// the amount turned positive, so a goal of 1600 and a total of 1650 shows 50.
		double leftEnergyVal = goalEnergy - currentEnergy;

		if (leftEnergyVal >= 0) {
			// expandTemplate fills ^1 with the formatted amount and ^2 with the unit name.
			leftEnergy.setText(TextUtils.expandTemplate(getResources().getText(R.string.fp_can_eat), Utils.formatValue(leftEnergyVal, unit.getDecimals()), getResources().getString(unit.getUnit().getResourceId())));
		} else {
			leftEnergy.setText(TextUtils.expandTemplate(getResources().getText(R.string.fp_eaten_much), Utils.formatValue(-leftEnergyVal, unit.getDecimals()), getResources().getString(unit.getUnit().getResourceId())));
		}
	}

	public void setMealTypeToAreaTitle(String mealTypeName) {
		// The title resource is a format string that receives the meal type name.
		areaTitle.setText(String.format(getResources()
				.getString(R.string.fp_wats_in_my_meal), mealTypeName));
	}

	public double getGoalEnergy() {
		return goalEnergy;
	}

	/**
	 * Both values are stored together and the bar is refreshed, but the remaining-energy text is
	 * not; it changes on the next section update.
	 */
	public void setGoalEnergy(double goalEnergy, double totalDayEnergy) {
		this.goalEnergy = goalEnergy;
		this.totalDayEnergy = totalDayEnergy;
		updateEnergyBar();
	}
	
	public double getTotalDayEnergy() {
		return totalDayEnergy;
	}

	public void setMaxIntakeOnBar(double maxIntake) {
		intakeEnergyBar.setMaxEnergy(maxIntake);
	}

	public void updateEnergyBar() {
		intakeEnergyBar.setCurrentEnergy(totalDayEnergy);
		intakeEnergyBar.setSelectedEnergy(mEnergySectionValue);
		// The region is in the bar's own coordinates, so the whole bar is redrawn.
		intakeEnergyBar.invalidate(0, 0, intakeEnergyBar.getWidth(),
				intakeEnergyBar.getHeight());
	}
	
	/**
	 * Subclasses may inflate a different layout, but it must contain every id that loadView looks
	 * up, or those fields stay null.
	 */
	protected void initInflance(Context context){
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.foodinputmodule_goalmanagementarea, this);
	}
	
	public void hideIntakeEnergyBar(){
		intakeEnergyBar.setVisibility(View.GONE);
		leftEnergy.setVisibility(View.GONE);
		// With the bar and text gone and taking no space, CENTER_VERTICAL re-centres the unit
		// label, and setting the params again requests a new layout.
		LayoutParams lp = (LayoutParams)energySectionValueUnit.getLayoutParams();
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		energySectionValueUnit.setLayoutParams(lp);
	}
}

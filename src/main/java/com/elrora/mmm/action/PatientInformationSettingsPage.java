/*
 * Shows and edits the patient's age, weight, height and gender. loadViews binds the text views and
 * fills genderTexts. loadData reads the stored values, with height in centimeters and weight in
 * the unit set for the weight measurement type, and displays them. On first use each click handler
 * builds its wheel; later it only resets the wheel to the current value, then shows it. Done
 * writes the value to the database, the matching field and its label, so the fields track what was
 * last saved.
 */
package com.elrora.mmm.action;

import android.view.View;
import android.widget.TextView;

import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.listener.DinamicSingleWheelTopBorderListener;
import com.elrora.mmm.listener.DoubleWheelTopBorderListener;
import com.elrora.mmm.manager.WheelManager;
import com.elrora.mmm.widgets.DinamicWheelUpdater;
import com.elrora.mmm.widgets.SingleWheelUpdater;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PatientInformationSettingsPage extends ApplicationPage {
	private TextView ageText, weightText, weightUnitText, heightText, heightUnitText, genderText;
	private UnitDataHolder weightUnit, heightUnit;
	private PatientDBHelper patientDB;
	private WheelManager wheelManager;
	private DinamicWheelUpdater ageWheel, heightWheel, weightWheel;
	private SingleWheelUpdater<String> genderWheel;

	private int age;
	private double weight;
	private double height;
	private boolean isFemale;
	/**
	 * Index 0 is female and 1 is male. loadData, initGenderWheel, updateGender and the Done check
	 * leftValue == 0 all rely on this order.
	 */
	private List<String> genderTexts = new ArrayList<String>(2);

	@Override
	protected void loadViews() {
		setContentView(R.layout.patient_information_page);

		ageText = (TextView) findViewById(R.id.sp_patient_information_age);

		weightText = (TextView) findViewById(R.id.sp_patient_information_weight);
		weightUnitText = (TextView) findViewById(R.id.sp_patient_information_weight_unit);

		heightText = (TextView) findViewById(R.id.sp_patient_information_height);
		heightUnitText = (TextView) findViewById(R.id.sp_patient_information_height_unit);

		genderText = (TextView) findViewById(R.id.sp_patient_information_gender);

		genderTexts.add(getResources().getString(R.string.gender_Female));
		genderTexts.add(getResources().getString(R.string.gender_male));
	}

	@Override
	protected void loadData() {
		initDBHelpers();

		// Height is always read in centimeters, while weight uses the unit configured for weight.
		heightUnit = patientDB.getUnit(Units.Centimeter);
		weightUnit = patientDB.getMeasurementTypeUnit(MeasurementType.Weight);

		age = patientDB.selectAge();
		weight = patientDB.selectInitialWeight(weightUnit.getUnit());
		height = patientDB.selectHeight(heightUnit.getUnit());
		isFemale = patientDB.isFemale();

		// Age is shown with no decimals.
		ageText.setText(Utils.formatValue(age, 0));

		weightText.setText(Utils.formatValue(weight, weightUnit.getDecimals()));
		weightUnitText.setText(weightUnit.getName());

		heightText.setText(Utils.formatValue(height, heightUnit.getDecimals()));
		heightUnitText.setText(heightUnit.getName());

		genderText.setText(isFemale ? genderTexts.get(0) : genderTexts.get(1));
	}

	/**
	 * Does nothing: the values are read only in loadData, and edits update the fields and labels
	 * directly.
	 */
	@Override
	protected void reloadData() {
	}

	public void onAgeClick(View v) {
		initAgeWheel();
		wheelManager.showWheel(ageWheel);
	}

	public void onWeightClick(View v) {
		initWeightWheel();
		wheelManager.showWheel(weightWheel);
	}

	public void onHeightClick(View v) {
		initHeightWheel();
		wheelManager.showWheel(heightWheel);
	}

	public void onGenderClick(View v) {
		initGenderWheel();
		wheelManager.showWheel(genderWheel);
	}

	/**
	 * Age wheel runs from 1 to 100 in steps of 1, with no decimals.
	 */
	private void initAgeWheel() {
		if (ageWheel != null) {
			ageWheel.setCurrentVal(age);
		} else {
			ageWheel = new DinamicWheelUpdater(this, getResources().getString(R.string.sp_age_wheel_title));
			ageWheel.setSuffix(getResources().getString(R.string.sp_patient_information_age_unit));
			ageWheel.initWheel(1, 100, 1, 0);
			ageWheel.setCurrentVal(age);
			ageWheel.setListener(new DinamicSingleWheelTopBorderListener() {

				@Override
				public void onCancelBtnClick() {
					wheelManager.hideWheel();
				}

				@Override
				public void onDoneBtnClick(double value) {
					// The cast drops any fractional part before storing.
					updateAge((int) value);
					wheelManager.hideWheel();
				}
			});
		}
	}

	private void initWeightWheel() {
		if (weightWheel != null) {
			weightWheel.setCurrentVal(weight);
		} else {
			// The valid weight range is rounded inward, so a minimum of 2.4 becomes 3 and a
			// maximum of 250.8 becomes 250.
			int limitLow = (int) Math.ceil(Utils.getValidMeasurementTypeRange(MeasurementType.Weight, weightUnit.getUnit()).getMin());
			int limitHigh = (int) Math.floor(Utils.getValidMeasurementTypeRange(MeasurementType.Weight, weightUnit.getUnit()).getMax());
			weightWheel = new DinamicWheelUpdater(this, getResources().getString(R.string.sp_weight_wheel_title));
			weightWheel.setSuffix(weightUnit.getName());
			weightWheel.initWheel(limitLow, limitHigh, 1, weightUnit.getDecimals());
			weightWheel.setCurrentVal(weight);
			weightWheel.setListener(new DinamicSingleWheelTopBorderListener() {

				@Override
				public void onCancelBtnClick() {
					wheelManager.hideWheel();
				}

				@Override
				public void onDoneBtnClick(double value) {
					updateWeight(value);
					wheelManager.hideWheel();
				}
			});
		}
	}

	private void initHeightWheel() {
		if (heightWheel != null) {
			heightWheel.setCurrentVal(height);
		} else {
			heightWheel = new DinamicWheelUpdater(this, getResources().getString(R.string.sp_height_wheel_title));
			heightWheel.setSuffix(heightUnit.getName());
			// Fixed range of 100 to 210, with the decimals of the centimeter unit.
			heightWheel.initWheel(100, 210, 1, heightUnit.getDecimals());
			heightWheel.setCurrentVal(height);
			heightWheel.setListener(new DinamicSingleWheelTopBorderListener() {

				@Override
				public void onCancelBtnClick() {
					wheelManager.hideWheel();
				}

				@Override
				public void onDoneBtnClick(double value) {
					updateHeight(value);
					wheelManager.hideWheel();
				}
			});
		}
	}

	private void initGenderWheel() {
		if (genderWheel != null) {
			genderWheel.setCurVal(isFemale ? genderTexts.get(0) : genderTexts.get(1));
		} else {
			genderWheel = new SingleWheelUpdater<String>(this, getResources().getString(R.string.sp_gender_wheel_title));
			genderWheel.setValues(genderTexts);
			genderWheel.setCurVal(isFemale ? genderTexts.get(0) : genderTexts.get(1));
			// Makes the back control of the gender wheel visible.
			genderWheel.setBackVisible(true);
			genderWheel.setListener(new DoubleWheelTopBorderListener() {

				@Override
				public void onCancelBtnClick() {
					wheelManager.hideWheel();
				}

				@Override
				public void onDoneBtnClick(int leftValue, int rightValue) {
					// Index 0 on the left wheel is female, by the order of genderTexts.
					updateGender(leftValue == 0);
					wheelManager.hideWheel();
				}
			});
		}
	}

	private void initDBHelpers() {
		// The wheel manager is created here, so the click handlers depend on loadData having run.
		wheelManager = new WheelManager();
		patientDB = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
	}
	
	private void updateAge(int age){
		this.age = age;
		
		Calendar calendar = Calendar.getInstance();
		// Stored as a birth date, the current time minus the age in years; age 40 gives the same
		// day and time 40 years earlier.
		calendar.add(Calendar.YEAR, -age);
		
		patientDB.updateAge(calendar.getTime());
		
		ageText.setText(Utils.formatInteger(age));
	}
	
	private void updateWeight(double weight){
		this.weight = weight;
		
		// Weight is stored with its unit, so it matches the unit it was read in.
		patientDB.updateInitialWeight(this.weight, weightUnit.getUnit());
		
		weightText.setText(Utils.formatValue(weight, weightUnit.getDecimals()));
	}
	
	private void updateHeight(double height){
		this.height = height;
		
		// Height is stored truncated to an int, so 175.6 is saved as 175, while the field and
		// label keep 175.6.
		patientDB.updateHeight((int) height);
		
		heightText.setText(Utils.formatValue(this.height, heightUnit.getDecimals()));
	}
	
	private void updateGender(boolean isFemale){
		this.isFemale = isFemale;
		
		// The label text comes from genderTexts, index 0 for female and 1 for male.
		patientDB.updateGender(this.isFemale);
		
		genderText.setText(this.isFemale ? genderTexts.get(0) : genderTexts.get(1));
	}
}

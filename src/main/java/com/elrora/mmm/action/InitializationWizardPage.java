/*
 * Runs a first-use setup wizard: a ViewFlipper of pages, each holding a wheel picker for gender,
 * age, height, current weight, goal weight or weekly loss rate, preset from values already in the
 * patient database. A wheel's Done button stores the picked entry in a field of this activity and
 * flips forward, while Cancel flips back, and the blocked flag drops taps while a flip animates.
 * Confirming the weight rebuilds the goal-weight choices below it and shows a BMI stairs view,
 * which is redrawn half a second after the goal wheel stops. Done on the last page writes every
 * field to the database and opens GoalsPage.
 */
package com.elrora.mmm.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.listener.DoubleWheelTopBorderListener;
import com.elrora.mmm.listener.OnWheelStopListener;
import com.elrora.mmm.manager.MeasurementManager;
import com.elrora.mmm.manager.WheelManager;
import com.elrora.mmm.widgets.BMIStairs;
import com.elrora.mmm.widgets.SingleWheelUpdater;
import com.elrora.mmm.widgets.TopBorder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class InitializationWizardPage extends Activity {

	/**
	 * One constant per wheel step, captured by each wheel's listener so saveGoalValue knows which
	 * field to fill; EXERCISE stores nothing.
	 */
	private enum GoalType {
		GENDER, AGE, HEIGHT, WEIGHT, GOAL_WEIGHT, WEEK_WEIGHT, EXERCISE
	}

	/**
	 * Mirrors the flipper's displayed child: it changes together with each showNext or
	 * showPrevious and is compared with the child count to spot the last page.
	 */
	private ViewFlipper goalPageContainer;
	private int currentGoalIndex = 0;
	/**
	 * True from the start of a flip until its in-animation ends, so Done or Cancel taps during the
	 * slide cannot skip pages or put currentGoalIndex out of step.
	 */
	private boolean blocked;

	private SingleWheelUpdater<String>	genderWheel;
	private SingleWheelUpdater<Integer>	ageWheel;
	private SingleWheelUpdater<Integer>	heightWheel;
	private SingleWheelUpdater<Integer>	weightWheel;
	private SingleWheelUpdater<Integer>	goalWeightWheel;
	private SingleWheelUpdater<Float>	weekWeightWheel;

	private BMIStairs bmi;

	private TopBorder topBorder;

	protected PatientDBHelper patientDB;
	protected WheelManager wheelManager;

	/**
	 * Set by the WEIGHT step; it bounds the goal wheel to values below it and, with heightVal,
	 * gives currentBMI.
	 */
	private int currentWeight = 0;
	/**
	 * Goal weight preselected on the goal wheel, chosen by getGoalWeight when the current weight
	 * is confirmed.
	 */
	private int weightForGoal = 0;
	private double currentBMI;

	private Handler stopHandler;
	/**
	 * The what code of the last posted wheel-stop message, kept so onWheelStart can cancel it.
	 */
	private int currentHandlerMsgIndex;
	
	private boolean	isFemaleVal;
	private Date	birthDate;
	private int		heightVal;
	private int		goalWeightVal;
	private float	weekWeightVal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goal_settings);

		// Runs on the main thread after the wheel-stop delay; msg.what is the goal wheel's resting
		// index, so the goal weight and its BMI are read from that slot and drawn against the
		// current BMI.
		stopHandler = new Handler () {
			@Override
			public void handleMessage(Message msg) {
				goalWeightVal = (Integer)goalWeightWheel.getValues().get(msg.what);
				double goalBMI = patientDB.selectBMI(goalWeightVal, heightVal);
				bmi.enableBMIByValue(currentBMI, goalBMI);
				bmi.forceBMIsToDraw();
				bmi.invalidate();
			};
		};

		// The DB helper must exist before the wheels are built, since each reads its preset from
		// patientDB; loadData then sets goalWeightVal after the goal wheel was first filled.
		initDBHelpers();
		initComponents();
		loadData();
	}
	
	private void loadData() {
		// Stored upper goal limit, truncated to an int; getGoalWeight prefers it as the default
		// goal when it is non-zero and not above the current weight.
		goalWeightVal = (int)patientDB.selectOutputGoalLimits(MeasurementType.Weight, Units.Kilogram).upperLimit;
	}

	private void initComponents() {

		goalPageContainer = (ViewFlipper) findViewById(R.id.goal_page_container);
		
		/**
		 * Top Border
		 */
		topBorder = (TopBorder) findViewById(R.id.topBorder);
		topBorder.setTitle(getResources().getString(R.string.app_name));
		topBorder.setSecondTitle(getResources().getString(R.string.setup));

		/**
		 * Goal wizard
		 */

		// Gender Wheel
		initGenderWheel();

		// Age Wheel
		initAgeWheel();

		// Height Wheel
		initHeightWheel();

		// Weight Wheel
		initWeightWheel();

		// Goal Weight Wheel
		initGoalWeightWheel();

		// Plan Weight / Week Wheel
		initWeekWeightWheel();

	}

	private void initDBHelpers() {
		wheelManager = new WheelManager();
		patientDB = PatientDBHelper.getInstance(getApplicationContext(),
				MMMApplication.getConfiguration());

	}
	
	/**
	 * On the last child it saves everything and opens GoalsPage with request code 0, leaving this
	 * activity and its index in place; otherwise it slides left to the next child.
	 */
	private void showNextGoal() {
		if (!blocked) {
			if (currentGoalIndex >= goalPageContainer.getChildCount() - 1) {
				saveAllGoals();
				
				Intent intent = new Intent();
				intent.setClass(this, GoalsPage.class);

				this.startActivityForResult(intent, 0);

			} else {
				blocked = true;
				currentGoalIndex++;
				goalPageContainer.setInAnimation(AnimationUtils.loadAnimation(
						goalPageContainer.getContext(),
						R.anim.push_left_in));
				goalPageContainer.setOutAnimation(AnimationUtils
						.loadAnimation(goalPageContainer.getContext(),
								R.anim.push_left_out));
				// loadAnimation returns a new Animation each time, so the listener is attached
				// afresh; without it blocked would stay true and stop all further steps.
				goalPageContainer.getInAnimation().setAnimationListener(nextAnimationListener);
				goalPageContainer.showNext();
			}
		}
	}

	private void showPrevGoal() {
		// On the first page Cancel does nothing.
		if (currentGoalIndex != 0) {
			if (!blocked) {
				blocked = true;
				currentGoalIndex--;
				goalPageContainer.setInAnimation(AnimationUtils.loadAnimation(
						goalPageContainer.getContext(),
						R.anim.push_right_in));
				goalPageContainer.setOutAnimation(AnimationUtils
						.loadAnimation(goalPageContainer.getContext(),
								R.anim.push_right_out));
				goalPageContainer.getInAnimation().setAnimationListener(previousAnimationListener);
				goalPageContainer.showPrevious();
			}
		}
	}
	
	private Animation.AnimationListener nextAnimationListener =  new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			blocked = false;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	};
	
	private Animation.AnimationListener previousAnimationListener =  new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			// currentGoalIndex has already been decreased when this runs, so 3 is the page being
			// shown, not the page being left.
			if (currentGoalIndex == 3)
				bmi.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationEnd(Animation animation) {				
			blocked = false;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	};

	/**
	 * wheel1State is the index of the picked entry in that wheel's value list; wheel2State is not
	 * used here.
	 */
	private DoubleWheelTopBorderListener getWheelListener(final GoalType goalType) {
		return new DoubleWheelTopBorderListener() {
			@Override
			public void onDoneBtnClick(int wheel1State, int wheel2State) {
				// Save the value of the current wheel
				saveGoalValue(goalType, wheel1State);
				
				// Both BMI markers start at the current BMI, and the goal marker later moves
				// through stopHandler; heightVal holds the height saved by the HEIGHT step's Done,
				// or 0 if none was confirmed.
				if (goalType == GoalType.WEIGHT) {
					bmi.disableBMI();
					currentBMI = patientDB.selectBMI(currentWeight, heightVal);
					bmi.enableBMIByValue(currentBMI, currentBMI);
					bmi.forceBMIsToDraw();
					bmi.setVisibility(View.VISIBLE);
				}
				showNextGoal();
			}

			@Override
			public void onCancelBtnClick() {
				showPrevGoal();
			}
		};
	}

	private void saveGoalValue(GoalType goalType, int wheelState) {
		switch (goalType) {
		case GENDER:
			// Index 0 is female because initGenderWheel lists the female string first.
			isFemaleVal = wheelState == 0;
			return;
		case AGE:
			// The wheel gives years, which are kept as a birth date computed by ageToBithDate.
			birthDate = ageToBithDate(ageWheel.getValues().get(wheelState));
			return;
		case HEIGHT:
			heightVal = heightWheel.getValues().get(wheelState);
			return;
		case WEIGHT:
			// Rebuilding the goal wheel here keeps its choices below the weight just picked; for
			// example 80 gives choices 45 to 79 and a default from getGoalWeight.
			currentWeight = weightWheel.getValues().get(wheelState);
			weightForGoal = getGoalWeight();
			initGoalWeightWheelValues();
			return;	
		case GOAL_WEIGHT:
			// No goal below the current weight can be picked; keep the one the wheel was set to.
			goalWeightVal = goalWeightWheel.getValues().isEmpty() ? weightForGoal
					: goalWeightWheel.getValues().get(wheelState);
			return;
		case WEEK_WEIGHT:
			weekWeightVal = weekWeightWheel.getValues().get(wheelState);
			return;
		case EXERCISE:
			return;
		}
	}

	/**
	 * Weight values are passed as kilograms, and the current weight is stored both as the goal's
	 * starting value and as the initial weight.
	 */
	private void saveAllGoals() {
		patientDB.updateGender(isFemaleVal);
		patientDB.updateAge(birthDate);
		patientDB.updateHeight(heightVal);
	
		patientDB.insertOrUpdateOutputGoal(MeasurementType.Weight, Units.Kilogram, currentWeight, goalWeightVal);
		patientDB.updateInitialWeight(currentWeight, Units.Kilogram);
		patientDB.updateOutputGoalRate(MeasurementType.Weight, weekWeightVal);

		patientDB.initializeExercisePlan();
	}

	/**
	 * Subtracts whole years from the current date and time; for example age 30 gives the same day
	 * and time 30 years earlier.
	 */
	private Date ageToBithDate(Integer age) {
		Date currDate = new Date();

		Calendar cal = Calendar.getInstance();
		cal.setTime(currDate);
		cal.add(Calendar.YEAR, -(age));
		return cal.getTime();
	}

	/**
	 * With only two entries the wheel is not cyclic, and this is the only wheel that calls
	 * setBackVisible(false); the preset follows patientDB.isFemale().
	 */
	private void initGenderWheel() {
		String[] genderArray = new String[] { getResources().getString(
				R.string.gender_Female),
				getResources().getString(R.string.gender_male) };

		List<String> values = new ArrayList<String>(genderArray.length);
		Collections.addAll(values, genderArray);

		final boolean isFemale = this.patientDB.isFemale();
		final int currentValIndex = isFemale ? 0 : 1;

		genderWheel = new SingleWheelUpdater<String>(this,
				getResources().getString(R.string.goal_my_sex));

		RelativeLayout container = (RelativeLayout) findViewById(R.id.genders_container);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		genderWheel.setLayoutParams(params);
		container.addView(genderWheel);

		genderWheel.setCyclic(false);
		genderWheel.setGravity(Gravity.LEFT);
		genderWheel.setValues(values);
		genderWheel.setCurVal(values.get(currentValIndex));
		genderWheel.setBackVisible(false);
		genderWheel.setDoneButtonTitle(getResources().getString(R.string.next));
		genderWheel.setCancelButtonTitle(getResources().getString(R.string.back_button));
		genderWheel.setListener(getWheelListener(GoalType.GENDER));
	}

	private void initAgeWheel() {

		List<Integer> values = new ArrayList<Integer>();
		// Ages 1 to 99; the upper bound is exclusive.
		for (int i = 1; i < 100; i++) {
			values.add(i);
		}

		ageWheel = new SingleWheelUpdater<Integer>(this, getResources().getString(R.string.goal_my_age));

		RelativeLayout container = (RelativeLayout) findViewById(R.id.age_container);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		ageWheel.setLayoutParams(params);
		container.addView(ageWheel);

		ageWheel.setCyclic(true);
		ageWheel.setValues(values);
		ageWheel.setCurVal(this.patientDB.selectAge());
		ageWheel.setDoneButtonTitle(getResources().getString(R.string.next));
		ageWheel.setCancelButtonTitle(getResources().getString(R.string.back_button));
		ageWheel.setListener(getWheelListener(GoalType.AGE));
	}

	private void initHeightWheel() {

		List<Integer> values = new ArrayList<Integer>();
		// Heights 100 to 210 cm inclusive, 111 entries.
		for (int i = 100; i <= 210; i++) {
			values.add(i);
		}

		heightWheel = new SingleWheelUpdater<Integer>(this,
				getResources().getString(R.string.goal_my_heigt));

		RelativeLayout container = (RelativeLayout) findViewById(R.id.height_container);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		heightWheel.setLayoutParams(params);
		container.addView(heightWheel);

		heightWheel.setCyclic(true);
		heightWheel.setSuffix(getResources().getString(R.string.cm));
		heightWheel.setValues(values);
		heightWheel.setCurVal((int)patientDB.selectHeight(Units.Centimeter));
		heightWheel.setDoneButtonTitle(getResources().getString(R.string.next));
		heightWheel.setCancelButtonTitle(getResources().getString(R.string.back_button));
		heightWheel.setListener(getWheelListener(GoalType.HEIGHT));
	}

	private void initWeightWheel() {

		List<Integer> values = new ArrayList<Integer>();
		// Weights 45 to 250 in whole units; the preset is the last recorded weight truncated to an
		// int.
		for (int i = 45; i <= 250; i++) {
			values.add(i);
		}

		weightWheel = new SingleWheelUpdater<Integer>(this,
				getResources().getString(R.string.goal_my_weight));

		RelativeLayout container = (RelativeLayout) findViewById(R.id.weight_container);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		weightWheel.setLayoutParams(params);
		container.addView(weightWheel);

		weightWheel.setCyclic(true);
		weightWheel.setSuffix(patientDB
				.getMeasurementTypeUnit(MeasurementType.Weight).getName());
		weightWheel.setValues(values);
		weightWheel.setCurVal((int)MeasurementManager.selectLastValue(patientDB,
				MeasurementType.Weight));
		weightWheel.setDoneButtonTitle(getResources().getString(R.string.next));
		weightWheel.setCancelButtonTitle(getResources().getString(R.string.back_button));

		weightWheel.setListener(getWheelListener(GoalType.WEIGHT));
	}

	private void initGoalWeightWheel() {
		goalWeightWheel = new SingleWheelUpdater<Integer>(this,
				getResources().getString(R.string.goal_my_goal_weight));

		RelativeLayout container = (RelativeLayout) findViewById(R.id.goal_weight_container);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		goalWeightWheel.setLayoutParams(params);
		container.addView(goalWeightWheel);

		// A fixed id lets the BMI view's layout rule place it ABOVE this wheel; the id must be set
		// before addRule reads it.
		goalWeightWheel.setId(Integer.MAX_VALUE);
		
		bmi = (BMIStairs) findViewById(R.id.gs_bmi);
		RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) bmi.getLayoutParams();
		par.addRule(RelativeLayout.ABOVE, goalWeightWheel.getId());
		
		goalWeightWheel.setCyclic(true);
		goalWeightWheel.setSuffix(patientDB
				.getMeasurementTypeUnit(MeasurementType.Weight).getName());
		goalWeightWheel.setDoneButtonTitle(getResources().getString(R.string.next));
		goalWeightWheel.setCancelButtonTitle(getResources().getString(R.string.back_button));
		// Each stop posts a message delivered 500 ms later, and a new spin removes any pending one
		// matching both the stored what code and this wheel as obj, so only the final resting
		// index redraws the stairs.
		goalWeightWheel.setWheelStopListener(new OnWheelStopListener() {

			@Override
			public void onWheelStop(int wheelIndex) {
				currentHandlerMsgIndex = wheelIndex;
				Message msg = new Message();
				msg.arg1 = wheelIndex;
				msg.what = currentHandlerMsgIndex;
				msg.obj = goalWeightWheel;
				stopHandler.sendMessageDelayed(msg, 500);
			}
			
			@Override
			public void onWheelStart() {
				stopHandler.removeMessages(currentHandlerMsgIndex, goalWeightWheel);
			}
		});
		
		goalWeightWheel.setListener(getWheelListener(GoalType.GOAL_WEIGHT));
		// currentWeight is still 0 here, so the list starts empty until the WEIGHT step refills
		// it.
		initGoalWeightWheelValues();
	}

	/**
	 * Offers 45 up to currentWeight - 1; for a current weight of 45 or less the list is empty,
	 * which saveGoalValue handles for GOAL_WEIGHT.
	 */
	private void initGoalWeightWheelValues() {
		List<Integer> values = new ArrayList<Integer>();
		for (int i = 45; i <= currentWeight - 1; i++) {
			values.add(i);
		}
		goalWeightWheel.setValues(values);
		goalWeightWheel.setCurVal(weightForGoal);
	}

	private void initWeekWeightWheel() {
		List<Float> values = new ArrayList<Float>();
		for (int i = 1; i <= 5; i++) {
			// i * 0.1 is computed as a double and then cast, giving 0.1f to 0.5f per week.
			values.add((float) (i * 0.1));
		}

		weekWeightWheel = new SingleWheelUpdater<Float>(this, getResources()
				.getString(R.string.goal_my_lossplan_per_week_weight));

		RelativeLayout container = (RelativeLayout) findViewById(R.id.lossplan_per_week_container);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		weekWeightWheel.setLayoutParams(params);
		container.addView(weekWeightWheel);

		weekWeightWheel.setCyclic(true);
		weekWeightWheel.setSuffix(getResources().getString(R.string.kg));
		weekWeightWheel.setValues(values);
		weekWeightWheel.setCurVal((float)MeasurementManager.selectOutputGoalLimits(
				patientDB, MeasurementType.Weight).getWeekRate());
		weekWeightWheel.setDoneButtonTitle(getResources().getString(R.string.next));
		weekWeightWheel.setCancelButtonTitle(getResources().getString(R.string.back_button));

		weekWeightWheel.setListener(getWheelListener(GoalType.WEEK_WEIGHT));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from GoalsPage, whose pages may have changed the saved goal and weekly rate.
		loadData();
		// Only the week wheel is reset; the refreshed goalWeightVal reaches the goal wheel the
		// next time the WEIGHT step is confirmed, through getGoalWeight.
		weekWeightWheel.setCurVal((float)MeasurementManager.selectOutputGoalLimits(
				patientDB, MeasurementType.Weight).getWeekRate());
	}

	/**
	 * Back ends the whole wizard with RESULT_OK and an empty intent instead of stepping back;
	 * inside a parent activity the result is set on the parent instead.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, intent);
		} else {
			getParent().setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}

	private int getGoalWeight() {
		// For example a stored goal of 70 with a current weight of 80 gives 70, while a goal of 0
		// or 85 gives 79, one below the current weight.
		return (goalWeightVal != 0 && goalWeightVal <= currentWeight) ? goalWeightVal : currentWeight - 1;
	}

}

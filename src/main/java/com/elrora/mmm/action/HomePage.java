/*
 * Home screen shown after login: a grid of buttons opens the input pages, and a swipeable row of
 * info areas shows steps, weight and blood glucose progress for the date picked in the top border.
 * Data is loaded in loadData and refreshed through reloadData and updateData whenever the arrows
 * move the date or a started page returns. A bound step counter service feeds live counts through
 * onStepCounterUpdated, which also shows at most one goal message per day, recording the next
 * allowed time in shared preferences. Each button, info area and the date range is checked against
 * the current role in FeatureRoleMatrix.
 */
package com.elrora.mmm.action;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.GoalDataHolder;
import com.elrora.data.dataholders.NotificationDataHolder;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.listener.TopBorderArrowsListener;
import com.elrora.mmm.manager.MeasurementManager;
import com.elrora.mmm.widgets.PageIndicator;
import com.elrora.mmm.widgets.RealViewSwitcher;
import com.elrora.mmm.widgets.dialog.MMMMessageBox;
import com.elrora.mmm.widgets.dialog.UpgradeDialog;
import com.elrora.mmm.widgets.infoarea.BloodGlucoseInfoArea;
import com.elrora.mmm.widgets.infoarea.HomePageInfoArea;
import com.elrora.mmm.widgets.infoarea.StepsInfoArea;
import com.elrora.mmm.widgets.topborder.ArrowsTopBorder;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Home page for MMM application.
 * Displayed after successful login.
 * It shows navigation table buttons and information about management progress.
 *
 */
public class HomePage extends ApplicationPage implements TopBorderArrowsListener, RealViewSwitcher.OnScreenSwitchListener {

	/**
	 * Info area the user last swiped to, kept so a refresh returns to it; matched by view id, and
	 * null until the first swipe.
	 */
	private ViewGroup currentView = null;

	private static final Logger LOG = LoggerFactory.getLogger(HomePage.class);
	/**
	 * Bundle key under which the Bluetooth question flag survives recreation of the activity.
	 */
	private static final String EnableBluetoothQuestionDisplayedKey = "HomePageEnableBluetoothQuestionDisplayedKey";
	/**
	 * Request code that lets onActivityResult tell the Bluetooth enable result apart from returns
	 * from input pages, which use 0.
	 */
	private static final int REQUEST_ENABLE_BT = 666;

	private MMMApplication app;
	private HomePageInfoArea infoArea;
	/**
	 * True once the enable-Bluetooth request has been started, so the user is asked at most once
	 * per activity instance.
	 */
	private boolean enableBluetoothQuestionDisplayed = false;
	protected PatientDBHelper patientDB;

	private ArrowsTopBorder topBorder;

	/**
	 * Step goal for today's week day, read in loadData; while it is 0 no step feedback can be
	 * shown.
	 */
	private int stepsGoal = 0;
	/**
	 * True while exercise regime items remain for the current date; it decides which feedback
	 * message onStepCounterUpdated picks.
	 */
	private boolean remainingExercises = true;
	private StepsInfoArea stepsInfoArea;
	private BloodGlucoseInfoArea bloodGlucoseInfoArea;

	private RealViewSwitcher switcher;
	private PageIndicator pageIndicator;

	/**
	 * Bound step service, or null before connection and after disconnection, when step data comes
	 * from the database instead.
	 */
	private StepService pedometer = null;
	/**
	 * True only if bindService succeeded, so onDestroy unbinds only a connection that exists.
	 */
	private boolean pedometerBound = false;

	// Binds the step counter service and shows its current count once connected.
	private final ServiceConnection pedometerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			StepService.StepServiceBinder binder = (StepService.StepServiceBinder) service;
			pedometer = binder.getService();
			// Pushes the current count right away so the steps area and feedback checks don't wait
			// for the next update.
			onStepCounterUpdated(pedometer.getStepCount());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			pedometer = null;
		}
	};

	// Cached values ---------------------------------------------------------------------------------------------------------

	public boolean totalActivityDisplayed;
	/**
	 * These two flags are true when the matching message was already shown today; updateData
	 * derives them from the stored next allowed time.
	 */
	public boolean stepGoalFeedbackDisplayed;

	// ----------------------------------------------------------------------------------------------------------------------

	/**
	 * Handles clicks on the navigation table buttons.
	 * @param view The view object for which this function is used.
	 */
	public void homepageTableClickHandler (final View view) {

		// Buttons without a mapping leave both feature and destination null, so the click does
		// nothing.
		Intent intent = new Intent();
		Class<?> destinationActivity = null;

		int id = view.getId();

		SystemFeature feature = null;

		if (id == R.id.homepageFood) {
			feature = SystemFeature.Food;
			destinationActivity = FoodInputModule.class;
		}
		else if (id == R.id.homepageExercise) {
			feature = SystemFeature.Mets;
			destinationActivity = ExerciseInputPage.class;
		}
		else if (id == R.id.homepageBloodGlucose) {
			feature = SystemFeature.BloodGlucoseInput;
			destinationActivity = BloodGlucoseInputPage.class;
		}
		else if (id == R.id.homepageBloodPressure) {
			feature = SystemFeature.HeartRelatedInput;
			destinationActivity = BloodPressureInputPage.class;
		}
		else if (id == R.id.homepageWeight) {
			feature = SystemFeature.WeightInput;
			destinationActivity = WeightInputPage.class;
		}
		else if (id == R.id.homepageMedicine) {
			feature = SystemFeature.Medicine;
			destinationActivity = MedicineInputModule.class;
		}
		else if (id == R.id.settings) {
			feature = SystemFeature.Settings;
			destinationActivity = SettingsPage.class;
		}

		// Gate: a role not authorized for the feature gets the upgrade dialog and the page is not
		// started.
		if (feature != null && !FeatureRoleMatrix.getInstance().isAuthorized(feature, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext()))) {
			UpgradeDialog messageBox = new UpgradeDialog(this);
			messageBox.show();
			return;
		}

		if (destinationActivity != null) {
			intent.setClass(this, destinationActivity );
			// Request code 0 makes onActivityResult reload the home page when the input page
			// closes, so new entries show up.
			startActivityForResult(intent, 0);
		}
	}

	@Override
	public void onCreate (final Bundle savedInstanceState) {

		// Assigned before super.onCreate so app is already set if the superclass runs overridden
		// hooks during creation.
		app = (MMMApplication) getApplicationContext();

		super.onCreate(savedInstanceState);

		if (isLoggingOut()) {
			logout();
		}
		else {
			if (savedInstanceState != null) {
				// Restores whether the Bluetooth question was already asked, so recreating the
				// activity doesn't ask again.
				enableBluetoothQuestionDisplayed = savedInstanceState.getBoolean(EnableBluetoothQuestionDisplayedKey, false);
			}

			// The service is bound only when not logging out; pedometerBound records the outcome
			// for onDestroy.
			checkBlueTooth();

			// Connect the StepService
			pedometerBound = bindService(new Intent(this, StepService.class), pedometerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		LOG.info("New intent received in HomePage.");
		// A new intent can carry a logout request while this page is already running, so it is
		// checked here as well as in onCreate.
		if (isLoggingOut()) {
			logout();
		}
	}

	@Override
	protected void onResume () {

		super.onResume();
		if (!isLoggingOut()) {

			SharedPreferences settings = getSharedPreferences("TheMotherFuckingPreferences", MODE_PRIVATE);

			// Set by the login flow; the default false means that without the key the slide page
			// is never shown.
			boolean firstLogin = settings.getBoolean("com.elrora.mmm.action.LoginPage.FIRST_LOGIN_KEY", false);

			if ( firstLogin )	{

				Intent intent = new Intent();

				// ----- Erase the preference first login to the InfoSlidePage ---------------
				SharedPreferences.Editor editor = settings.edit();

				// The flag is cleared before InfoSlidePage starts, so the slides appear only on
				// the first resume after a first login.
				editor.putBoolean("com.elrora.mmm.action.LoginPage.FIRST_LOGIN_KEY", false);
				editor.apply();
				// ---------------------------------------------------------------------------

				intent.setClass(this, InfoSlidePage.class);
				startActivity(intent);
			}
		}
	}

	private void logout () {

		LOG.info("Starting login page due to logout.");
		// Credentials are read before cleanupApplication so the user name is still available to
		// write back afterwards.
		Intent intent = new Intent(app, LoginPage.class);

		// Read credentials.
		Pair<String, String> credentials = MMMApplication.getConfiguration().readCredentials(app);

		// Cleanup the app.
		app.cleanupApplication();

		// If config dictates that password shall be cleared on logout, clear it.
		if (clearPasswordOnLogout()) {
			// Keeps the user name and stores an empty password, so the next login asks only for
			// the password.
			MMMApplication.getConfiguration().writeCredentials(app, credentials.first, "");
			Toast.makeText(getApplicationContext(), R.string.credentials_changed_logout_text, Toast.LENGTH_LONG).show();
		}

		// The login page is not kept in the history.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		// Start login page and close this one.
		startActivity(intent);
		LOG.trace("Finishing home page due to logout.");
		// The login page is started before this activity finishes, so the user lands there rather
		// than leaving the app.
		finish();
	}

	@Override
	protected void onDestroy () {

		// Make sure pedometer is closed properly.
		if (pedometerBound) {
			// Unbinding before super.onDestroy releases the service while the connection is still
			// valid.
			unbindService(pedometerConnection);
			pedometerBound = false;
		}

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState (final Bundle out) {
		super.onSaveInstanceState(out);
		// Saves the Bluetooth question flag so onCreate can restore it.
		out.putBoolean(EnableBluetoothQuestionDisplayedKey, enableBluetoothQuestionDisplayed);
	}

	@Override
	protected void loadViews() {
		setContentView(R.layout.homepage);

		topBorder = (ArrowsTopBorder)findViewById(R.id.homepageTopBorder);
		topBorder.addListener(this);
		// Limits how far back the arrows can go to the day limitation of the current role;
		// updateData may lower it further.
		topBorder.setMaximumDays(FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.HomePage, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation());

		infoArea = (HomePageInfoArea) findViewById(R.id.hp_info_area1);
		stepsInfoArea = (StepsInfoArea) findViewById(R.id.hp_steps_info_area2);
		bloodGlucoseInfoArea = (BloodGlucoseInfoArea) findViewById(R.id.hp_bg_info_area3);

		switcher = (RealViewSwitcher) findViewById(R.id.homepageInfoAreaContainer);
		switcher.setOnScreenSwitchListener(this);
		// The switcher holds the three info areas and the indicator shows one dot per visible
		// area.
		pageIndicator = (PageIndicator) findViewById(R.id.area_switcher);
	}

	@Override
	protected void loadData() {

		patientDB = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());

		// Only the blood glucose area gets its unit here; the weight unit is set on each refresh
		// in updateWeightInfoArea.
		bloodGlucoseInfoArea.setUnit(patientDB.getUnit(Units.Percent));

		// Uses today's week day, so feedback compares live counts against today's goal even while
		// another date is viewed.
		stepsGoal = (int) patientDB.selectPedometerStepGoal(DataUtils.getWeekDay(((MMMApplication)getApplicationContext()).getTodayDate().getTime()));
		// True when at least one regime item remains for the current date.
		remainingExercises = !(patientDB.selectRemainingMetsRegimeItems(app.getCurrentDate()).size() <= 0);

		updateData();
	}

	protected void initInfoAreas(boolean weightGoalEnabled, boolean bgGoalEnabled) {

		// An area is shown only if the patient has the goal enabled and the role may handle it;
		// GONE removes it from the switcher's visible children.
		int weightVisibility   = (weightGoalEnabled && FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.GoalHandlingWeight, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext()))) ? View.VISIBLE : View.GONE;
		int bgVisibility 	   = (bgGoalEnabled && FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.GoalHandlingBg, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext()))) ? View.VISIBLE : View.GONE;
		
		infoArea.setVisibility(weightVisibility);
		bloodGlucoseInfoArea.setVisibility(bgVisibility);

		// The page count is taken after the visibility changes, because hiding an area shrinks the
		// visible children.
		pageIndicator.setPageCount(switcher.getVisibleChildCount());
		// Page 0 is a default; setCurrentScreen moves both switcher and indicator to the
		// remembered area.
		pageIndicator.setCurrentpage(0);

		setCurrentScreen();
	}

	private void setCurrentScreen() {
		// Falls back to the steps area when nothing was swiped yet or the remembered area is now
		// hidden, for example after a goal was turned off.
		if(currentView == null || getIndexToView(currentView) == -1) {
			currentView = stepsInfoArea;
		}
		switcher.setCurrentScreen(getIndexToView(currentView));
		pageIndicator.setCurrentpage(getIndexToView(currentView));
	}

	/**
	 * Finds a view among the switcher's visible children by id and returns its position, or -1 if
	 * it is not visible. With weight hidden, the steps area becomes index 0.
	 */
	private int getIndexToView(ViewGroup currentView2) {
		List<ViewGroup> listViewGroups = switcher.getVisibleChild();
		int index = -1;
		for (int i = 0; i < listViewGroups.size(); i++) {
			if(listViewGroups.get(i).getId() == currentView2.getId()) {
				index = i;
				break;
			}
		}
		return index;
	}

	@Override
	protected void reloadData() {

		// The role limit is applied again before updateData, which may then cap it at the
		// patient's age in days.
		topBorder.setMaximumDays(FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.HomePage, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation());
		topBorder.refreshInfo(app);

		updateData();
	}

	@Override
	protected boolean receiveStepCounterUpdates() {
		// Opts this page in to step counter updates, which arrive in onStepCounterUpdated.
		return true;
	}

	/**
	 * Loads or reloads all the data in the infoarea widget.
	 */
	protected void reloadWidgetData(boolean weightGoalEnabled, GoalDataHolder bgGoal, NotificationDataHolder notificationData){
		// Pending counters first, then each info area; the weight and glucose areas skip
		// themselves when their goal is disabled or not authorized.
		initCountersAndStars(notificationData);
		loadStepsData(notificationData);
		updateWeightInfoArea(weightGoalEnabled, notificationData);
		updateBloodGlucoseInfoArea(bgGoal, notificationData);
	}

	private void updateData(){

		// Save today's date
		Calendar today = ((MMMApplication)getApplicationContext()).getTodayDate();

		// Get how many days ago the patient was created
		int patientCreatedDaysAgo = Utils.daysBetween(patientDB.getPatientCreationTime(), today)+1;

		// Holds the next allowed time of each feedback message, written by onStepCounterUpdated.
		SharedPreferences settings = getSharedPreferences("TheMotherFuckingPreferences", MODE_PRIVATE);

		Calendar stepGoalDisplayDate = Calendar.getInstance();
		Calendar totalActivityDisplayDate = Calendar.getInstance();

		GoalDataHolder weightGoal = patientDB.getWeightGoal();
		GoalDataHolder bgGoal = patientDB.getBgGoal();

		// Limit the number of days to go back based on from how many days ago the patient was created
		if(FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.HomePage, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation() > patientCreatedDaysAgo) {
			// Example: a patient created today gives daysBetween 0 plus 1, so 1 day; with a role
			// limit of 30 the arrows stop after one day and the arrow is hidden.
			topBorder.hideArrowWhenMaxNumDaysReached = true;
			topBorder.setMaximumDays(patientCreatedDaysAgo);
		}

		// A missing key yields time 0, which today is after, so the message counts as not yet
		// shown.
		stepGoalDisplayDate.setTimeInMillis(settings.getLong("Preferences_StepGoalFeedbackDisplayDateKey", 0));
		totalActivityDisplayDate.setTimeInMillis(settings.getLong("Preferences_TotalActivityFeedbackDisplayDateKey", 0));

		// Each value stored is the day after the message was shown, so the flag stays true until
		// getTodayDate passes that moment.
		stepGoalFeedbackDisplayed = !(app.getTodayDate().after(stepGoalDisplayDate));
		totalActivityDisplayed = !(app.getTodayDate().after(totalActivityDisplayDate)) ? true : false;

		// Visibility must be set before the data fill, since the page count and current screen
		// depend on which areas are visible.
		initInfoAreas(weightGoal.goalEnabled, bgGoal.goalEnabled);
		reloadWidgetData(weightGoal.goalEnabled, bgGoal, patientDB.getNotificationData(app.getCurrentDate().getTime()));

	}

	@Override
	protected void onStepCounterUpdated(int steps) {
		// The live count is shown only while today is viewed; other dates keep their stored totals
		// from loadStepsData.
		if (app.getCurrentDate().equals(
				app.getTodayDate())) {
			stepsInfoArea.updateStepsData( (int)patientDB.selectPedometerStepGoal(DataUtils.getWeekDay(app.getCurrentDate().getTime())), steps);
			stepsInfoArea.invalidate();
		}

		// Feedback depends on the role and today's goal, not on which date is viewed.
		if (FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.ActiveFeedbackInput, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext()))) {
			// Show feedback at most once a day when the step goal has been reached.
			if (stepsGoal > 0 && steps >= stepsGoal) {
				// With no exercises left the total activity message is preferred; otherwise, or
				// once it was shown, the step goal message is used.
				if (!totalActivityDisplayed && !remainingExercises){
					MMMMessageBox messageBox = new MMMMessageBox (this, getResources().getString(R.string.exercise_feedback_title), getResources().getString(R.string.totalactivity_patient_feedback_1));
					messageBox.show();

					SharedPreferences settings = getSharedPreferences("TheMotherFuckingPreferences", MODE_PRIVATE);

					// ----- Do not show this feedback again until tomorrow ----------------------
					SharedPreferences.Editor editor = settings.edit();
					// Stores tomorrow's date, so updateData and this method treat the message as
					// shown until then.
					Calendar temp = (Calendar) app.getTodayDate().clone();
					temp.add(Calendar.DAY_OF_MONTH, 1);
					editor.putLong("Preferences_TotalActivityFeedbackDisplayDateKey", temp.getTimeInMillis());
					editor.apply();

					// The in-memory flag is set as well so later updates today don't show the
					// message again before the next updateData.
					totalActivityDisplayed = true;
				} else if (!stepGoalFeedbackDisplayed) {
					MMMMessageBox messageBox = new MMMMessageBox (this, getResources().getString(R.string.pedometer_feedback_title), getResources().getString(R.string.pedometer_patient_feedback_1));
					messageBox.show();

					SharedPreferences settings = getSharedPreferences("TheMotherFuckingPreferences", MODE_PRIVATE);

					// ----- Do not show this feedback again until tomorrow ----------------------
					SharedPreferences.Editor editor = settings.edit();
					Calendar temp = (Calendar) app.getTodayDate().clone();
					temp.add(Calendar.DAY_OF_MONTH, 1);
					editor.putLong("Preferences_StepGoalFeedbackDisplayDateKey", temp.getTimeInMillis());
					editor.apply();

					stepGoalFeedbackDisplayed = true;
				}
			}
		}
	}

	/**
	 * Initialize the different values for the number of pending entries, stars, etc.
	 */
	private void initCountersAndStars (NotificationDataHolder notificationData) {

		// Each input type gets the same treatment: a counter when entries are pending, a star when
		// none are.
		int number = notificationData.getNumberOfPendingWeightRegistrations();
		hideStarOrCounter(number, R.id.hp_weight_star, R.id.hp_weight_counter);

		number = notificationData.getNumberOfPendingFoodRegistrations();
		hideStarOrCounter(number, R.id.hp_food_star, R.id.hp_food_counter);

		number = notificationData.getNumberOfPendingBloodGlucoseRegistrations();
		hideStarOrCounter(number, R.id.hp_glucose_star, R.id.hp_glucose_counter);

		number = notificationData.getNumberOfPendingBloodPressureRegistrations();
		hideStarOrCounter(number, R.id.hp_pressure_star, R.id.hp_pressure_counter);

		number = notificationData.getNumberOfPendingMedicineRegistrations();
		hideStarOrCounter(number, R.id.hp_medecine_star, R.id.hp_medecine_counter);

		number = notificationData.getNumberOfPendingExerciseRegistrations();
		hideStarOrCounter(number, R.id.hp_exercises_star, R.id.hp_exercises_counter);
	}

	private void updateWeightInfoArea(boolean weightGoalEnabled, NotificationDataHolder notificationData){

		// Filling the data for the weight info area :
		// 1°/ Nbr of needed measures to light the next star
		// 2°/ Total nbr measures
		// 3°/ Nbr of star already lighted

		if (weightGoalEnabled && FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.GoalHandlingWeight, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext()))) {

			// Goal limits and start date of the weight chart, also the fallback date when no
			// weight has been recorded.
			OutputVarGoalDataHolder outputVarGoal = MeasurementManager.selectOutputGoalLimits(patientDB, MeasurementType.Weight);

			// Getting the date of the current weight
			ValueDataHolder holder = patientDB.selectLastValue(MeasurementType.Weight, patientDB.getMeasurementTypeUnit(MeasurementType.Weight).getUnit());
			Date d;

			// With no recorded weight, the latest weight point is dated at the goal start date.
			if (holder == null) {
				Calendar todayDate = Calendar.getInstance();
				todayDate.setTime(outputVarGoal.getStartDate());
				d = todayDate.getTime();	
			} else {
				d = holder.getDate();
			}

			// The date comes from the last stored holder and the value from MeasurementManager.
			Pair<Date, Double> latestWeight = new Pair<Date, Double>(d, MeasurementManager.selectLastValue(patientDB, MeasurementType.Weight));

			// HomePageStarInfoArea
			infoArea.updateRegsInfo(notificationData.getNumberOfPendingRegistrationsToNextStar(),
					notificationData.getTotalNumberOfRegistrations(),
					notificationData.getNumberOfLightedStars());

			// Sets the unit
			infoArea.setUnit(patientDB.getMeasurementTypeUnit(MeasurementType.Weight));

			// Charted against the date chosen in the top border, not necessarily today.
			infoArea.updateChart(app.getCurrentDate().getTime(), outputVarGoal, patientDB.getWeightChartData(), latestWeight);
			infoArea.invalidate();
		}
	}

	private void updateBloodGlucoseInfoArea(GoalDataHolder bgGoal, NotificationDataHolder notificationData){
		if (bgGoal.goalEnabled && FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.GoalHandlingBg, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext()))) {
			// Filling the data for the HB info area :
			// 1°/ Nbr of needed measures to light the next star
			// 2°/ Total nbr measures
			// 3°/ Nbr of star already lighted

			int dayLimitation = FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.GoalHandlingBg, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation();
			int numMonths;
			if(dayLimitation == Integer.MAX_VALUE) {
				numMonths = 0;
			}else {
				// Months outside the allowed day limitation are blanked out
				numMonths = 6 - Math.max(1, (int)Math.ceil((double)dayLimitation/30.0));
			}

			// Chart data for six months; the loop below needs at least numMonths entries, at most
			// 5.
			List<ValueDataHolder> listOfValues = patientDB.selectBloodGlucoseGoalChartData(6);

			for (int i = 0; i < numMonths; i++) {
				// The first numMonths entries of the list get -1.0 in place of their value.
				listOfValues.get(i).value = -1.0;
			}

			bloodGlucoseInfoArea.updateChart(listOfValues, bgGoal.goalValue);
			bloodGlucoseInfoArea.updateRegsInfo(notificationData.getNumberOfPendingRegistrationsToNextStar(), notificationData.getTotalNumberOfRegistrations(), notificationData.getNumberOfLightedStars());
			bloodGlucoseInfoArea.invalidate();
		}
	}


	/**
	 * Set display visibility of a counter or a star.
	 * If the number of pending entries for a specific input type is zero, display the star.
	 * Otherwise, display the number.
	 * @param number Number of pending entries for a specific input type.
	 * @param starId View id of the star object.
	 * @param counterId View id of the counter object.
	 */
	private void hideStarOrCounter (int number, int starId, int counterId) {

		// The counter text is always updated, even when the counter ends up hidden.
		TextView tv = (TextView) findViewById(counterId);
		tv.setText(Utils.formatInteger(number));

		// INVISIBLE rather than GONE keeps the layout fixed, so star and counter occupy the same
		// place.
		tv.setVisibility(number == 0 ? View.INVISIBLE : View.VISIBLE);
		findViewById(starId).setVisibility(number != 0 ? View.INVISIBLE : View.VISIBLE);
	}

	private void loadStepsData(NotificationDataHolder notificationData) {
		// Live service count only for today with a connected service; otherwise the daily sum
		// stored up to the end of the viewed day.
		if(app.getCurrentDate().equals(app.getTodayDate()) && pedometer != null) {
			stepsInfoArea.updateStepsData((int) patientDB.selectPedometerStepGoal(DataUtils.getWeekDay(app.getCurrentDate().getTime())), pedometer.getStepCount());
		}else {
			stepsInfoArea.updateStepsData((int) patientDB.selectPedometerStepGoal(DataUtils.getWeekDay(app.getCurrentDate().getTime())), patientDB.selectDailySumSteps(DataUtils.getEndDayTime(app.getCurrentDate().getTime())).numberOfSteps);
		}
		// The star and registration figures come from the same notification data as the other
		// areas.
		stepsInfoArea.updateRegsInfo(notificationData.getNumberOfPendingRegistrationsToNextStar(), notificationData.getTotalNumberOfRegistrations(), notificationData.getNumberOfLightedStars());
		stepsInfoArea.invalidate();
	}

	//-------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	// Top border arrows
	@Override
	public void onLeftBtnClick() {
		// The top border has already moved the date; reloading redraws everything for it.
		reloadData();
	}

	@Override
	public void onRightBtnClick() {
		reloadData();
	}

	private void checkBlueTooth() {
		// Get the BT adapter
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Check for a BT adapter present
		if (mBluetoothAdapter != null) {
			// Asks only when a Bluetooth adapter exists, the role may download from meters,
			// Bluetooth is off and the question hasn't been asked yet.
			if (FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.MeterDownload, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())) &&
				!mBluetoothAdapter.isEnabled() && !enableBluetoothQuestionDisplayed) {

				// Intent to start the BT activity
				Intent intentaction = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// Starting the sub-activity BT
				startActivityForResult(intentaction, REQUEST_ENABLE_BT);

				// Set right after the request starts, not on its result, so a refusal isn't asked
				// again.
				enableBluetoothQuestionDisplayed = true;
			}
		}
	}

	@Override
	protected void onActivityResult (final int requestCode, final int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// If data was edited elsewhere, reload HomePage to show new data.
		if (requestCode != REQUEST_ENABLE_BT) {

			// Any result except the Bluetooth request means an input page closed, so limits and
			// data are refreshed.
			topBorder.setMaximumDays(FeatureRoleMatrix.getInstance().getFeatureInformation(SystemFeature.HomePage, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext())).getDayLimitation());
			reloadData();
		}
	}

	@Override
	public void onScreenSwitched(int screenIndex) {
		// Ignores reports for the page already shown; otherwise remembers the new area so later
		// refreshes return to it.
		if(screenIndex != pageIndicator.getCurrentPage()) {
			currentView = switcher.getVisibleChildAt(screenIndex);
			pageIndicator.setCurrentpage(screenIndex);
		}
	}
}

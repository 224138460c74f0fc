/*
 * Drives the home page under Robolectric against a fresh patient database and checks what it shows
 * and where its controls lead. Each test seeds data through PatientDBHelper, builds HomePage, and
 * calls idle so that posted work finishes before any view is read. The application object holds
 * the current and today dates. The arrow and day-shift tests read those dates, and the day-shift
 * test overwrites them. Started activities and dialogs are read back through Robolectric shadows,
 * so each test sees only what its own clicks produced.
 */
package com.elrora.mmm.action;

import static com.elrora.mmm.Fixtures.field;
import static com.elrora.mmm.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.mmm.Fixtures;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.manager.MeasurementManager;
import com.elrora.mmm.widgets.dialog.UpgradeDialog;
import com.elrora.mmm.widgets.infoarea.HomePageInfoArea;

import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home page's counters, chart, day arrows and tiles, and the day shift.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MMMApplication.class)
public class HomePageTest {

	/**
	 * Application under test; its current date is what the day arrows move and its today date is
	 * the fixed point they are measured from.
	 */
	private MMMApplication app;
	private PatientDBHelper db;

	@Before
	public void setUp() throws Exception {
		app = (MMMApplication) RuntimeEnvironment.getApplication();
		// Every test starts from a new patient; the arrow and tile tests rely on this patient
		// having the LimitedPatient role.
		db = Fixtures.freshPatient();
		Fixtures.bindableStepService();
	}

	/** Moves the patient's creation time the given number of days back. */
	static void createdDaysAgo(PatientDBHelper db, int days) {
		// Now minus the given days, so 60 puts the creation time 60 days before the moment the
		// test runs.
		Calendar created = Calendar.getInstance();
		created.add(Calendar.DATE, -days);
		ContentValues values = new ContentValues();
		values.put("TimeCreated", DataUtils.formatDate(created.getTime()));
		// A null where clause updates every row of Patient, which is the one patient made in
		// setUp.
		db.getWritableDatabase().update("Patient", values, null, null);
	}

	/**
	 * Adds a meal at the given time under the first day definition, takes the pair's second value
	 * as the meal id, then logs the grams of the first food item found for the name; an unknown
	 * name fails with an index error.
	 */
	static void logMeal(PatientDBHelper db, Date date, String food, double grams) {
		String meal = db.insertMealDefinition(date, db.getAllDayDefinitions().get(0).id).second;
		db.insertFoodData(db.getAllFoodItems(food, null).get(0).id, meal, grams);
	}

	@Test
	public void aLoggedWeightAndMealShowInTheCountersAndTheWeightChart() {
		Date now = new Date();
		db.insertVarData(MeasurementType.Weight, Units.Kilogram, now, 85);
		logMeal(db, now, "Apple", 150);

		HomePage page = Robolectric.buildActivity(HomePage.class).setup().get();
		// Lets the counters and the chart load the entries written before the page was built.
		idle();

		// Done: the star shows instead of the count of registrations left.
		assertDone(page, R.id.hp_weight_star, R.id.hp_weight_counter);
		assertDone(page, R.id.hp_food_star, R.id.hp_food_counter);
		// Nothing was logged for glucose, so its counter stays up and its star stays hidden.
		assertEquals(View.VISIBLE, page.findViewById(R.id.hp_glucose_counter).getVisibility());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.hp_glucose_star).getVisibility());

		HomePageInfoArea weight = page.findViewById(R.id.hp_info_area1);
		assertEquals("2", ((TextView) weight.findViewById(R.id.regs_count)).getText().toString());
		// The chart counts days from the weight goal's start date, with that start as day 1; a
		// goal started three days ago makes today day 4.
		int today = Utils.daysBetween(MeasurementManager.selectOutputGoalLimits(db, MeasurementType.Weight).getStartDate(), now) + 1;
		assertEquals(85, weight.dataByDayNumber(today), 0.001);
	}

	@Test
	public void thePreviousDayArrowStepsBackUntilLimitedPatientsThirtyDays() {
		// Sixty days back is older than the arrow limit, so the limit and not the creation date
		// stops the arrow.
		createdDaysAgo(db, 60);
		HomePage page = Robolectric.buildActivity(HomePage.class).setup().get();
		View previous = page.findViewById(R.id.tb_btn_left);

		// Each click on the left arrow moves the current date one day back from today.
		previous.performClick();
		assertEquals(1, Utils.daysBetween(app.getCurrentDate(), app.getTodayDate()));
		// Clicks 2 to 29, giving 29 days back in all, the last day the LimitedPatient may reach.
		for (int i = 1; i < 29; i++)
			previous.performClick();
		assertEquals(29, Utils.daysBetween(app.getCurrentDate(), app.getTodayDate()));
		assertNull(ShadowDialog.getLatestDialog());

		// The 30th click would pass the limit: the date stays at 29 and the upgrade dialog opens
		// instead.
		previous.performClick();
		assertEquals(29, Utils.daysBetween(app.getCurrentDate(), app.getTodayDate()));
		assertTrue(ShadowDialog.getLatestDialog() instanceof UpgradeDialog);

		// The right arrow still works from the limit and steps one day forward.
		page.findViewById(R.id.tb_btn_right).performClick();
		assertEquals(28, Utils.daysBetween(app.getCurrentDate(), app.getTodayDate()));
	}

	@Test
	public void aTileOpensItsModuleOnlyWhereTheRoleHasIt() {
		HomePage page = Robolectric.buildActivity(HomePage.class).setup().get();
		// Takes any activity the page started during setup off the queue, so the next read shows
		// only what the tile started.
		shadowOf(page).getNextStartedActivity();

		page.findViewById(R.id.homepageWeight).performClick();
		assertEquals(WeightInputPage.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		// LimitedPatient has no medicine module.
		page.findViewById(R.id.homepageMedicine).performClick();
		assertNull(shadowOf(page).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog() instanceof UpgradeDialog);

		// Its Yes opens the shop page, which loads.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogYes).performClick();
		Intent upgrade = shadowOf(page).getNextStartedActivity();
		assertEquals(UpgradePage.class.getName(), upgrade.getComponent().getClassName());
		UpgradePage shop = Robolectric.buildActivity(UpgradePage.class, upgrade).setup().get();
		View webView = shop.findViewById(R.id.upgrade_page_web_view);
		assertNotNull(webView);

		// Back, the first view of the bar above the web view, leaves the page.
		ViewGroup bar = (ViewGroup) ((ViewGroup) webView.getParent().getParent()).getChildAt(0);
		bar.getChildAt(0).performClick();
		assertTrue(shop.isFinishing());
	}

	@Test
	public void reachingTheStepGoalGivesEachFeedbackOncePerDay() {
		// Gives the patient an exercise plan, which the step feedback depends on.
		db.initializeExercisePlan();
		HomePage page = Robolectric.buildActivity(HomePage.class).setup().get();
		idle();

		// No planned exercise is left today: first the total-activity feedback, then the step goal's.
		steps(6000);
		assertEquals(page.getString(R.string.exercise_feedback_title), latestDialogTitle());
		// A higher count after the first feedback brings the step goal's feedback as the second
		// dialog.
		steps(6100);
		assertEquals(page.getString(R.string.pedometer_feedback_title), latestDialogTitle());
		// A third count past the goal adds no dialog, so each feedback is shown at most once that
		// day.
		steps(6200);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	/**
	 * Title of the dialog shown last; fails with a null pointer if no dialog has been shown.
	 */
	private static String latestDialogTitle() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitle)).getText().toString();
	}

	private void steps(int count) {
		// The intent is limited to the app's own package, and the extra carries the count that the
		// page's receiver reads.
		app.sendBroadcast(new Intent("com.elrora.mmm.action.StepService.STEP_COUNT_CHANGED_ACTION").setPackage(app.getPackageName()).putExtra("StepServicePedometerStepCountKey", count));
		// Runs the receiver and any dialog it posts before the caller asserts.
		idle();
	}

	@Test
	public void aDayShiftReloadsTheOpenPage() throws Exception {
		// Older than a day, so the day arrows' limit does not move the page to today.
		createdDaysAgo(db, 5);
		ActivityController<HomePage> controller = Robolectric.buildActivity(HomePage.class).setup();
		// Gives the page window focus, as an opened page on screen would have.
		controller.windowFocusChanged(true);
		HomePage page = controller.get();
		db.insertVarData(MeasurementType.Weight, Units.Kilogram, new Date(), 85);
		// The weight was written after the page loaded, so the counter still shows until something
		// reloads the page.
		assertEquals(View.VISIBLE, page.findViewById(R.id.hp_weight_counter).getVisibility());

		// As if the page had been opened yesterday and midnight has passed since.
		Calendar yesterday = (Calendar) app.getTodayDate().clone();
		yesterday.add(Calendar.DATE, -1);
		// Sets both dates to yesterday through Fixtures.field; the current date gets its own copy
		// so the two fields do not share one Calendar.
		field(MMMApplication.class, "todayDate").set(app, yesterday);
		field(MMMApplication.class, "currentDate").set(app, yesterday.clone());
		// The stored today differs from the real date, so a day shift is reported.
		assertTrue(app.checkDayShift());
		idle();

		// After the shift the current date is back to the real today.
		assertEquals(0, Utils.daysBetween(app.getCurrentDate(), Calendar.getInstance()));
		// The reload picked up the weight inserted earlier, which the page showed as not yet done.
		assertDone(page, R.id.hp_weight_star, R.id.hp_weight_counter);
	}

	/**
	 * A goal is done when its star is visible and its counter is invisible.
	 */
	private static void assertDone(HomePage page, int starId, int counterId) {
		assertEquals(View.VISIBLE, page.findViewById(starId).getVisibility());
		assertEquals(View.INVISIBLE, page.findViewById(counterId).getVisibility());
	}

	@Test
	public void theStepCountKeepsItsLayoutTextSize() {
		HomePage page = Robolectric.buildActivity(HomePage.class).setup().get();
		idle();

		TextView steps = page.findViewById(R.id.stepsPassed);
		// steps_info_area.xml gives the step count 20sp.
		float twentySp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, page.getResources().getDisplayMetrics());
		assertEquals(twentySp, steps.getTextSize(), 0.01f);
	}
}

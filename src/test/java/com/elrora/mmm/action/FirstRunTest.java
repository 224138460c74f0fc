/*
 * Covers the first run: TermsOfUsePage talking to the sync server, InitializationWizardPage, and
 * the GoalsPage it leads to. The wizard's pages sit in one ViewFlipper and each ends with a wheel;
 * pick() is how the tests move through it, first asserting the expected page is showing, then
 * setting the wheel, pressing Done and letting the slide-in finish. Pages must be picked in order:
 * gender, age, height, weight, goal weight, weekly loss, and the last pick starts GoalsPage.
 * Database checks read what the wizard wrote to the patient database reset in setUp.
 */
package com.elrora.mmm.action;

import static com.elrora.mmm.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elrora.configuration.Configuration;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.ServerCommunication;
import com.elrora.data.Units;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;
import com.elrora.mmm.Fixtures;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.widgets.SingleWheelUpdater;
import com.elrora.stubserver.SyncServerStandIn;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The terms of use, the set-up wizard and the goals overview it leads to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MMMApplication.class)
public class FirstRunTest {

	private SyncServerStandIn server;
	private Application app;
	private PatientDBHelper db;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A server is started for each test and stopped in tearDown.
		server = Fixtures.startServer();
		db = Fixtures.freshPatient();
	}

	@After
	public void tearDown() {
		Fixtures.stopServer(server);
	}

	@Test
	public void acceptingTheTermsApprovesThemOnTheServerAndReturnsToLogin() {
		server.publishAgreement();
		Configuration config = MMMApplication.getConfiguration();
		config.writeCredentials(app, "anna", "secret");
		// Before acceptance, the server reports the published agreement as not approved for these
		// credentials.
		assertFalse(ServerCommunication.areAllConditionsApproved("anna", "secret", config));

		TermsOfUsePage page = Robolectric.buildActivity(TermsOfUsePage.class).setup().get();
		page.findViewById(R.id.tou_accept_button).performClick();

		// Tapping accept approves the agreement on the server before the page moves on.
		assertTrue(ServerCommunication.areAllConditionsApproved("anna", "secret", config));
		Intent login = shadowOf(page).getNextStartedActivity();
		assertEquals(LoginPage.class.getName(), login.getComponent().getClassName());
		// The login page is started with NO_HISTORY, so it is not kept in the back stack.
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
		assertTrue(page.isFinishing());
		// Success shows no toast.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void aRefusedApprovalIsToldAndStillReturnsToLogin() {
		// With a wrong password the server refuses the approval.
		MMMApplication.getConfiguration().writeCredentials(app, "anna", "wrong");

		TermsOfUsePage page = Robolectric.buildActivity(TermsOfUsePage.class).setup().get();
		page.findViewById(R.id.tou_accept_button).performClick();

		// The refusal is shown as a toast, yet the page still goes on to login.
		assertEquals(app.getString(R.string.terms_of_use_accept_error_text), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginPage.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void decliningTheTermsCancelsWithoutAskingTheServer() {
		server.publishAgreement();
		MMMApplication.getConfiguration().writeCredentials(app, "anna", "secret");

		TermsOfUsePage page = Robolectric.buildActivity(TermsOfUsePage.class).setup().get();
		page.findViewById(R.id.tou_decline_button).performClick();

		// Declining sets RESULT_CANCELED and finishes the page without starting another one.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
		assertTrue(page.isFinishing());
		assertNull(shadowOf(page).getNextStartedActivity());
		// The agreement is still unapproved on the server.
		assertFalse(ServerCommunication.areAllConditionsApproved("anna", "secret", MMMApplication.getConfiguration()));
	}

	@Test
	public void theWizardStoresTheProfileAndGoalsAndGoalsPageShowsThem() {
		InitializationWizardPage wizard = Robolectric.buildActivity(InitializationWizardPage.class).setup().get();
		idle();

		// These six picks walk every wizard page in order; the last one starts GoalsPage.
		pick(wizard, R.id.genders_container, "Male");
		pick(wizard, R.id.age_container, 40);
		pick(wizard, R.id.height_container, 180);
		pick(wizard, R.id.weight_container, 92);
		pick(wizard, R.id.goal_weight_container, 80);
		pick(wizard, R.id.lossplan_per_week_container, 0.3f);

		Intent goals = shadowOf(wizard).getNextStartedActivity();
		assertEquals(GoalsPage.class.getName(), goals.getComponent().getClassName());
		// Picking "Male" stores a patient who is not female.
		assertFalse(db.isFemale());
		// The birth date comes from the picked age: today minus 40 years, compared on the first 10
		// characters of both dates.
		Calendar fortyYearsAgo = Calendar.getInstance();
		fortyYearsAgo.add(Calendar.YEAR, -40);
		assertEquals(DataUtils.formatDate(fortyYearsAgo.getTime()).substring(0, 10), birthDate());
		assertEquals(180, db.selectHeight(Units.Centimeter), 0.001);
		OutputVarGoalDataHolder weight = db.selectOutputGoalLimits(MeasurementType.Weight, Units.Kilogram);
		// The goal weight of 80 is stored as the weight goal's upper limit.
		assertEquals(80, weight.upperLimit, 0.001);
		assertEquals(0.3, weight.getWeekRate(), 0.001);
		// The picked weight of 92 is stored both as the patient's initial weight and as the goal's
		// initial value.
		assertEquals(92, db.selectInitialWeight(Units.Kilogram), 0.001);
		assertEquals(92, weight.getInitialValue(), 0.001);

		GoalsPage page = Robolectric.buildActivity(GoalsPage.class, goals).setup().get();
		assertEquals("Goal weight: 80 kg", text(page, R.id.wlp_mygoalweight));
		assertEquals("Per week: 0.3 kg", text(page, R.id.wlp_myweekly_weight_loss));
		// No step goal is picked in the wizard, so this text shows the step goals the page has
		// without one.
		assertEquals("Step goals: 7 per week", text(page, R.id.wlp_step_counter));
		page.findViewById(R.id.wlp_button_go).performClick();
		assertEquals(HomePage.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void goalsFromSettingsHideTitleAndGoAndTheGoalGatesFollowTheRole() {
		// The fromSettings extra makes the page hide its title area and Go button.
		GoalsPage page = Robolectric.buildActivity(GoalsPage.class, new Intent(app, GoalsPage.class).putExtra("fromSettings", true)).setup().get();
		assertEquals(ViewGroup.GONE, page.findViewById(R.id.wlp_title_area).getVisibility());
		assertEquals(ViewGroup.GONE, page.findViewById(R.id.wlp_button_go).getVisibility());

		// LimitedPatient has the weight goal, so the goal page opens and no upgrade dialog shows.
		page.findViewById(R.id.wlp_mygoalweight_area).performClick();
		assertEquals(WeightGoalPage.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPauseAfterTheGoalPageKeepsThePickedGoal() {
		// The controller is kept so that pause and resume can be driven between picks.
		ActivityController<InitializationWizardPage> controller = Robolectric.buildActivity(InitializationWizardPage.class).setup();
		InitializationWizardPage wizard = controller.get();
		pickProfile(wizard, 92);
		pick(wizard, R.id.goal_weight_container, 70);
		// Pausing and resuming between the goal page and the week page must not lose the goal of
		// 70 picked before.
		controller.pause().resume();
		idle();
		pick(wizard, R.id.lossplan_per_week_container, 0.3f);

		assertEquals(70, db.selectOutputGoalLimits(MeasurementType.Weight, Units.Kilogram).upperLimit, 0.001);
	}

	@Test
	public void theLowestWeightLeavesNoGoalToPickAndStoresNoGoalAboveIt() {
		InitializationWizardPage wizard = Robolectric.buildActivity(InitializationWizardPage.class).setup().get();
		// 45 kg is the lowest weight, so no goal below it remains to pick.
		pickProfile(wizard, 45);
		pick(wizard, R.id.goal_weight_container, 44);
		pick(wizard, R.id.lossplan_per_week_container, 0.3f);

		// Whatever is stored, the goal does not rise above the weight of 45.
		assertTrue(db.selectOutputGoalLimits(MeasurementType.Weight, Units.Kilogram).upperLimit <= 45);
	}

	@Test
	public void backFromTheWeekPageKeepsTheBmiStairsOnTheGoalPage() {
		InitializationWizardPage wizard = Robolectric.buildActivity(InitializationWizardPage.class).setup().get();
		pickProfile(wizard, 92);
		pick(wizard, R.id.goal_weight_container, 80);
		// Cancel on the week page goes back to the goal weight page.
		wizard.findViewById(R.id.lossplan_per_week_container).findViewById(R.id.wheelUpdaterCancelBtn).performClick();
		finishSlide(wizard);

		// Back on the goal weight page, the BMI view must still be visible.
		assertEquals(wizard.findViewById(R.id.goal_weight_container), ((ViewFlipper) wizard.findViewById(R.id.goal_page_container)).getCurrentView());
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.gs_bmi).getVisibility());
	}

	@Test
	public void goalsChangedFromTheGoalsPageAreKeptWhenTheWizardIsFinishedAgain() {
		ActivityController<InitializationWizardPage> controller = Robolectric.buildActivity(InitializationWizardPage.class).setup();
		InitializationWizardPage wizard = controller.get();
		pickProfile(wizard, 92);
		pick(wizard, R.id.goal_weight_container, 80);
		pick(wizard, R.id.lossplan_per_week_container, 0.3f);
		Intent goals = shadowOf(wizard).getNextStartedActivity();
		// The wizard leaves the foreground while GoalsPage would be open.
		controller.pause().stop();

		// What WeightGoalPage stores when the goal is changed from the goals page.
		db.updateOutputGoalValue(MeasurementType.Weight, Units.Kilogram, 75);
		// The rate of 0.5 goes with the goal value of 75 that replaces the wizard's 80 and 0.3.
		db.updateOutputGoalRate(MeasurementType.Weight, 0.5f);
		// GoalsPage returns cancelled with no data.
		shadowOf(wizard).receiveResult(goals, Activity.RESULT_CANCELED, null);
		// Restarting makes the wizard reload its state before the week page is confirmed again.
		controller.restart().resume();
		idle();
		// Done is pressed without setting the wheel, so the stored goal must keep 75 and 0.5
		// rather than go back to 80 and 0.3.
		wizard.findViewById(R.id.lossplan_per_week_container).findViewById(R.id.wheelUpdaterDoneBtn).performClick();

		OutputVarGoalDataHolder weight = db.selectOutputGoalLimits(MeasurementType.Weight, Units.Kilogram);
		assertEquals(75, weight.upperLimit, 0.001);
		assertEquals(0.5, weight.getWeekRate(), 0.001);
	}

	/** Picks a man of 40 and 180 cm with the weight, which leads to the goal weight page. */
	private static void pickProfile(InitializationWizardPage wizard, int weight) {
		// Walks the four profile pages; the caller goes on from the goal weight page.
		idle();
		pick(wizard, R.id.genders_container, "Male");
		pick(wizard, R.id.age_container, 40);
		pick(wizard, R.id.height_container, 180);
		pick(wizard, R.id.weight_container, weight);
	}

	/** Sets the wizard page's wheel to the value and presses its Next button. */
	private static void pick(InitializationWizardPage wizard, int containerId, Object value) {
		ViewGroup container = wizard.findViewById(containerId);
		// Fails early if the wizard is not on the page the caller expects, which catches picks
		// made out of order.
		assertEquals(container, ((ViewFlipper) wizard.findViewById(R.id.goal_page_container)).getCurrentView());
		@SuppressWarnings("unchecked")
		SingleWheelUpdater<Object> wheel = (SingleWheelUpdater<Object>) container.getChildAt(container.getChildCount() - 1);
		wheel.setCurVal(value);
		wheel.findViewById(R.id.wheelUpdaterDoneBtn).performClick();
		// Waits for the next page to slide in, so that the next pick's tap is taken.
		finishSlide(wizard);
	}

	/** The next page slides in; the wizard takes the next tap once the slide has ended. */
	private static void finishSlide(InitializationWizardPage wizard) {
		// Without an in animation there is nothing to finish, and only the idle below runs.
		Animation slide = ((ViewFlipper) wizard.findViewById(R.id.goal_page_container)).getInAnimation();
		if (slide != null) {
			// The first call at now starts the animation and the second at now plus its duration
			// takes it to the end, so its end handling runs before the idle.
			long now = AnimationUtils.currentAnimationTimeMillis();
			slide.getTransformation(now, new Transformation());
			slide.getTransformation(now + slide.getDuration(), new Transformation());
		}
		idle();
	}

	private String birthDate() {
		// Reads the first Patient row; only the first 10 characters of its birth date are
		// returned.
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT BirthDate FROM Patient", null);
		cursor.moveToFirst();
		String birthDate = cursor.getString(0).substring(0, 10);
		cursor.close();
		return birthDate;
	}

	/**
	 * Returns the text shown in the TextView with that id.
	 */
	private static String text(Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}
}

/*
 * Robolectric tests of SummaryPage, which summarizes the last complete week. setUp makes a fresh
 * patient, registers the step service and calls HomePageTest.createdDaysAgo with 20 days, so the
 * patient's history spans the previous week. Each test places data relative to the first day of
 * the current week, builds the page, idles, and then reads the page's texts, the intent started
 * from the best day, or what the week arrows do.
 */
package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.Fixtures;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.widgets.dialog.UpgradeDialog;
import com.elrora.mmm.widgets.topborder.ArrowsWeeksTopBorder;

import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The weekly summary of the last complete week.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MMMApplication.class)
public class SummaryPageTest {

	private MMMApplication app;
	private PatientDBHelper db;

	@Before
	public void setUp() throws Exception {
		app = (MMMApplication) RuntimeEnvironment.getApplication();
		db = Fixtures.freshPatient();
		Fixtures.bindableStepService();
		HomePageTest.createdDaysAgo(db, 20);
	}

	@Test
	public void theWeekShowsItsTotalsAndItsBestDayOpensTheHomePageOnThatDay() {
		// Thursday-ish of the last complete week, at noon.
		Calendar day = Calendar.getInstance();
		// Jumps to the first day of the current week. Going back seven days and forward three
		// lands on the fourth day of the previous week, whatever the locale's first day is.
		day.set(Calendar.DAY_OF_WEEK, day.getFirstDayOfWeek());
		day.add(Calendar.DATE, -7 + 3);
		day.set(Calendar.HOUR_OF_DAY, 12);
		// A weight of 85 and a 150 g apple are both logged at noon on that day.
		db.insertVarData(MeasurementType.Weight, Units.Kilogram, day.getTime(), 85);
		HomePageTest.logMeal(db, day.getTime(), "Apple", 150);

		SummaryPage page = Robolectric.buildActivity(SummaryPage.class).setup().get();
		Fixtures.idle();

		// The two entries inserted above are counted as the week's registrations.
		assertTrue(text(page, R.id.sp_regs_theregs).startsWith("2 of "));
		assertTrue(text(page, R.id.sp_weight_loss_text).startsWith("Average weight: 85 "));
		// An apple of 150 g at 52 kcal per 100 g.
		assertTrue(text(page, R.id.sp_ex_total_energy_text).startsWith("Total eaten: 78 of "));
		String weekDay = page.getString(DataUtils.getWeekDay(day.getTime()).getResourceId());
		assertEquals("My best day: " + weekDay, text(page, R.id.sp_bestday));

		page.findViewById(R.id.sp_bestday_container).performClick();
		Intent home = shadowOf(page).getNextStartedActivity();
		assertEquals(HomePage.class.getName(), home.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP is set, so HomePage is brought back instead of stacked again.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Clicking the best day also sets the app's current date to that day.
		assertEquals(0, Utils.daysBetween(app.getCurrentDate(), day));
	}

	@Test
	public void aDeletedWeightBeforeTheWeekIsNotTakenAsTheStartWeight() {
		Calendar weekStart = Calendar.getInstance();
		// Takes the first day of the current week at noon and then goes back seven days, so
		// weekStart is the first day of the last complete week.
		weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
		weekStart.set(Calendar.HOUR_OF_DAY, 12);
		weekStart.add(Calendar.DATE, -7);
		// Five days before the week comes 90, two days before it comes 70 (which is deleted), and
		// three days into the week comes 86.
		Calendar earlier = (Calendar) weekStart.clone();
		earlier.add(Calendar.DATE, -5);
		Calendar deleted = (Calendar) weekStart.clone();
		deleted.add(Calendar.DATE, -2);
		Calendar inWeek = (Calendar) weekStart.clone();
		inWeek.add(Calendar.DATE, 3);
		db.updateOutputGoalRate(MeasurementType.Weight, 0.5);
		db.insertVarData(MeasurementType.Weight, Units.Kilogram, earlier.getTime(), 90);
		// insertVarData returns the id that deleteMeasureEvent takes to remove the 70 again.
		db.deleteMeasureEvent(db.insertVarData(MeasurementType.Weight, Units.Kilogram, deleted.getTime(), 70));
		db.insertVarData(MeasurementType.Weight, Units.Kilogram, inWeek.getTime(), 86);

		SummaryPage page = Robolectric.buildActivity(SummaryPage.class).setup().get();
		Fixtures.idle();

		// Start weight 90, the last weight before the week that was not deleted; 86 in the week.
		assertTrue(text(page, R.id.sp_weight_loss_text), text(page, R.id.sp_weight_loss_text).startsWith("Weight loss: 4 of "));
	}

	@Test
	public void limitedPatientCannotBrowseBeyondLastWeek() {
		SummaryPage page = Robolectric.buildActivity(SummaryPage.class).setup().get();
		ArrowsWeeksTopBorder weeks = page.findViewById(R.id.weeksTopBorder);
		// The end of the shown week is saved, so the click can be checked for moving it.
		Date end = weeks.getEndWeekDay();

		// The left arrow would browse to an earlier week.
		weeks.findViewById(R.id.tb_btn_left).performClick();

		assertEquals(end, weeks.getEndWeekDay());
		// Instead of moving, the page stays on the same week and shows the UpgradeDialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
	}

	private static String text(SummaryPage page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}
}

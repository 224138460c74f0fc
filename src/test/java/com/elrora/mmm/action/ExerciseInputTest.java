/*
 * Checks ExerciseInputPage against a freshly reset patient database: an exercise picked through
 * METSGroupsPage and METSItemsPage, a step count typed on the wheel for a past day, and the chart
 * values of a past window. Child pages are not navigated for real: each test builds the started
 * activity from the captured intent and hands its result intent back with receiveResult, in the
 * order the app would. The database, the application's current date and the step service from
 * Fixtures are the state each test sets up and then reads back.
 */
package com.elrora.mmm.action;

import static com.elrora.mmm.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elrora.configuration.SystemRoles;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.Fixtures;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.widgets.DinamicWheelUpdater;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExerciseInputTest {

	private PatientDBHelper db;
	private MMMApplication app;

	@Before
	public void setUp() throws Exception {
		db = Fixtures.freshPatient();
		app = (MMMApplication) RuntimeEnvironment.getApplication();
		// Every test opens ExerciseInputPage, so the bindable step service is registered once
		// before any page is built.
		Fixtures.bindableStepService();
	}

	@Test
	public void anExercisePickedThroughTheGroupPagesIsStoredWithDurationAndIntensityAndShowsItsEnergy() {
		ExerciseInputPage page = Robolectric.buildActivity(ExerciseInputPage.class).setup().get();
		idle();
		page.findViewById(R.id.add_button).performClick();
		Intent groupsIntent = shadowOf(page).getNextStartedActivity();
		METSGroupsPage groups = Robolectric.buildActivity(METSGroupsPage.class, groupsIntent).setup().get();
		((android.view.ViewGroup) groups.findViewById(R.id.activityGroupSelector)).getChildAt(0).performClick();
		Intent itemsIntent = shadowOf(groups).getNextStartedActivity();
		METSItemsPage items = Robolectric.buildActivity(METSItemsPage.class, itemsIntent).setup().get();
		// Picking the first item sets the items page's result intent that carries the choice back.
		shadowOf((ListView) items.findViewById(R.id.list)).performItemClick(0);
		// The items result goes to the groups page first; it then finishes and sets its own
		// result, which only after that can be passed on to the input page.
		shadowOf(groups).receiveResult(itemsIntent, Activity.RESULT_OK, shadowOf(items).getResultIntent());
		assertTrue(groups.isFinishing());
		shadowOf(page).receiveResult(groupsIntent, Activity.RESULT_OK, shadowOf(groups).getResultIntent());
		idle();

		// Cloned so that adding a day leaves the calendar returned by getTodayDate as it is.
		Calendar end = (Calendar) app.getTodayDate().clone();
		end.add(Calendar.DATE, 1);
		// Reads exercises stored between today and the day after.
		List<MetsItemDataDataHolder> stored = db.selectMyMetsData(app.getTodayDate().getTime(), end.getTime());
		assertEquals(1, stored.size());
		MetsItemDataDataHolder exercise = stored.get(0);
		assertEquals(db.selectMetsItems(db.selectActivityGroups().get(0).id).get(0).name, exercise.name);
		// No duration was entered, so 30 is the duration the page stores for a freshly picked
		// exercise.
		assertEquals(30, exercise.duration);
		// Likewise the first intensity listed for the item is the one stored.
		assertEquals(db.selectMetsItemIntensity(exercise.id).get(0).id, exercise.energyIntensityId);
		assertTrue(exercise.energyExpenditure > 0);
		View row = ((android.view.ViewGroup) page.findViewById(R.id.itemSelector)).getChildAt(0);
		// The row's energy text uses the decimals of the ExerciseEnergy unit, so it must equal the
		// stored value formatted the same way.
		assertEquals(Utils.formatValue(exercise.energyExpenditure, db.getMeasurementTypeUnit(MeasurementType.ExerciseEnergy).getDecimals()),
				((TextView) row.findViewById(R.id.msi_kcal_val)).getText().toString());
	}

	@Test
	public void aStepCountTypedInForAPastDayIsStored() throws Exception {
		// A patient of a week, so the page may show yesterday.
		Calendar yesterday = (Calendar) app.getTodayDate().clone();
		// Seven days back for the creation date; adding 6 below gives -7 + 6 = -1, which is
		// yesterday.
		yesterday.add(Calendar.DATE, -7);
		// Backdates the patient so that the day before today lies after the patient's creation.
		db.getWritableDatabase().execSQL("UPDATE Patient SET TimeCreated=?", new Object[] { DataUtils.formatDate(yesterday.getTime()) });
		yesterday.add(Calendar.DATE, 6);
		// The page opens on the app's current date, now yesterday.
		app.setCurrentDate(yesterday.getTime());
		ExerciseInputPage page = Robolectric.buildActivity(ExerciseInputPage.class).setup().get();
		idle();

		page.onStepCounterClick(page.findViewById(R.id.stepCounter));
		// The wheel is a private field of the page, read by reflection.
		DinamicWheelUpdater wheel = (DinamicWheelUpdater) Fixtures.field(ExerciseInputPage.class, "stepCounterWheelUpdater").get(page);
		wheel.setCurrentVal(2500);
		wheel.findViewById(R.id.wheelUpdaterDoneBtn).performClick();
		idle();

		// The 2500 steps land on yesterday only, and today keeps 0.
		assertEquals(2500, db.selectDailySumSteps(yesterday.getTime()).numberOfSteps);
		assertEquals(0, db.selectDailySumSteps(app.getTodayDate().getTime()).numberOfSteps);
	}

	@Test
	public void aPastWindowShowsItsOwnLastDayAndScalesToTheShownDaysOnly() throws Exception {
		// The Patient role fixes the window length used as days below.
		MedicineInputTest.role(SystemRoles.Patient);
		int days = 30; // getNumDays() for a Patient
		// A patient of 60 days has history reaching further back than the windows used here.
		HomePageTest.createdDaysAgo(db, 60);
		Calendar lastDay = (Calendar) app.getTodayDate().clone();
		// Four days back at noon, well inside that day.
		lastDay.add(Calendar.DATE, -4);
		lastDay.set(Calendar.HOUR_OF_DAY, 12);
		db.insertVarData(MeasurementType.PedometerSteps, Units.Amount, lastDay.getTime(), 2000);
		Calendar dayAfter = (Calendar) lastDay.clone();
		dayAfter.add(Calendar.DATE, 1);
		// 5000 steps on the day after lastDay, three days back.
		db.insertVarData(MeasurementType.PedometerSteps, Units.Amount, dayAfter.getTime(), 5000);
		// 8000 live steps from the step service count for today.
		Fixtures.bindableStepService().setStepCount(8000);
		Calendar current = (Calendar) app.getTodayDate().clone();
		// The current date is set days + 2 = 32 days before today before the page opens.
		current.add(Calendar.DATE, -(days + 2));
		app.setCurrentDate(current.getTime());
		ExerciseInputPage page = Robolectric.buildActivity(ExerciseInputPage.class).setup().get();
		idle();
		// A day back, loaded again with the step service bound: the window now ends 4 days back.
		page.findViewById(R.id.tb_btn_left).performClick();
		idle();

		// The expected value is the energy stored for lastDay's 2000 steps.
		double energy = db.selectDailySumSteps(lastDay.getTime()).energy;
		// dataByDayNumber(days) is the last day the window shows, and it must hold lastDay's
		// energy.
		assertEquals(energy, page.dataByDayNumber(days), 1e-6);
		// Neither the 5000 steps of the day after the window nor today's 8000 live steps count.
		assertEquals(energy, page.getMinAndMaxValues().second, 1e-3);
	}
}

/*
 * Checks the blood glucose pages against a fresh patient database. setValue opens the value wheel
 * of the first entry, sets a number and presses done. The tests then read what was stored and how
 * the entry is drawn. One test switches the glucose goal off and on and sets its value on the
 * wheel. Another removes the fasting upper limit with SQL before the page loads, to check the text
 * shown for a range with only a lower limit. startOfToday is shared with the blood pressure test.
 */
package com.elrora.mmm.action;

import static com.elrora.mmm.Fixtures.field;
import static com.elrora.mmm.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.elrora.data.LimitState;
import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.Fixtures;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.widgets.DinamicWheelUpdater;
import com.elrora.mmm.widgets.RoundBarWidget;
import com.elrora.mmm.widgets.ToggleButton;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeasurementBloodGlucoseTest {

	private PatientDBHelper db;

	@Before
	public void setUp() throws Exception {
		db = Fixtures.freshPatient();
	}

	@Test
	public void aGlucoseValueLoggedAndChangedIsStoredInTheDatabaseUnitAndShownInThePageUnit() throws Exception {
		BloodGlucoseInputPage page = Robolectric.buildActivity(BloodGlucoseInputPage.class).setup().get();
		idle();
		// The add button creates the entry that setValue then edits.
		page.findViewById(R.id.add_button).performClick();
		idle();
		ViewGroup selector = page.findViewById(R.id.itemSelector);
		setValue(page, selector, 7.4);

		UnitDataHolder unit = db.getMeasurementTypeUnit(MeasurementType.FastingBG);
		// Reads today's fasting values in the unit the database uses for that type, from today's
		// date up to the next day's.
		List<ValueDataHolder> stored = db.selectVarData(MeasurementType.FastingBG, unit.getUnit(), startOfToday(0), startOfToday(1));
		assertEquals(1, stored.size());
		assertEquals(7.4, stored.get(0).value, 1e-9);
		UnitDataHolder shown = db.getMeasurementTypeUnit(MeasurementType.NonspecifiedBG);
		// The same 7.4 is expected on screen, formatted with the shown unit's decimals and
		// followed by its name.
		assertEquals(Utils.formatValue(7.4, shown.getDecimals()) + " " + shown.getName(),
				((TextView) selector.getChildAt(0).findViewById(R.id.bgsi_blood_glucose_val)).getText().toString());
	}

	@Test
	public void aValueOutsideTheNormalLimitsIsShownInTheDeviatingStateAndOneInsideInTheReachedState() throws Exception {
		BloodGlucoseInputPage page = Robolectric.buildActivity(BloodGlucoseInputPage.class).setup().get();
		idle();
		page.findViewById(R.id.add_button).performClick();
		idle();
		ViewGroup selector = page.findViewById(R.id.itemSelector);

		// 30 lies outside the normal limits, so the thumb takes the deviating contour colour.
		setValue(page, selector, 30);
		assertEquals(page.getResources().getColor(R.color.items_goal_status_deviating_contourcolor),
				((RoundBarWidget) selector.getChildAt(0).findViewById(R.id.item_thumb)).getContourColor());
		// 6 lies inside them, so the same thumb changes to the reached colour.
		setValue(page, selector, 6);
		assertEquals(page.getResources().getColor(R.color.items_goal_status_reached_contourcolor),
				((RoundBarWidget) selector.getChildAt(0).findViewById(R.id.item_thumb)).getContourColor());
	}

	@Test
	public void aBloodGlucoseGoalSwitchedOffIsStoredOffAndOneSetOnTheWheelIsStored() throws Exception {
		BloodGlucoseGoalPage page = Robolectric.buildActivity(BloodGlucoseGoalPage.class).setup().get();
		idle();
		ToggleButton toggle = page.findViewById(R.id.bgcg_toggle);
		// A fresh patient starts with the glucose goal switched on.
		assertTrue(db.getBgGoal().goalEnabled);
		toggle.toggleSwitch();
		idle();
		assertFalse(db.getBgGoal().goalEnabled);
		// Switched back on before the wheel sets the goal value.
		toggle.toggleSwitch();
		idle();

		page.findViewById(R.id.bg_control_goal_area).performClick();
		// The wheel is a private field of the page, read through Fixtures.field.
		DinamicWheelUpdater wheel = (DinamicWheelUpdater) field(BloodGlucoseGoalPage.class, "wheel").get(page);
		wheel.setCurrentVal(80);
		wheel.findViewById(R.id.wheelUpdaterDoneBtn).performClick();
		idle();

		assertTrue(db.getBgGoal().goalEnabled);
		assertEquals(80, db.getBgGoal().goalValue, 1e-9);
	}

	@Test
	public void aNormalRangeWithOnlyALowerLimitIsShownAsMoreThanTheLowerLimit() throws Exception {
		// Sets RowState to 0 on the fasting upper limit row, leaving only the lower limit for the
		// page to show.
		db.getWritableDatabase().execSQL("UPDATE UpperLimit SET RowState=0 WHERE VarID=(SELECT VarID FROM Var WHERE TagName='BGFASTING')");
		BloodGlucoseInputPage page = Robolectric.buildActivity(BloodGlucoseInputPage.class).setup().get();
		idle();
		page.findViewById(R.id.add_button).performClick();
		idle();
		ViewGroup selector = page.findViewById(R.id.itemSelector);
		setValue(page, selector, 6);

		UnitDataHolder shown = db.getMeasurementTypeUnit(MeasurementType.NonspecifiedBG);
		double lower = db.selectLimits(MeasurementType.FastingBG, shown.getUnit(), LimitState.Normal).lowerLimit;
		// With no upper limit the goal text is "> " and the lower limit in the shown unit, for
		// example "> 4" if the lower limit is 4 with no decimals.
		assertEquals("> " + Utils.formatValue(lower, shown.getDecimals()),
				((TextView) selector.getChildAt(0).findViewById(R.id.bgsi_goal_val)).getText().toString());
	}

	private static void setValue(BloodGlucoseInputPage page, ViewGroup selector, double value) throws Exception {
		// Clicking the value of the first entry opens the wheel that is read next.
		selector.getChildAt(0).findViewById(R.id.bgsi_blood_glucose).performClick();
		DinamicWheelUpdater wheel = (DinamicWheelUpdater) field(BloodGlucoseInputPage.class, "doubleWheelUpdater").get(page);
		wheel.setCurrentVal(value);
		wheel.findViewById(R.id.wheelUpdaterDoneBtn).performClick();
		idle();
	}

	/**
	 * Works on a copy so the application's today date is not moved; days gives the offset, so 0 is
	 * today and 1 is the next day.
	 */
	static java.util.Date startOfToday(int days) {
		Calendar day = (Calendar) ((MMMApplication) RuntimeEnvironment.getApplication()).getTodayDate().clone();
		day.add(Calendar.DATE, days);
		return day.getTime();
	}
}

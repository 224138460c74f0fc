/*
 * Checks the weight input and weight goal pages against a fresh patient database. The first test
 * moves the goal plan's start to midnight, then adds an entry and sets 150 on the wheel. It
 * expects the chart's maximum to change to 150 and the last stored weight to be 150. The second
 * test switches the weight goal off and reads the stored flag.
 */
package com.elrora.mmm.action;

import static com.elrora.mmm.Fixtures.idle;
import static com.elrora.mmm.Fixtures.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.mmm.Fixtures;
import com.elrora.mmm.R;
import com.elrora.mmm.widgets.DinamicWheelUpdater;
import com.elrora.mmm.widgets.ToggleButton;
import com.elrora.mmm.widgets.infoarea.WeightPageInfoArea;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasurementWeightTest {

	private PatientDBHelper db;

	@Before
	public void setUp() throws Exception {
		db = Fixtures.freshPatient();
	}

	@Test
	public void aWeightLoggedMovesTheWeightGoalChart() throws Exception {
		// The plan starts at midnight, not at the second this patient was made (after a reading of this minute).
		db.getWritableDatabase().execSQL("UPDATE OutputVarGoal SET StartTime = ?",
				new Object[] { new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.US).format(new Date()) });
		WeightInputPage page = Robolectric.buildActivity(WeightInputPage.class).setup().get();
		idle();
		WeightPageInfoArea chart = page.findViewById(R.id.wp_info_area);
		// Before the entry the chart's maximum is not yet 150, so the final check shows a change.
		assertNotEquals(150.0, chart.getMinAndMaxValues().second, 1e-9);

		page.findViewById(R.id.add_button).performClick();
		idle();
		((ViewGroup) page.findViewById(R.id.itemSelector)).getChildAt(0).findViewById(R.id.bgsi_blood_glucose).performClick();
		DinamicWheelUpdater wheel = (DinamicWheelUpdater) field(WeightInputPage.class, "doubleWheelUpdater").get(page);
		wheel.setCurrentVal(150);
		wheel.findViewById(R.id.wheelUpdaterDoneBtn).performClick();
		idle();

		// The last stored weight in the weight unit is the value set on the wheel.
		assertEquals(150.0, db.selectLastValue(MeasurementType.Weight, db.getMeasurementTypeUnit(MeasurementType.Weight).getUnit()).value, 1e-9);
		// The chart read its values again, and 150 is now its maximum.
		assertEquals(150.0, chart.getMinAndMaxValues().second, 1e-9);
	}

	@Test
	public void aDisabledWeightGoalIsStoredDisabled() {
		WeightGoalPage page = Robolectric.buildActivity(WeightGoalPage.class).setup().get();
		idle();
		// A fresh patient starts with the weight goal on.
		assertTrue(db.selectOutputGoalEnabled(MeasurementType.Weight));

		((ToggleButton) page.findViewById(R.id.wpp_toggle)).toggleSwitch();
		idle();

		assertFalse(db.selectOutputGoalEnabled(MeasurementType.Weight));
	}
}

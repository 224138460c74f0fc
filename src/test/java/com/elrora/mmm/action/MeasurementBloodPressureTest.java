/*
 * Checks the blood pressure page with a fresh patient database per test. One add is expected to
 * store systolic, diastolic and pulse values together, and removing the entry with a confirmed
 * dialog deletes all three. The second test stores a fractional systolic reading of yesterday,
 * adds an entry, opens the wheel and presses done unchanged. It then reads today's stored value.
 * stored counts today's rows of a type in that type's database unit.
 */
package com.elrora.mmm.action;

import static com.elrora.mmm.Fixtures.field;
import static com.elrora.mmm.Fixtures.idle;
import static com.elrora.mmm.action.MeasurementBloodGlucoseTest.startOfToday;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.mmm.Fixtures;
import com.elrora.mmm.R;
import com.elrora.mmm.widgets.TripleWheelUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MeasurementBloodPressureTest {

	@Test
	public void aBloodPressureEntryStoresSystolicDiastolicAndPulseAndDeletesAsOne() throws Exception {
		PatientDBHelper db = Fixtures.freshPatient();
		BloodPressureInputPage page = Robolectric.buildActivity(BloodPressureInputPage.class).setup().get();
		idle();
		// One click on add stores all three values at once.
		page.findViewById(R.id.add_button).performClick();
		idle();
		assertEquals(1, stored(db, MeasurementType.SystolicBp));
		assertEquals(1, stored(db, MeasurementType.DiastolicBp));
		assertEquals(1, stored(db, MeasurementType.Pulse));

		ViewGroup selector = page.findViewById(R.id.itemSelector);
		selector.getChildAt(0).findViewById(R.id.item_remove).performClick();
		// Removing asks for confirmation; Yes carries it out.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogYes).performClick();
		idle();

		// The entry is gone from the list as well as from the database.
		assertEquals(0, selector.getChildCount());
		assertEquals(0, stored(db, MeasurementType.SystolicBp));
		assertEquals(0, stored(db, MeasurementType.DiastolicBp));
		assertEquals(0, stored(db, MeasurementType.Pulse));
	}

	@Test
	public void aFractionalReadingKeepsItsValueWhenTheWheelIsDoneUnchanged() throws Exception {
		PatientDBHelper db = Fixtures.freshPatient();
		// A synced reading of yesterday: a new entry starts from it.
		db.insertVarData(MeasurementType.SystolicBp, Units.MillimeterHg, startOfToday(-1), 120.6);
		BloodPressureInputPage page = Robolectric.buildActivity(BloodPressureInputPage.class).setup().get();
		idle();
		page.findViewById(R.id.add_button).performClick();
		idle();

		((ViewGroup) page.findViewById(R.id.itemSelector)).getChildAt(0).findViewById(R.id.msi_bpsys_section).performClick();
		TripleWheelUpdater wheel = (TripleWheelUpdater) field(BloodPressureInputPage.class, "tripleWheelUpdater").get(page);
		// Done without turning the wheel must store the value the entry started from.
		wheel.findViewById(R.id.wheelUpdaterDoneBtn).performClick();
		idle();

		// 120.6 comes back exactly, not cut to a whole number.
		assertEquals(120.6, db.selectVarData(MeasurementType.SystolicBp, Units.MillimeterHg, startOfToday(0), startOfToday(1)).get(0).value, 1e-9);
	}

	private static int stored(PatientDBHelper db, MeasurementType type) {
		// Today's rows for the type, read in the unit the database keeps for it.
		return db.selectVarData(type, db.getMeasurementTypeUnit(type).getUnit(), startOfToday(0), startOfToday(1)).size();
	}
}

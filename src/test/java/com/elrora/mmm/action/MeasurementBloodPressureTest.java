package com.elrora.mmm.action;

import static com.elrora.mmm.Fixtures.idle;
import static com.elrora.mmm.action.MeasurementBloodGlucoseTest.startOfToday;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.mmm.Fixtures;
import com.elrora.mmm.R;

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
		page.findViewById(R.id.add_button).performClick();
		idle();
		assertEquals(1, stored(db, MeasurementType.SystolicBp));
		assertEquals(1, stored(db, MeasurementType.DiastolicBp));
		assertEquals(1, stored(db, MeasurementType.Pulse));

		ViewGroup selector = page.findViewById(R.id.itemSelector);
		selector.getChildAt(0).findViewById(R.id.item_remove).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogYes).performClick();
		idle();

		assertEquals(0, selector.getChildCount());
		assertEquals(0, stored(db, MeasurementType.SystolicBp));
		assertEquals(0, stored(db, MeasurementType.DiastolicBp));
		assertEquals(0, stored(db, MeasurementType.Pulse));
	}

	private static int stored(PatientDBHelper db, MeasurementType type) {
		return db.selectVarData(type, db.getMeasurementTypeUnit(type).getUnit(), startOfToday(0), startOfToday(1)).size();
	}
}

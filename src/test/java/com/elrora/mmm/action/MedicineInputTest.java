/*
 * Checks medicine input against a fresh patient database. The role helper writes the app's
 * configuration file, and each test sets the role before building its page. Regime medicine tests
 * take and untake a row, using the first non-insulin regime item. Bolus tests store, copy and
 * total insulin values and place a late bolus in today's chart bar. The last test changes the role
 * after the module opens, so the role must be read when the button is pressed.
 */
package com.elrora.mmm.action;

import static com.elrora.mmm.Fixtures.idle;
import static com.elrora.mmm.Fixtures.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elrora.configuration.SystemRoles;
import com.elrora.data.DataUtils;
import com.elrora.data.MedicineItemClasses;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;
import com.elrora.mmm.Fixtures;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.MeasurementItem;
import com.elrora.mmm.widgets.DinamicWheelUpdater;
import com.elrora.mmm.widgets.ToggleButton;
import com.elrora.mmm.widgets.chart.DataChart;
import com.elrora.mmm.widgets.dialog.UpgradeDialog;
import com.elrora.mmm.widgets.infoarea.InsulinInfoArea;
import com.elrora.mmm.widgets.selector.MeasurementItemSelector;

import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MedicineInputTest {

	private PatientDBHelper db;

	@Before
	public void setUp() throws Exception {
		db = Fixtures.freshPatient();
	}

	/** Test-only: stores a role in the configuration file, as a role refresh from the server would. */
	static void role(SystemRoles role) throws Exception {
		// Writes only the role key, so the file's other settings are lost; try-with-resources
		// closes the stream even when storing fails.
		Properties properties = new Properties();
		properties.put("ConfigurationRoleKey", role.getRoleStringRepresentation());
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("mmm.properties", Context.MODE_PRIVATE)) {
			properties.store(out, null);
		}
	}

	@Test
	public void takingARegimeMedicineStoresItForTheDayAndUntakingRemovesIt() throws Exception {
		// The Patient role has the medicine module, which LimitedPatient lacks.
		role(SystemRoles.Patient);
		MedicineInputModule module = Robolectric.buildActivity(MedicineInputModule.class).setup().get();
		idle();
		ListView list = module.findViewById(R.id.my_medicines);
		// Makes the list create its rows so that getChildAt returns a view.
		shadowOf(list).populateItems();
		// The database index is used as the list row, so both must list the regime items in the
		// same order.
		int row = firstNonInsulin(db);
		ToggleButton toggle = list.getChildAt(row).findViewById(R.id.ms_toggle);

		toggle.toggleSwitch();
		idle();
		// A non-empty event id means the medicine is recorded as taken today.
		String taken = db.selectRegimeMedicineItems(new Date()).get(row).getPerformedRegisteredMeasureEventId();
		assertFalse(taken.isEmpty());

		toggle.toggleSwitch();
		idle();
		// Untaking asks for confirmation; Yes removes the record.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogYes).performClick();
		idle();
		assertEquals("", db.selectRegimeMedicineItems(new Date()).get(row).getPerformedRegisteredMeasureEventId());
	}

	/**
	 * Index of the first regime item that is not insulin; fails the test if every item is insulin.
	 */
	private static int firstNonInsulin(PatientDBHelper db) {
		int i = 0;
		for (RegimeMedicineItemDataHolder item : db.selectRegimeMedicineItems(new Date())) {
			if (!MedicineItemClasses.Insulin.equals(item.getMedicineItemClass()))
				return i;
			i++;
		}
		throw new AssertionError("no regime medicine but insulin");
	}

	@Test
	public void aBolusAddedAndChangedIsStoredAndTotalled() throws Exception {
		role(SystemRoles.Patient);
		InsulinInputPage page = Robolectric.buildActivity(InsulinInputPage.class).setup().get();
		idle();
		page.findViewById(R.id.add_button).performClick();
		idle();
		ViewGroup selector = page.findViewById(R.id.itemSelector);
		selector.getChildAt(0).findViewById(R.id.bgsi_blood_glucose).performClick();
		// The field is named tripleWheelUpdater but is used here as a DinamicWheelUpdater.
		DinamicWheelUpdater wheel = (DinamicWheelUpdater) field(InsulinInputPage.class, "tripleWheelUpdater").get(page);
		wheel.setCurrentVal(8);
		wheel.findViewById(R.id.wheelUpdaterDoneBtn).performClick();
		idle();
		// The most recent bolus of today holds the 8 units set on the wheel.
		assertEquals(8, db.getMostRecentNonRegimeMedicine(new Date(), MedicineItemClasses.Insulin).getActualRegistrations(), 1e-9);

		// The next bolus starts as a copy of the latest one.
		page.findViewById(R.id.add_button).performClick();
		idle();
		assertEquals(2, selector.getChildCount());
		// A copy of the 8-unit bolus makes 8 + 8 = 16 for the day.
		assertEquals(16, db.getTotalNonRegimeMedicineData(new Date(), MedicineItemClasses.Insulin), 1e-9);
		// The total label shows 16 with the page's unit decimals.
		assertEquals(Utils.formatValue(16, page.unitDecimals()), ((TextView) page.findViewById(R.id.ins_total)).getText().toString());
	}

	@Test
	public void aBolusTimedLaterTodayCountsInTodaysChartBar() throws Exception {
		role(SystemRoles.Patient);
		InsulinInputPage page = Robolectric.buildActivity(InsulinInputPage.class).setup().get();
		idle();
		page.findViewById(R.id.add_button).performClick();
		idle();
		MeasurementItem bolus = ((MeasurementItemSelector) page.findViewById(R.id.itemSelector)).getCurrentItem();
		// Moves the bolus to one second before the end of today, the latest time that is still
		// today.
		db.updateMeasureEventTime(bolus.getMeasureEventId(), new Date(DataUtils.getEndDayTime(new Date()).getTime() - 1000));

		// A new page loads the chart from the database with the changed time.
		InsulinInputPage reopened = Robolectric.buildActivity(InsulinInputPage.class).setup().get();
		idle();
		// Day number equal to the chart's day count is the last bar, which the existing comment
		// below says is today.
		DataChart chart = ((InsulinInfoArea) reopened.findViewById(R.id.insulin_infoarea)).getDataChart();
		// The chart's last day is today.
		assertEquals(bolus.getValue(), reopened.dataByDayNumber(chart.getDaysNumber()), 1e-9);
	}

	@Test
	public void aRoleLapsedToLimitedPatientInTheModuleShowsTheUpgradeDialogForABolus() throws Exception {
		// The home page's medicine tile does the same check (HomePageTest).
		role(SystemRoles.Patient);
		MedicineInputModule module = Robolectric.buildActivity(MedicineInputModule.class).setup().get();
		idle();
		// The role changes after the module opened, so the bolus click must read the role again.
		role(SystemRoles.LimitedPatient);
		module.findViewById(R.id.bolus_insulin).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
		// Nothing starts; only the dialog shows.
		assertNull(shadowOf(module).getNextStartedActivity());
	}
}

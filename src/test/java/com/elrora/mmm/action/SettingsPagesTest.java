package com.elrora.mmm.action;

import static com.elrora.mmm.Fixtures.idle;
import static com.elrora.mmm.Fixtures.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.mmm.Fixtures;
import com.elrora.mmm.R;
import com.elrora.mmm.widgets.DinamicWheelUpdater;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

	private PatientDBHelper db;

	@Before
	public void setUp() throws Exception {
		db = Fixtures.freshPatient();
	}

	@Test
	public void changedPatientInformationIsStored() throws Exception {
		PatientInformationSettingsPage page = Robolectric.buildActivity(PatientInformationSettingsPage.class).setup().get();

		((View) page.findViewById(R.id.sp_patient_information_age).getParent()).performClick();
		DinamicWheelUpdater age = (DinamicWheelUpdater) field(PatientInformationSettingsPage.class, "ageWheel").get(page);
		age.setCurrentVal(40);
		age.findViewById(R.id.wheelUpdaterDoneBtn).performClick();
		((View) page.findViewById(R.id.sp_patient_information_height).getParent()).performClick();
		DinamicWheelUpdater height = (DinamicWheelUpdater) field(PatientInformationSettingsPage.class, "heightWheel").get(page);
		height.setCurrentVal(182);
		height.findViewById(R.id.wheelUpdaterDoneBtn).performClick();
		idle();

		// Stored as the birth date that many years back, and read back as the same age.
		assertEquals(40, db.selectAge());
		assertEquals(182, db.selectHeight(db.getUnit(Units.Centimeter).getUnit()), 1e-9);
		assertEquals("40", ((TextView) page.findViewById(R.id.sp_patient_information_age)).getText().toString());
	}

	@Test
	public void theStandardConfigurationHidesMoreSettingsAndSlidesAndThePatientRowOpensItsPage() {
		SettingsPage page = Robolectric.buildActivity(SettingsPage.class).setup().get();

		assertEquals(View.GONE, page.findViewById(R.id.sp_more_settings_layout).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.sp_info_slide_layout).getVisibility());
		page.findViewById(R.id.sp_patient_information_layout).performClick();
		assertEquals(PatientInformationSettingsPage.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutShowsTheVersionAndTheFoodSourceOfTheCountry() {
		AboutPage page = Robolectric.buildActivity(AboutPage.class).setup().get();

		assertEquals("1.0", ((TextView) page.findViewById(R.id.about_version_val)).getText().toString());
		assertEquals(page.getString(R.string.about_food_source_lmv_val), ((TextView) page.findViewById(R.id.about_food_source_val)).getText().toString());
		assertEquals(View.VISIBLE, page.findViewById(R.id.about_food_source_label).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.about_mrn).getVisibility());
	}

	@Test
	public void theDatabaseCopyExistsAfterCopyDBToSdCard() {
		Robolectric.buildActivity(CopyDBToSdCard.class).setup();
		idle();

		File copy = new File(Environment.getExternalStorageDirectory() + "/dbexported.sqlite");
		File database = new File(db.getDatabaseFileFullPath());
		assertTrue(copy.exists());
		assertEquals(database.length(), copy.length());
	}
}

/*
 * Robolectric tests of the settings screens, each starting from a fresh patient. Fields and hidden
 * state are reached by reflection through Fixtures.field. startedWith rebuilds MMMApplication's
 * static configuration while a system property is set, which switches SettingsPage between the
 * standard, Minisystem and Debug layouts. nextDialog pumps the main looper until a new dialog
 * appears, which lets the database copy test follow a background copy through its progress dialog.
 */
package com.elrora.mmm.action;

import static com.elrora.mmm.Fixtures.idle;
import static com.elrora.mmm.Fixtures.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elrora.configuration.ProductionConfiguration;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.mmm.Fixtures;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.widgets.DinamicWheelUpdater;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
		// The wheels are private fields of the page, so they are read by reflection after the
		// click creates them.
		DinamicWheelUpdater age = (DinamicWheelUpdater) field(PatientInformationSettingsPage.class, "ageWheel").get(page);
		age.setCurrentVal(40);
		age.findViewById(R.id.wheelUpdaterDoneBtn).performClick();
		((View) page.findViewById(R.id.sp_patient_information_height).getParent()).performClick();
		DinamicWheelUpdater height = (DinamicWheelUpdater) field(PatientInformationSettingsPage.class, "heightWheel").get(page);
		height.setCurrentVal(182);
		height.findViewById(R.id.wheelUpdaterDoneBtn).performClick();
		// Lets the queued work run, so the values reach the database before they are read.
		idle();

		// Stored as the birth date that many years back, and read back as the same age.
		assertEquals(40, db.selectAge());
		// The height is read back in the centimetre unit it was entered in.
		assertEquals(182, db.selectHeight(db.getUnit(Units.Centimeter).getUnit()), 1e-9);
		assertEquals("40", ((TextView) page.findViewById(R.id.sp_patient_information_age)).getText().toString());
	}

	@Test
	public void theStandardConfigurationHidesMoreSettingsSlidesAndCopyAndThePatientRowOpensItsPage() {
		SettingsPage page = Robolectric.buildActivity(SettingsPage.class).setup().get();

		assertEquals(View.GONE, page.findViewById(R.id.sp_more_settings_layout).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.sp_info_slide_layout).getVisibility());
		// copyRows finds views by the copy button's text, so an empty list means that the row is
		// absent.
		assertTrue(copyRows(page).isEmpty());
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
	public void startedAsMinisystemSettingsOpensMoreSettingsAndTheSlides() throws Exception {
		startedWith(ProductionConfiguration.SystemConfigurationProperty, "Minisystem");
		// The step service is registered before the page is built.
		Fixtures.bindableStepService();
		SettingsPage page = Robolectric.buildActivity(SettingsPage.class).setup().get();

		assertEquals(View.VISIBLE, page.findViewById(R.id.sp_more_settings_layout).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.sp_info_slide_layout).getVisibility());
		page.findViewById(R.id.sp_more_settings_layout).performClick();
		Intent more = shadowOf(page).getNextStartedActivity();
		assertEquals(MoreSettingsPage.class.getName(), more.getComponent().getClassName());
		// Setting up MoreSettingsPage from that intent checks that the page starts.
		Robolectric.buildActivity(MoreSettingsPage.class, more).setup();

		page.findViewById(R.id.sp_info_slide_layout).performClick();
		Intent slides = shadowOf(page).getNextStartedActivity();
		assertEquals(InfoSlidePage.class.getName(), slides.getComponent().getClassName());
		// The slide pager built from the started intent holds ten slides.
		assertEquals(10, ((ViewPager) Robolectric.buildActivity(InfoSlidePage.class, slides).setup().get().findViewById(R.id.info_slide_pager)).getAdapter().getCount());
	}

	@Test
	public void startedAsDebugSettingsCopiesTheDatabase() throws Exception {
		startedWith(ProductionConfiguration.ConfigurationProperty, "Debug");
		SettingsPage page = Robolectric.buildActivity(SettingsPage.class).setup().get();

		((View) copyRows(page).get(0).getParent()).performClick();
		Intent copyPage = shadowOf(page).getNextStartedActivity();
		assertEquals(CopyDBToSdCard.class.getName(), copyPage.getComponent().getClassName());
		File copy = new File(Environment.getExternalStorageDirectory() + "/dbexported.sqlite");
		Dialog progress;
		// Holding the PatientDBHelper class monitor blocks the copy, so the progress dialog can be
		// checked while no file exists yet.
		synchronized (PatientDBHelper.class) {
			// While the copy waits for the database helper, the screen shows its progress.
			Robolectric.buildActivity(CopyDBToSdCard.class, copyPage).setup();
			progress = nextDialog(null);
			assertTrue(progress instanceof ProgressDialog && progress.isShowing());
			assertFalse(copy.exists());
		}
		// Once the monitor is released, waits until some other dialog replaces the progress dialog
		// as the latest one. The copy must exist by then.
		nextDialog(progress);

		File database = new File(db.getDatabaseFileFullPath());
		assertTrue(copy.exists());
		// An equal length is the check that the whole database file was copied.
		assertEquals(database.length(), copy.length());
	}

	/** Runs the main looper until a dialog other than the given one is the latest shown. */
	private static Dialog nextDialog(Dialog after) throws InterruptedException {
		// Gives up after 500 rounds of 10 ms, about 5 s, and then returns whatever dialog is
		// latest.
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == after; i++) {
			Thread.sleep(10);
			idle();
		}
		return ShadowDialog.getLatestDialog();
	}

	/** As MMMApplication makes its configuration when the app is started with -Dproperty=value. */
	private static void startedWith(String property, String value) throws Exception {
		// ProductionConfiguration reads the property when it is constructed, so the property only
		// needs to be set for that call.
		System.setProperty(property, value);
		try {
			field(MMMApplication.class, "configuration").set(null, new ProductionConfiguration(RuntimeEnvironment.getApplication()));
		} finally {
			// Clearing the property keeps it from leaking into later tests, while the
			// configuration built from it stays in place.
			System.clearProperty(property);
		}
	}

	private static ArrayList<View> copyRows(SettingsPage page) {
		ArrayList<View> rows = new ArrayList<>();
		// Searches the whole window for views whose text contains the copy button's label.
		page.getWindow().getDecorView().findViewsWithText(rows, page.getString(R.string.CopyDBBtnText), View.FIND_VIEWS_WITH_TEXT);
		return rows;
	}
}

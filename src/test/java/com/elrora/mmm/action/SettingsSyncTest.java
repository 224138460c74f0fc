/*
 * Robolectric tests of the manual synchronization on SyncronizationPage, run against a
 * SyncServerStandIn from Fixtures. setUp starts the server, makes a fresh patient and stores the
 * credentials anna and secret, and tearDown stops the server. Each test clicks the synchronize
 * button and idles the looper, then checks the page, the toast, the started activities or what the
 * server received.
 */
package com.elrora.mmm.action;

import static com.elrora.mmm.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.Fixtures;
import com.elrora.mmm.R;
import com.elrora.stubserver.SyncServerStandIn;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The manual synchronization of SyncronizationPage against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsSyncTest {

	private MMMApplication app;
	private SyncServerStandIn server;
	private PatientDBHelper db;

	@Before
	public void setUp() throws Exception {
		app = (MMMApplication) RuntimeEnvironment.getApplication();
		server = Fixtures.startServer();
		db = Fixtures.freshPatient();
		MMMApplication.getConfiguration().writeCredentials(app, "anna", "secret");
	}

	@After
	public void tearDown() {
		Fixtures.stopServer(server);
	}

	@Test
	public void aManualSyncShowsTheNewLastSyncTimeAndSendsTheNewRows() {
		db.insertVarData(MeasurementType.Weight, Units.Kilogram, new Date(), 81.5);
		SyncronizationPage page = Robolectric.buildActivity(SyncronizationPage.class).setup().get();
		TextView lastPerformed = page.findViewById(R.id.sp_last_performed_text);
		// The text is taken before the click, so a changed text shows that the sync finished.
		String before = lastPerformed.getText().toString();

		page.findViewById(R.id.sp_synchronize_button).performClick();
		idle();

		assertNotEquals(before, lastPerformed.getText().toString());
		// The button is enabled again after the sync.
		assertTrue(page.findViewById(R.id.sp_synchronize_button).isEnabled());
		List<Object> sent = server.getStatements("anna", 1);
		assertTrue(sent.toString(), sent.toString().contains("81.5"));
	}

	@Test
	public void aWrongPasswordOnSyncLogsOutToTheLoginPage() {
		// Registers anna on the server with a different password, so the stored secret is
		// rejected.
		server.addUser("anna", "changed");
		SyncronizationPage page = Robolectric.buildActivity(SyncronizationPage.class).setup().get();

		page.findViewById(R.id.sp_synchronize_button).performClick();
		idle();

		assertTrue(page.isFinishing());
		// The logout starts HomePage from the application, and when HomePage is created it goes on
		// to LoginPage.
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(HomePage.class.getName(), home.getComponent().getClassName());
		HomePage homePage = Robolectric.buildActivity(HomePage.class, home).create().get();
		assertEquals(LoginPage.class.getName(), shadowOf(homePage).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theStandInDownGivesTheConnectionErrorMessage() {
		// The server is stopped before the page is built, so the sync cannot connect.
		server.stop();
		SyncronizationPage page = Robolectric.buildActivity(SyncronizationPage.class).setup().get();

		page.findViewById(R.id.sp_synchronize_button).performClick();
		idle();

		assertEquals(app.getString(R.string.login_connection_failed_text), ShadowToast.getTextOfLatestToast());
		// After the failure the button is enabled again, so the user can retry.
		assertTrue(page.findViewById(R.id.sp_synchronize_button).isEnabled());
	}
}

/*
 * Drives LoginPage end to end against a local sync server that is started once for the class, with
 * one user who has approved the latest agreement. Each test builds a new page and waits on the
 * login button, which is disabled while a login runs. The same wait therefore marks both that the
 * page is ready and that a login has finished. The tests then check where the page went, what
 * toast it showed, and what the database and the server recorded.
 */
package com.elrora.mmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Pair;
import android.widget.Button;
import android.widget.EditText;

import com.elrora.configuration.ProductionConfiguration;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.SettingType;
import com.elrora.data.Synchronization;
import com.elrora.mmm.action.InitializationWizardPage;
import com.elrora.mmm.action.LoginPage;
import com.elrora.stubserver.SyncServerStandIn;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private static SyncServerStandIn server;

	private Activity page;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new SyncServerStandIn(0);
		server.addUser("anna", "secret");
		server.approveLatestAgreement("anna");
		server.start();
		// Read when the application is created, which is before each test.
		System.setProperty(ProductionConfiguration.ServerUrlProperty, server.getBaseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty(ProductionConfiguration.ServerUrlProperty);
	}

	@Before
	public void openLoginPage() throws Exception {
		// The helper is a process-wide singleton; each test has a new application and files.
		Fixtures.field(PatientDBHelper.class, "instance").set(null, null);

		page = Robolectric.buildActivity(LoginPage.class).setup().get();
		// The page must not be used until its login button is enabled.
		waitFor(() -> page.findViewById(R.id.login_button).isEnabled());
	}

	private void logIn(String username, String password) {
		((EditText) page.findViewById(R.id.lp_username_textedit)).setText(username);
		((EditText) page.findViewById(R.id.lp_password_textedit)).setText(password);
		// The click starts a synchronization that disables the button, so waiting for the button
		// to be enabled again marks the end of the login.
		page.findViewById(R.id.login_button).performClick();
		waitFor(() -> page.findViewById(R.id.login_button).isEnabled());
	}

	private static void waitFor(BooleanSupplier condition) {
		// Each pass runs whatever is queued on the main looper, then sleeps 10 ms so that
		// background threads can post their results. After 30 s the test fails.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out.");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static PatientDBHelper db() {
		return PatientDBHelper.getInstance(RuntimeEnvironment.getApplication(), MMMApplication.getConfiguration());
	}

	@Test
	public void knownUserReachesTheWizardWithCredentialsAndInstallationNumberStored() {
		logIn("anna", "secret");

		// A successful login opens the initialization wizard and finishes the login page.
		assertEquals(InitializationWizardPage.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertTrue(page.isFinishing());
		Pair<String, String> credentials = MMMApplication.getConfiguration().readCredentials(page);
		assertEquals("anna", credentials.first);
		assertEquals("secret", credentials.second);
		// The login's synchronization must store a positive installation number locally.
		String installationNumber = Synchronization.fetchLocalInstallationNumberInMobile(db().getReadableDatabase());
		assertTrue(Integer.parseInt(installationNumber) > 0);
	}

	@Test
	public void wrongPasswordStaysOnLoginPageWithItsMessage() {
		logIn("anna", "wrong");

		assertEquals(page.getString(R.string.login_failed_text), ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());
		assertNull(shadowOf(page).getNextStartedActivity());
		// A refused password stores no installation number.
		assertNull(Synchronization.fetchLocalInstallationNumberInMobile(db().getReadableDatabase()));
	}

	@Test
	public void anUninitializedWebAccountIsToldAndStaysOnLoginPage() {
		server.addUser("bo", "secret");
		// A known user whose web account is not initialized gets its own message rather than the
		// login failure message.
		server.setWebAccountInitialized("bo", false);
		logIn("bo", "secret");

		assertEquals(page.getString(R.string.web_account_not_initialized_message_text), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void emptyPasswordIsRefusedBeforeAnySynchronization() {
		((EditText) page.findViewById(R.id.lp_username_textedit)).setText("anna");
		Button login = (Button) page.findViewById(R.id.login_button);
		// Only the user name is filled in, so the password field is empty when the button is
		// clicked.
		login.performClick();

		// A synchronization would have disabled the button until it finished.
		assertTrue(login.isEnabled());
		assertEquals(page.getString(R.string.login_failed_text), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void secondSyncSendsNewRowsAndAppliesStatementsFromAnotherInstallation() throws Exception {
		logIn("anna", "secret");
		// The number stored by the first login identifies this installation's statements on the
		// server.
		int installationNumber = Integer.parseInt(Synchronization.fetchLocalInstallationNumberInMobile(db().getReadableDatabase()));
		// Statements the first login already sent are counted, so that only this sync's statements
		// are checked below.
		int sentBefore = server.getStatements("anna", installationNumber).size();

		// A local change that must be sent: the Patient row then carries 1.82, the 182 given here
		// divided by 100.
		db().updateHeight(182);
		// A statement filed under a different installation number is one the server should return
		// to this installation.
		server.addStatement("anna", installationNumber + 100,
				"UPDATE Setting SET Val=0.9 WHERE SettingTypeID=(SELECT SettingTypeID FROM SettingType WHERE TagName='STRIDELENGTH')");
		assertTrue(db().StartServerOperation("anna", "secret"));

		List<Object> sent = server.getStatements("anna", installationNumber);
		List<Object> sentNow = sent.subList(sentBefore, sent.size());
		assertTrue(sentNow.toString(), sentNow.stream().anyMatch(row -> ((String) row).startsWith("INSERT OR REPLACE INTO Patient(") && ((String) row).contains("1.82")));
		// The other installation's statement has run locally, so the stride length now reads 0.9.
		assertEquals(0.9, db().selectSetting(SettingType.Stridelength), 1e-9);
	}
}

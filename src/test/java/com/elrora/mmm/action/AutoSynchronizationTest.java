/*
 * Runs AutoSynchronizationIntentService directly under Robolectric against a sync server from
 * Fixtures, and checks how a run's outcome reaches the page that is open. setUp starts the server,
 * resets the patient database and stores the login "anna"/"secret" in the app configuration.
 * synchronize() reads those credentials back on every call, so the test can change the server side
 * between runs and see the app react. Anything the service posts to the UI thread only shows after
 * the main looper is idled. tearDown stops the server after each test.
 */
package com.elrora.mmm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.widget.EditText;

import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.Fixtures;
import com.elrora.mmm.R;
import com.elrora.stubserver.SyncServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The automatic synchronization against the server stand-in, as the app's alarm starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MMMApplication.class)
public class AutoSynchronizationTest {

	private MMMApplication app;
	private SyncServerStandIn server;

	@Before
	public void setUp() throws Exception {
		app = (MMMApplication) RuntimeEnvironment.getApplication();
		server = Fixtures.startServer();
		Fixtures.freshPatient();
		// These stored credentials are what synchronize() puts into the service intent as extras.
		MMMApplication.getConfiguration().writeCredentials(app, "anna", "secret");
	}

	@After
	public void tearDown() {
		Fixtures.stopServer(server);
	}

	@Test
	public void aPasswordChangedOnTheServerLogsOutToTheLoginPageAndClearsThePassword() throws Exception {
		// This first run uses the unchanged password, so the second run below is the one that
		// meets the server-side change.
		synchronize();
		// From here the server expects "changed" for anna, while the app still sends "secret".
		server.addUser("anna", "changed");
		// The agreement is approved for the changed account so that the later login with "changed"
		// can reach HomePage.
		server.approveLatestAgreement("anna");
		// The page is opened before the failing run so that there is an open page for the logout
		// to finish.
		ActivityController<MoreSettingsPage> page = Robolectric.buildActivity(MoreSettingsPage.class).setup();

		synchronize();
		// Runs what the service posted to the main thread; without this the page would not yet be
		// finishing.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(page.get().isFinishing());
		// The logout starts HomePage rather than LoginPage, and HomePage then starts LoginPage
		// once it is created.
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(HomePage.class.getName(), home.getComponent().getClassName());
		HomePage homePage = Robolectric.buildActivity(HomePage.class, home).create().get();
		assertEquals(LoginPage.class.getName(), shadowOf(homePage).getNextStartedActivity().getComponent().getClassName());
		// The stored password must now be empty; the username half of the pair is not checked.
		assertEquals("", MMMApplication.getConfiguration().readCredentials(app).second);

		// Logging in with the new password works, and the pages no longer log out.
		LoginPage login = Robolectric.buildActivity(LoginPage.class).setup().get();
		((EditText) login.findViewById(R.id.lp_password_textedit)).setText("changed");
		// Polls up to 500 times: each pass idles the main looper, clicks login only while the
		// button is enabled, sleeps 10 ms and looks for a started activity, so it waits at most
		// about 5 seconds of sleep.
		Intent next = null;
		for (int i = 0; i < 500 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (login.findViewById(R.id.login_button).isEnabled())
				login.findViewById(R.id.login_button).performClick();
			Thread.sleep(10);
			next = shadowOf(login).getNextStartedActivity();
		}
		assertEquals(HomePage.class.getName(), next.getComponent().getClassName());
		// The step service is made bindable before HomePage runs its full lifecycle below.
		Fixtures.bindableStepService();
		homePage = Robolectric.buildActivity(HomePage.class, next).setup().get();
		// HomePage stays open, so the new credentials no longer cause a logout.
		assertFalse(homePage.isFinishing());
	}

	@Test
	public void aNewerVersionOnTheServerIsToldOnTheOpenPage() throws Exception {
		// Version code 99 on the server is what the sync compares against to report a newer
		// version.
		server.setVersionCode(99);
		// Some page must be open for the newer-version toast to be shown.
		Robolectric.buildActivity(MoreSettingsPage.class).setup();

		synchronize();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(app.getString(R.string.newversion), ShadowToast.getTextOfLatestToast());
	}

	/** One run of the service, with its wake lock taken first as the alarm does. */
	private void synchronize() {
		// Read on every call, so a run always sends what the configuration holds at that moment.
		Pair<String, String> credentials = MMMApplication.getConfiguration().readCredentials(app);
		Intent intent = new Intent(app, AutoSynchronizationIntentService.class)
				.putExtra(AutoSynchronizationIntentService.USERNAME_KEY, credentials.first)
				.putExtra(AutoSynchronizationIntentService.PASSWORD_KEY, credentials.second);
		AutoSynchronizationIntentService.acquireWakeLock(app);
		// handleIntent runs the service's work on the test thread before returning; UI effects
		// still need a main looper idle afterwards.
		Robolectric.buildIntentService(AutoSynchronizationIntentService.class, intent).create().handleIntent();
	}
}

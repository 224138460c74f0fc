/*
 * Checks that MMMApplication.startBackgroundWork starts the Bluetooth device service and schedules
 * two alarms, one of them repeating every SECONDS_BETWEEN_SYNC seconds. Firing that alarm must
 * start AutoSynchronizationIntentService with the stored credentials and a held wake lock.
 * cleanupApplication must then cancel every alarm and stop the device service.
 */
package com.elrora.mmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elrora.mmm.action.AutoSynchronizationIntentService;
import com.elrora.mmm.action.BluetoothDeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * What runs while a user is logged in: the meter service, the notification alarm and the
 * automatic synchronization; the logout's cleanup stops them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MMMApplication.class)
public class BackgroundWorkTest {

	@Test
	public void loginStartsTheBackgroundWorkAndCleanupStopsIt() throws Exception {
		MMMApplication app = (MMMApplication) RuntimeEnvironment.getApplication();
		// The wake lock is a process-wide singleton: an earlier test's would not be the latest one.
		Fixtures.field(AutoSynchronizationIntentService.class, "wakeLock").set(null, null);
		// The credentials are written before starting, so the synchronization intent can carry
		// them as extras.
		MMMApplication.getConfiguration().writeCredentials(app, "anna", "secret");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		app.startBackgroundWork();

		assertEquals(BluetoothDeviceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(2, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm synchronization = null;
		// The synchronization alarm is told apart from the notification alarm by its repeat
		// interval in milliseconds.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (alarm.getIntervalMs() == AutoSynchronizationIntentService.SECONDS_BETWEEN_SYNC * 1000L)
				synchronization = alarm;

		// Fires the pending intent by hand; idling the main looper then lets the resulting service
		// start be recorded.
		synchronization.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AutoSynchronizationIntentService.class.getName(), started.getComponent().getClassName());
		assertEquals("anna", started.getStringExtra(AutoSynchronizationIntentService.USERNAME_KEY));
		assertEquals("secret", started.getStringExtra(AutoSynchronizationIntentService.PASSWORD_KEY));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Cleanup must undo both parts of the start: the alarms and the device service.
		app.cleanupApplication();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(BluetoothDeviceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}

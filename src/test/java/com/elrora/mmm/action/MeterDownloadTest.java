/*
 * Robolectric tests of a meter download over Bluetooth, from the service accepting the call to the
 * stored rows and the page's toast. setUp registers a receiver that appends each of the service's
 * five result actions to actions, then starts BluetoothDeviceService and opens MoreSettingsPage.
 * Each test registers a meter with MeterManager under an address and calls download with that same
 * address. download waits for the service's AcceptThread, connects a shadow device to its server
 * socket, and advances the main looper until an action other than BT_CONNECTED_ACTION arrives. The
 * assertions then read the database, the meter's recorded state and the latest toast.
 */
package com.elrora.mmm.action;

import static com.elrora.mmm.Fixtures.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import com.elrora.data.MeasurementType;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.Fixtures;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.util.AcceptThread;
import com.taidoc.pclinklibrary.meter.AbstractMeter;
import com.taidoc.pclinklibrary.meter.record.AbstractRecord;
import com.taidoc.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.taidoc.pclinklibrary.meter.record.BloodPressureRecord;
import com.taidoc.pclinklibrary.meter.util.MeterManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The meter dials the phone: BluetoothDeviceService's AcceptThread takes the call, the service
 * downloads the meter's records into the database and broadcasts how it went.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MMMApplication.class)
public class MeterDownloadTest {

	/**
	 * Holds every received action in arrival order. download returns its last element, and the
	 * first test reads index 0 to check that BT_CONNECTED_ACTION came first.
	 */
	private final List<String> actions = new ArrayList<>();
	private ServiceController<BluetoothDeviceService> service;
	private AcceptThread listener;
	private PatientDBHelper db;
	private MoreSettingsPage page;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		db = Fixtures.freshPatient();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { BluetoothDeviceService.BT_CONNECTED_ACTION, BluetoothDeviceService.BT_DOWNLOAD_DONE_ACTION,
				BluetoothDeviceService.BT_COMMUNICATION_TIMEOUT_ACTION, BluetoothDeviceService.BT_EXCEED_RETRY_TIMES_ACTION,
				BluetoothDeviceService.BT_UNKNOWN_ERROR_ACTION })
			filter.addAction(action);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getAction());
			}
		}, filter);
		// Starting the command does not hand back the listening thread, so download reads the
		// service's mAcceptThread field by reflection.
		service = Robolectric.buildService(BluetoothDeviceService.class).create().startCommand(0, 1);
		// Kept so the tests can check the progress dialog and the toast this page shows, and can
		// read its strings.
		page = Robolectric.buildActivity(MoreSettingsPage.class).setup().get();
	}

	@After
	public void tearDown() {
		// listener stays null if no download reached the server socket, which is why the interrupt
		// is guarded.
		service.destroy();
		if (listener != null)
			listener.interrupt();
	}

	@Test
	public void downloadStoresTheMeterAndItsRecordsAndClearsIt() throws Exception {
		// The same address is given to download, so the shadow device that connects carries the
		// address this meter is registered under.
		AbstractMeter meter = meter("00:11:22:33:44:01", readings());

		assertEquals(BluetoothDeviceService.BT_DOWNLOAD_DONE_ACTION, download("00:11:22:33:44:01"));

		assertEquals(BluetoothDeviceService.BT_CONNECTED_ACTION, actions.get(0));
		// The three records give five values because the pressure record splits into systolic,
		// diastolic and pulse. The list is sorted, so the order of the query does not matter.
		assertEquals(Arrays.asList("BGFASTING 105", "BGPOSTPRANDIAL 160", "BPDIA 85", "BPSYS 130", "PULSE 72"), storedValues());
		Cursor device = db.getReadableDatabase().rawQuery("SELECT SerialNumber FROM Device WHERE TagName=?", new String[] { "00:11:22:33:44:01" });
		assertTrue(device.moveToFirst());
		assertEquals("TD4283-0001", device.getString(0));
		device.close();
		// A count of one means the meter was cleared once at the end of this download.
		assertEquals(1, meter.getClearCount());
		assertNotNull(meter.getSystemClock());
		assertTrue(meter.isTurnedOff());
		// The page showed the download in a progress dialog and tells that it is done.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(page.getString(R.string.button_Done), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSecondDownloadStoresOnlyNewRecordsAndLeavesTheMeterUncleared() throws Exception {
		// The first download stores the three readings and clears the meter once.
		AbstractMeter meter = meter("00:11:22:33:44:02", readings());
		download("00:11:22:33:44:02");

		// The same three records are added again, plus one new General reading of 90.
		for (AbstractRecord record : readings())
			meter.addRecord(record);
		meter.addRecord(new BloodGlucoseRecord(at(12, 0), BloodGlucoseRecord.Type.General, 90));

		assertEquals(BluetoothDeviceService.BT_DOWNLOAD_DONE_ACTION, download("00:11:22:33:44:02"));
		// Each earlier value appears once, so the repeated records are not stored twice. The clear
		// count is still one after the second download.
		assertEquals(Arrays.asList("BGFASTING 105", "BGNONSPECIFIED 90", "BGPOSTPRANDIAL 160", "BPDIA 85", "BPSYS 130", "PULSE 72"), storedValues());
		assertEquals(1, meter.getClearCount());
	}

	@Test
	public void aMeterThatNeverConnectsGivesTheTimeoutBroadcast() throws Exception {
		// No meter is registered for this address, so the connection never gets a reply and the
		// timeout ends the download.
		assertEquals(BluetoothDeviceService.BT_COMMUNICATION_TIMEOUT_ACTION, download("00:11:22:33:44:03"));
		assertFalse(actions.contains(BluetoothDeviceService.BT_CONNECTED_ACTION));
		assertEquals(page.getString(R.string.bluetooth_failed), ShadowToast.getTextOfLatestToast());
	}

	private static List<AbstractRecord> readings() {
		return Arrays.<AbstractRecord>asList(new BloodGlucoseRecord(at(7, 30), BloodGlucoseRecord.Type.AC, 105),
				new BloodGlucoseRecord(at(9, 0), BloodGlucoseRecord.Type.PC, 160),
				new BloodPressureRecord(at(10, 0), 130, 85, 72, false));
	}

	private static Date at(int hour, int minute) {
		// The month argument of GregorianCalendar is zero-based. Every record and both query
		// bounds fall on this one fixed day, and storedValues queries from at(0, 0) to at(23, 59).
		return new GregorianCalendar(2026, 2, 2, hour, minute).getTime();
	}

	private static AbstractMeter meter(String address, List<AbstractRecord> records) {
		// Every meter built here reports the same serial number, which the first test finds in the
		// Device row.
		AbstractMeter meter = new AbstractMeter("TD4283-0001");
		for (AbstractRecord record : records)
			meter.addRecord(record);
		MeterManager.addMeter(address, meter);
		return meter;
	}

	/** The meter at the address calls the listening service; returns the broadcast that ends the download. */
	private String download(String address) throws Exception {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName("Taidoc TD-4283");
		AcceptThread previous = listener;
		// Polls up to 500 times with 10 ms sleeps, about 5 s, until mAcceptThread holds a thread
		// that is neither null nor the one the previous download used. On a second download this
		// waits for the service to start a new listener.
		for (int i = 0; i < 500 && (listener == previous || listener == null); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
			listener = (AcceptThread) field(BluetoothDeviceService.class, "mAcceptThread").get(service.get());
		}
		// Makes the listener's pending accept return this device.
		shadowOf((BluetoothServerSocket) field(AcceptThread.class, "mmServerSocket").get(listener)).deviceConnected(device);

		// Only actions broadcast after this point end the wait. The loop runs up to 1000 rounds of
		// 100 ms of looper time, which is 100 s and well past the 10 s connection wait.
		int before = actions.size();
		// The connection waits up to 10 s on the clock that idleFor moves on.
		for (int i = 0; i < 1000 && (actions.size() == before || actions.get(actions.size() - 1).equals(BluetoothDeviceService.BT_CONNECTED_ACTION)); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		// Returns the action that ended the loop: done, timeout, retry or unknown error.
		return actions.get(actions.size() - 1);
	}

	private List<String> storedValues() {
		List<String> values = new ArrayList<>();
		// The six measurement types are paired by position with their units. For example,
		// FastingBG is read in milligrams per decilitre.
		for (ValueDataHolder value : db.selectVarData(
				Arrays.asList(MeasurementType.FastingBG, MeasurementType.PostprandialBG, MeasurementType.NonspecifiedBG, MeasurementType.SystolicBp, MeasurementType.DiastolicBp, MeasurementType.Pulse),
				Arrays.asList(Units.MilligramsPerDeciliter, Units.MilligramsPerDeciliter, Units.MilligramsPerDeciliter, Units.MillimeterHg, Units.MillimeterHg, Units.BeatsPerMinute),
				at(0, 0), at(23, 59)))
			values.add(value.tagName + " " + Math.round(value.value));
		// A stored value of 105.0 with the BGFASTING tag becomes "BGFASTING 105" after rounding.
		// Sorting lets the tests compare the result with a fixed list.
		Collections.sort(values);
		return values;
	}
}

/*
 * Tests the change log of Synchronization on a new database. Rows written after seeding are turned
 * into INSERT OR REPLACE statements by getUpdatesInMobile.
 * applyServerUpdateOperationsToLocalDatabase runs the server's reply, then clears the log or keeps
 * it according to the reply's final protocol message. The installation number is read from the
 * local database and is absent until a server operation has run. Each test builds and drops the
 * singleton helper with the PatientDBHelperDbTest methods.
 */
package com.elrora.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.dataholders.ValueDataHolder;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The mobile's side of the synchronization: the change log, the installation number and the
 * server's statements.
 */
@RunWith(RobolectricTestRunner.class)
public class SynchronizationTest {

	private PatientDBHelper db;
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		db = PatientDBHelperDbTest.newHelperWithPatient();
	}

	@After
	public void tearDown() throws Exception {
		PatientDBHelperDbTest.dropHelper();
	}

	@Test
	public void newRowsAreSentAndServerStatementsAreAppliedButNotSentBack() throws Exception {
		// The default patient's rows are not logged.
		assertEquals(0, Synchronization.getUpdatesInMobile(db.getReadableDatabase(), context).statements.length());
		String id = db.insertVarData(MeasurementType.Weight, Units.Kilogram, new Date(), 81.5);

		Synchronization.ServerData sent = Synchronization.getUpdatesInMobile(db.getReadableDatabase(), context);
		// One weight gives two statements: the MeasureEvent row first, then its VarData row
		// holding 81.5.
		assertEquals(2, sent.statements.length());
		assertTrue(sent.statements.getString(0).startsWith("INSERT OR REPLACE INTO MeasureEvent("));
		assertTrue(sent.statements.getString(0).contains("'" + id + "'"));
		assertTrue(sent.statements.getString(1).contains("81.5"));

		// Another installation's weight, as the server returns it.
		JSONArray result = new JSONArray();
		// The reply lists the statements to run, then a time text, then the protocol message last.
		result.put("INSERT OR REPLACE INTO MeasureEvent(MeasureEventID,PatientID,DtTm,RowState) VALUES('me-2','p-2','2026-01-02 08:00:00',1)");
		// The VarID is resolved from the Var tag inside the statement rather than given as a
		// literal.
		result.put("INSERT OR REPLACE INTO VarData(VarDataID,MeasureEventID,VarID,Val) VALUES('vd-2','me-2',(SELECT VarID FROM Var WHERE TagName='WEIGHT'),79.0)");
		result.put("2026-01-02 09:00:00");
		result.put(ServerCommunication.PROTOCOL_OK_MESSAGE);
		// The sent batch is passed along with the reply; after an OK reply, neither the sent rows
		// nor the applied statements remain in the log.
		Synchronization.applyServerUpdateOperationsToLocalDatabase(db.getWritableDatabase(), context,
				new ServerCommunication.SynchronizationData(result, sent));

		List<ValueDataHolder> day = db.selectVarData(MeasurementType.Weight, Units.Kilogram,
				DataUtils.stringToDate("2026-01-02 00:00:00"), DataUtils.stringToDate("2026-01-02 23:59:59"));
		assertEquals(79.0, day.get(0).value, 1e-9);
		// What the server took and what it sent are both out of the log.
		assertEquals(0, Synchronization.getUpdatesInMobile(db.getReadableDatabase(), context).statements.length());
	}

	@Test
	public void changesStayLoggedWhenTheServerDidNotTakeThem() throws Exception {
		String id = db.insertVarData(MeasurementType.Weight, Units.Kilogram, new Date(), 81.5);
		Synchronization.ServerData sent = Synchronization.getUpdatesInMobile(db.getReadableDatabase(), context);
		JSONArray result = new JSONArray();
		result.put("2026-01-02 09:00:00");
		// With this message the server took nothing, so both logged statements must still be
		// pending afterwards.
		result.put(ServerCommunication.PROTOCOL_NO_INSERT_FETCH_MESSAGE);
		Synchronization.applyServerUpdateOperationsToLocalDatabase(db.getWritableDatabase(), context,
				new ServerCommunication.SynchronizationData(result, sent));
		assertEquals(2, Synchronization.getUpdatesInMobile(db.getReadableDatabase(), context).statements.length());

		// A later change of the row is sent as the row is now, once.
		db.deleteMeasureEvent(id);
		JSONArray statements = Synchronization.getUpdatesInMobile(db.getReadableDatabase(), context).statements;
		// The delete changes the logged rows, yet the count stays two: one statement per row,
		// built from the row as it is now, with MeasureEvent second this time.
		assertEquals(2, statements.length());
		assertTrue(statements.getString(1).startsWith("INSERT OR REPLACE INTO MeasureEvent("));
	}

	@Test
	public void installationNumberIsTheLatestSyncs() throws Exception {
		SQLiteDatabase database = db.getReadableDatabase();
		// A new database holds no installation number, so the method returns null rather than a
		// default.
		assertNull(Synchronization.fetchLocalInstallationNumberInMobile(database));
		// A Debug configuration contacts no server and records installation number 1.
		assertTrue(db.StartServerOperation("user", "password"));
		assertEquals("1", Synchronization.fetchLocalInstallationNumberInMobile(db.getReadableDatabase()));
	}
}

/*
 * Tracks the last synchronization timestamp in the Sync table. getLastSyncTimeUtc parses TS from
 * the most recently inserted row and falls back to midnight on 1 January 1900 when there is none.
 * insertSyncTime updates TS on that same newest row if it exists, and otherwise inserts a first
 * row with patient and installation number. Both methods use the same "yyyy-MM-dd HH:mm:ss"
 * pattern, so a written time reads back unchanged.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Sync {

	/**
	 * Built once in the static block below; month 0 is January in Calendar.
	 */
	private final static Calendar DefaultSynchronizationTime = Calendar.getInstance();
	private final Context context;

	public Sync(Context context) {
		this.context = context;
	}

	/*
	Default time used when no synchronization has been made
	 */
	static {
		DefaultSynchronizationTime.set(1900, 0, 1, 0, 0, 0);
	}

	/**
	 * Get last synchronization time
	 */
	public static Date getLastSyncTimeUtc(SQLiteDatabase db) {
		String sync = null;
		Cursor selectCursor = null;
		Date syncTimeUtc = null;

		try {
			// The newest row is chosen by rowid, the insertion order, not by the TS value.
			selectCursor = db.rawQuery("SELECT TS FROM Sync ORDER BY rowid DESC LIMIT 1", null);

			if (selectCursor.moveToFirst()) {
				sync = selectCursor.getString(0);
				syncTimeUtc = DataUtils.stringToDate("yyyy-MM-dd HH:mm:ss", sync);
			}
		} catch (Exception ex) {
			throw new RuntimeException("Unable to select last synchronization time.", ex);
		} finally {
			AbstractDbHelper.closeQuietly(db, selectCursor);
		}

		// The fallback applies when the table is empty or parsing gave null.
		if (syncTimeUtc == null) {
			syncTimeUtc = DefaultSynchronizationTime.getTime();
		}

		return syncTimeUtc;
	}

	/**
	 * Insert new synchronization time
	 */
	public void insertSyncTime(SQLiteDatabase db, String patientId, int installNo, Date syncTimeUtc) {
		Cursor c = null;

		try {
			db.beginTransaction();

			// Reading the ID inside the transaction keeps the check and the following insert or
			// update together.
			c = db.rawQuery("SELECT SyncID FROM Sync ORDER BY rowid DESC LIMIT 1", null);
			String syncID = "";

			if (c.moveToFirst()) {
				syncID = c.getString(0);
			}

			ContentValues content = new ContentValues();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String ts = sdf.format(syncTimeUtc);

			// Only the first synchronization inserts a row; later calls change just TS, so
			// PatientID and InstallationNumber keep the values from that first insert.
			if (syncID.length() == 0) {
				content.put("SyncID", AbstractDbHelper.getCombGuid(this.context));
				content.put("PatientID", patientId);
				content.put("InstallationNumber", installNo);
				content.put("TS", ts);
				db.insertOrThrow("Sync", null, content);
			}
			else {
				content.put("TS", ts);
				db.update("Sync", content, "SyncID=?", new String[] { syncID });
			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			throw new RuntimeException("Unable to insert or update synchronization time.", ex);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db, c);
		}
	}
}

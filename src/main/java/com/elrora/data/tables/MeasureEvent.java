package com.elrora.data.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;

import java.util.Date;

/**
 * Helper class for accessing measure events (regs) in the Diabetes database.
 */
public class MeasureEvent {

	/**
	 * Updates an existing entry in the MeasureEvent table.
	 *
	 * @param db SQLite database
	 * @param measureEventId measure event id to update
	 * @param dateTime new date and time of the measure event
	 * @return number of updated rows (should be 1)
	 */
	public static int updateMeasureEventTime(SQLiteDatabase db, String measureEventId, Date dateTime) {
		int affectedRows;
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("DtTm", DataUtils.formatDate(dateTime));
			// The time is changed whatever the RowState, so soft-deleted events can also be
			// updated.
			affectedRows = db.update("MeasureEvent", values, "MeasureEventID=?", new String[] { measureEventId });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to update measure event time.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}

		return affectedRows;
	}

	/**
	 * Deletes a measure event from the MeasureEvent table. Actually sets RowState=0 for this
	 * measure event, but the entry is not actually deleted.
	 *
	 * @param db SQLite database
	 * @param measureEventId measure event id to delete
	 * @return number of affected entries during delete
	 */
	public static int deleteMeasureEvent(SQLiteDatabase db, String measureEventId) {
		int affectedRows;
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("RowState", 0);
			// A soft delete: the row stays in the table, and all counts and selections filtering
			// on RowState=1 skip it.
			affectedRows = db.update("MeasureEvent", values, "MeasureEventID=?", new String[] { measureEventId });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to remove measure event.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}

		return affectedRows;
	}

	/**
	 * Returns the number of measure events, from MeasureEvent table, given the time period.
	 *
	 * @param db SQLite database
	 * @param d1 start date and time
	 * @param d2 end date and time
	 * @return number of measure events
	 */
	public static int selectNumberOfRegs(SQLiteDatabase db, Date d1, Date d2) {
		int numberOfRegs = 0;

		StringBuilder sqlQuery = new StringBuilder();
		// Counts every live measure event, meals included, with both bounds inclusive.
		sqlQuery.append("SELECT COUNT(0) FROM MeasureEvent WHERE DtTm>=? AND DtTm<=? AND RowState=1");

		Cursor reader = null;
		try {
			reader = db.rawQuery(sqlQuery.toString(), new String[] { DataUtils.formatDate(d1), DataUtils.formatDate(d2) });
			if (reader.moveToFirst()) {
				numberOfRegs = reader.getInt(0);
			}
		} catch (Exception e) {
			throw new RuntimeException("Unable to select measure event count.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}

		return numberOfRegs;
	}

	/**
	 * Returns the number of measure events, from MeasureEvent table, given the time period.
	 *
	 * @param db SQLite database
	 * @param d1 start data and time ("yyyy-MM-dd HH:mm:ss")
	 * @param d2 end date and time ("yyyy-MM-dd HH:mm:ss")
	 * @return number of measure events
	 */
	public static int selectNumberOfRegs(SQLiteDatabase db, String d1, String d2) {
		int numberOfRegs = 0;

		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("SELECT COUNT(0) FROM MeasureEvent WHERE DtTm>=? AND DtTm<=? AND RowState=1");

		Cursor reader = null;
		try {
			// The bounds are compared as text, so they must match the stored "yyyy-MM-dd HH:mm:ss"
			// form. For example, "2019-01-02 08:00:00" sorts after "2019-01-01 23:59:59".
			reader = db.rawQuery(sqlQuery.toString(), new String[] { d1, d2 });
			if (reader.moveToFirst()) {
				numberOfRegs = reader.getInt(0);
			}
		} catch (Exception e) {
			throw new RuntimeException("Unable to select measure event count.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}

		return numberOfRegs;
	}
}

package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.dataholders.MeasureEventDataHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helper class for accessing meal definitions in the Diabetes database.
 */
public class MealDefinition {

	private final Context context;

	/**
	 * Constructor. Takes application context as argument.
	 *
	 * @param contextArg application context
	 */
	public MealDefinition(Context contextArg) {
		this.context = contextArg;
	}

	/**
	 * Inserts a new entry into the MealDefinition table.
	 *
	 * @param db SQLite database
	 * @param dateTime date, and time, of the meal
	 * @param dayDefinitionId day definition id (e.g., breakfast, semi-big lunch, et.c.)
	 * @param patientId patient id
	 * @return Pair<MeasureEventID, MealDefinitionID>
	 */
	public Pair<String, String> insertMealDefinition(SQLiteDatabase db, Date dateTime, String dayDefinitionId, String patientId) {

		// The pair stays ("", "") unless both inserts report a positive row ID.
		Pair<String, String> pair = new Pair<>("", "");
		Cursor reader = null;

		try {
			db.beginTransaction();

			// The day definition ID must exist in the DayDefinition table:
			StringBuilder sqlQuery = new StringBuilder();
			// The check runs inside the try block, so a missing day definition reaches the caller
			// wrapped in a RuntimeException.
			sqlQuery.append("SELECT COUNT(0) FROM DayDefinition WHERE DayDefinitionID=?");
			reader = db.rawQuery(sqlQuery.toString(), new String[] { dayDefinitionId });
			int checkDayDefinition = 0;
			if (reader.moveToFirst()) {
				checkDayDefinition = reader.getInt(0);
			}
			if (checkDayDefinition == 0) {
				throw new IllegalArgumentException("The day definition id does not exist in the DayDefinition table.");
			}

			// Insert the new meal:
			ContentValues values = new ContentValues();
			// MeasureEvent is inserted first because the MealDefinition row refers to its ID.
			String measureEventId = AbstractDbHelper.getCombGuid(this.context);
			values.put("MeasureEventID", measureEventId);
			values.put("PatientID", patientId);
			values.put("DtTm", DataUtils.formatDate(dateTime));
			long id = db.insertOrThrow("MeasureEvent", null, values);
			if (id > 0) {
				String mealDefinitionId = AbstractDbHelper.getCombGuid(this.context);
				ContentValues mealValues = new ContentValues();
				mealValues.put("MealDefinitionId", mealDefinitionId);
				mealValues.put("MeasureEventID", measureEventId);
				mealValues.put("DayDefinitionID", dayDefinitionId);
				id = db.insertOrThrow("MealDefinition", null, mealValues);

				if (id > 0) {
					pair = new Pair<>(measureEventId, mealDefinitionId);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to insert meal.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db, reader);
		}

		return pair;
	}

	/**
	 * Returns a list of all measure events for the given time period.
	 *
	 * @param db SQLite database
	 * @param d1 start date and time
	 * @param d2 end date and time
	 * @return list of measure events
	 */
	public static List<MeasureEventDataHolder> selectMeasureEvent(SQLiteDatabase db, Date d1, Date d2) {
		List<MeasureEventDataHolder> ret = new ArrayList<MeasureEventDataHolder>();

		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("SELECT MeasureEvent.MeasureEventID, MeasureEvent.DtTm,DayDefinition.TagName, MealDefinition.MealDefinitionID FROM MeasureEvent ");
		sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
		sqlQuery.append("INNER JOIN DayDefinition ON DayDefinition.DayDefinitionID=MealDefinition.DayDefinitionID ");
		// Both bounds are inclusive, and soft-deleted events (RowState 0) are excluded.
		sqlQuery.append("WHERE DtTm>=? AND DtTm<=? AND RowState=1");

		Cursor reader = null;
		try {
			reader = db.rawQuery(sqlQuery.toString(), new String[] { DataUtils.formatDate(d1), DataUtils.formatDate(d2) });
			if (reader.moveToFirst()) {
				do {
					// DtTm is read back using the "yyyy-MM-dd HH:mm:ss" pattern. The date bounds
					// are formatted the same way, so the comparison works on these strings.
					MeasureEventDataHolder me = new MeasureEventDataHolder(reader.getString(0), "", reader.getString(2));
					me.setDtTm(DataUtils.stringToDate("yyyy-MM-dd HH:mm:ss", reader.getString(1)));
					me.mealDefinitionId = reader.getString(3);
					ret.add(me);
				} while (reader.moveToNext());
			}
		} catch (Exception e) {
			throw new RuntimeException("Unable to select measure event.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}

		return ret;
	}

	/**
	 * Deletes a meal definition. Actually sets RowState=0 on the measure event of the
	 * meal definition, but no entry is actually deleted.
	 *
	 * @param db SQLite database
	 * @param mealDefinitionId meal definition id
	 * @return the number of affected rows during update
	 */
	public static int deleteMealDefinition(SQLiteDatabase db, String mealDefinitionId) {
		// Only the linked MeasureEvent is marked RowState=0; the MealDefinition row itself is left
		// unchanged.
		int affectedRows;
		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("SELECT MeasureEventID FROM MealDefinition WHERE MealDefinitionID=?");
		Cursor reader = null;
		try {
			db.beginTransaction();
			reader = db.rawQuery(sqlQuery.toString(), new String[] { mealDefinitionId });
			String measureEventId = "";
			if (reader.moveToFirst()) {
				measureEventId = reader.getString(0);
			}
			ContentValues values = new ContentValues();
			values.put("RowState", 0);
			// Returns the number of rows updated. This is 0 when no MeasureEvent matches the
			// looked-up ID.
			affectedRows = db.update("MeasureEvent", values, "MeasureEventID=?", new String[] { measureEventId });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to delete meal.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db, reader);
		}

		return affectedRows;
	}

	/**
	 * Returns the number of inserted meal definitions for the given time period.
	 *
	 * @param db SQLite database
	 * @param d1 start date and time
	 * @param d2 end date and time
	 * @return number of meal definitions
	 */
	public static int selectNumberOfMeals(SQLiteDatabase db, Date d1, Date d2) {
		// Counts only measure events that have a meal definition and RowState 1, with both bounds
		// inclusive.
		int result = 0;
		StringBuilder sqlQuery = new StringBuilder();

		sqlQuery.append("SELECT COUNT(0) FROM MeasureEvent ");
		sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
		sqlQuery.append("WHERE DtTm>=? AND DtTm<=? AND RowState=1");

		Cursor reader = null;
		try {
			reader = db.rawQuery(sqlQuery.toString(), new String[] { DataUtils.formatDate(d1), DataUtils.formatDate(d2) });
			if (reader.moveToFirst()) {
				result = reader.getInt(0);
			}
		} catch (Exception ex) {
			throw new RuntimeException("Unable to select meal count.", ex);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}

		return result;
	}

	/**
	 * Returns the number of inserted meal definitions for the given time period.
	 *
	 * @param db SQLite database
	 * @param d1 start date and time ("yyyy-MM-dd HH:mm:ss")
	 * @param d2 end date and time ("yyyy-MM-dd HH:mm:ss")
	 * @return number of meal definitions
	 */
	public static int selectNumberOfMeals(SQLiteDatabase db, String d1, String d2) {
		int result = 0;
		StringBuilder sqlQuery = new StringBuilder();

		sqlQuery.append("SELECT COUNT(0) FROM MeasureEvent ");
		sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
		sqlQuery.append("WHERE DtTm>=? AND DtTm<=? AND RowState=1");

		Cursor reader = null;
		try {
			// The strings are compared directly against DtTm, so they must use the same
			// "yyyy-MM-dd HH:mm:ss" form to order correctly.
			reader = db.rawQuery(sqlQuery.toString(), new String[] { d1, d2 });
			if (reader.moveToFirst()) {
				result = reader.getInt(0);
			}
		} catch (Exception ex) {
			throw new RuntimeException("Unable to select meal count.", ex);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}

		return result;
	}
}

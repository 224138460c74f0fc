/*
 * Keeps goal values for a measurement variable in OutputVarGoal, joined to Var through VarID and
 * located by the Var's TagName. Limits are stored in the default unit: writes divide by DataUtils'
 * conversion factor for the caller's unit, and reads multiply by it for the requested unit. Each
 * update method first resolves the goal's ID with selectOutputVarGoalId, outside the transaction,
 * then changes its own columns inside one. insertOutputGoalValue updates an existing goal or, when
 * the Var exists, creates one. RowState 1 means the goal is enabled and any other value means
 * disabled.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;

import java.util.Calendar;

public class OutputVarGoal {

	private final Context context;

	public OutputVarGoal(Context context) {
		this.context = context;
	}

	/**
	 * Get goal limits
	 *
	 * @throws RuntimeException
	 */
	public static OutputVarGoalDataHolder selectOutputGoalLimits(SQLiteDatabase db, MeasurementType tagName, Units newUnit) {
		// The holder is returned even when no goal row matches, left with whatever defaults it was
		// constructed with.
		OutputVarGoalDataHolder goalHolder = new OutputVarGoalDataHolder();
		Cursor selectCursor = null;
		StringBuilder sb = new StringBuilder();

		sb.append("SELECT StartTime,InitialValue,LowerLimit,UpperLimit,WeekRate,RowState,LatestChangeDate FROM OutputVarGoal ");
		sb.append("INNER JOIN Var ON Var.VarID=OutputVarGoal.VarID ");
		sb.append("WHERE Var.TagName=?");

		try {
			selectCursor = db.rawQuery(sb.toString(), new String[] { tagName.getTagName() });

			// Only the first matching row is read, so a tag with several goal rows yields one of
			// them.
			if (selectCursor.moveToFirst()) {
				// Example: with a factor of 2, a stored LowerLimit of 50 comes back as 100;
				// InitialValue and WeekRate are scaled the same way, while the dates and RowState
				// are not.
				double convVal = DataUtils.getDefaultUnit2UnitConversionFactor(newUnit);

				goalHolder.setStartDate(DataUtils.stringToDate("yyyy-MM-dd HH:mm:ss", selectCursor.getString(0)));
				goalHolder.setInitialValue(selectCursor.getDouble(1) * convVal);
				goalHolder.lowerLimit = selectCursor.getDouble(2) * convVal;
				goalHolder.upperLimit = selectCursor.getDouble(3) * convVal;
				goalHolder.setWeekRate(selectCursor.getDouble(4) * convVal);
				// Any RowState other than 1 reads as disabled.
				goalHolder.setEnabled((selectCursor.getInt(5) == 1));
				goalHolder.setLatestChangeDate(DataUtils.stringToDate("yyyy-MM-dd HH:mm:ss", selectCursor.getString(6)));
			}
		} catch (Exception ex) {
			throw new RuntimeException("Unable to select goal limits.", ex);
		} finally {
			AbstractDbHelper.closeQuietly(db, selectCursor);
		}

		return goalHolder;
	}

	/**
	 * Get goal enabled status
	 *
	 * @throws RuntimeException
	 */
	public static boolean selectOutputGoalEnabled(SQLiteDatabase db, MeasurementType tagName) {
		// Stays false when the tag has no goal row.
		boolean enabled = false;
		StringBuilder sb = new StringBuilder();
		Cursor c = null;

		sb.append("SELECT RowState FROM OutputVarGoal ");
		sb.append("INNER JOIN Var ON Var.VarID=OutputVarGoal.VarID ");
		sb.append("WHERE Var.TagName=?");

		try {
			c = db.rawQuery(sb.toString(), new String[] { tagName.getTagName() });

			if (c.moveToFirst()) {
				enabled = (c.getInt(0) == 1);
			}
		} catch (Exception ex) {
			throw new RuntimeException("Unable to select goal enabled status.", ex);
		} finally {
			AbstractDbHelper.closeQuietly(db, c);
		}

		return enabled;
	}

	/**
	 * Insert or update goal
	 *
	 * @throws RuntimeException
	 */
	public int insertOutputGoalValue(SQLiteDatabase db, MeasurementType tagName, double initVal, double goalLow, double goalHigh, Units unit, String patientId) {
		// An empty string here means no goal exists yet and selects the insert branch below.
		String goalVarID = selectOutputVarGoalId(db, tagName);
		int result = 0;

		try {
			db.beginTransaction();

			ContentValues content = new ContentValues();
			// Division here mirrors the multiplication in selectOutputGoalLimits; with a factor of
			// 2, a goalLow of 100 is stored as 50 and read back as 100.
			double convVal = DataUtils.getDefaultUnit2UnitConversionFactor(unit);

			content.put("LowerLimit", goalLow / convVal);
			content.put("UpperLimit", goalHigh / convVal);
			content.put("LatestChangeDate", DataUtils.formatDate(Calendar.getInstance().getTime()));

			// The update branch changes only the two limits and LatestChangeDate.
			if (goalVarID.length() > 0) {
				result = db.update("OutputVarGoal", content, "OutputVarGoalID=?", new String[] { goalVarID });
			}
			else {
				StringBuilder sb = new StringBuilder();
				sb.append("SELECT VarID FROM Var WHERE TagName=?");

				// This lookup runs inside the same transaction; if the tag has no Var row nothing
				// is inserted and the result stays 0.
				Cursor c = db.rawQuery(sb.toString(), new String[] { tagName.getTagName() });
				String varID = "";

				if (c.moveToFirst()) {
					varID = c.getString(0);
				}

				c.close();

				if (varID.length() > 0) {
					content.put("OutputVarGoalID", AbstractDbHelper.getCombGuid(context));
					content.put("PatientID", patientId);
					content.put("VarID", varID);
					// A new goal starts now with a WeekRate of 0, reusing the limit and
					// change-date values already in content.
					content.put("StartTime", DataUtils.formatDate(Calendar.getInstance().getTime()));
					content.put("WeekRate", 0);

					// The insert branch reports 1 on success, matching the row count the update
					// branch returns.
					if (db.insertOrThrow("OutputVarGoal", null, content) > 0) {
						result = 1;
					}
				}
			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			throw new RuntimeException("Unable to insert or update goal.", ex);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}

		return result;
	}

	/**
	 * Update goal rate
	 *
	 * @throws RuntimeException
	 */
	public static int updateOutputGoalRate(SQLiteDatabase db, MeasurementType tagName, double val, String patientId) {
		// The rate is stored as given, without the unit conversion applied to the limits.
		String goalVarID = selectOutputVarGoalId(db, tagName);
		int result = 0;

		try {
			db.beginTransaction();

			ContentValues content = new ContentValues();
			content.put("WeekRate", val);
			content.put("LatestChangeDate", DataUtils.formatDate(Calendar.getInstance().getTime()));

			// result is the number of rows the update changed.
			result = db.update("OutputVarGoal", content, "OutputVarGoalID=?", new String[] { goalVarID });

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			throw new RuntimeException("Unable to update goal week rate.", ex);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}

		return result;
	}

	/**
	 * Update goal initial value
	 *
	 * @throws RuntimeException
	 */
	public static int updateOutputGoalInitialValue(SQLiteDatabase db, MeasurementType tagName, double val, String patientId) {
		String goalVarID = selectOutputVarGoalId(db, tagName);
		int result = 0;

		try {
			db.beginTransaction();

			ContentValues content = new ContentValues();
			// The initial value is stored unconverted, and unlike the other updates
			// LatestChangeDate is left as it was.
			content.put("InitialValue", val);

			result = db.update("OutputVarGoal", content, "OutputVarGoalID=?", new String[] { goalVarID });

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			throw new RuntimeException("Unable to update goal initial value.", ex);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}

		return result;
	}

	/**
	 * Update goal enabled status
	 *
	 * @throws RuntimeException
	 */
	public static int updateOutputGoalEnabledStatus(SQLiteDatabase db, MeasurementType tagName, boolean status, String patientId) {
		String goalVarID = selectOutputVarGoalId(db, tagName);
		int result = 0;

		try {
			db.beginTransaction();

			ContentValues content = new ContentValues();
			// Stored as 1 or 0, matching the == 1 test in the enabled readers.
			content.put("RowState", ((status) ? 1 : 0));

			result = db.update("OutputVarGoal", content, "OutputVarGoalID=?", new String[] { goalVarID });

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			throw new RuntimeException("Unable to update goal enabled status.", ex);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}

		return result;
	}

	/**
	 * Get goal id
	 *
	 * @throws RuntimeException
	 */
	private static String selectOutputVarGoalId(SQLiteDatabase db, MeasurementType tagName) {
		// Returns an empty string when the tag has no goal; insertOutputGoalValue tests its
		// length.
		String id = "";
		StringBuilder sb = new StringBuilder();
		Cursor c = null;

		sb.append("SELECT OutputVarGoalID FROM OutputVarGoal ");
		sb.append("INNER JOIN Var ON Var.VarID=OutputVarGoal.VarID ");
		sb.append("WHERE Var.TagName=?");

		try {
			c = db.rawQuery(sb.toString(), new String[] { tagName.getTagName() });

			if (c.moveToFirst()) {
				id = c.getString(0);
			}
		} catch (Exception ex) {
			throw new RuntimeException("Unable to select goal id.", ex);
		} finally {
			// Only the cursor is closed here; db is left open for the caller's transaction that
			// follows this lookup.
			if (c != null) {
				c.close();
			}
		}

		return id;
	}
}

package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.MeasurementType;
import com.elrora.data.WeekDay;

/**
 * Goals of what the patient puts in on each day of the week, e.g. pedometer steps.
 */
public class InputVarGoal {

	private final Context context;

	public InputVarGoal(Context context) {
		this.context = context;
	}

	/**
	 * The goal of the measurement type on the week day, or NaN when none is set.
	 */
	public static double selectMeasurementTypeGoal(SQLiteDatabase db, MeasurementType measurementType, WeekDay weekDay) {
		double goal = Double.NaN;
		Cursor reader = null;
		try {
			reader = db.rawQuery("SELECT InputVarGoal.Val FROM InputVarGoal "
					+ "INNER JOIN Var ON Var.VarID=InputVarGoal.VarID "
					+ "INNER JOIN WeekDay ON WeekDay.WeekDayID=InputVarGoal.WeekDayID "
					+ "WHERE Var.TagName=? AND WeekDay.TagName=?", new String[] { measurementType.getTagName(), weekDay.getTagName() });
			if (reader.moveToFirst())
				goal = reader.getDouble(0);
		} catch (Exception e) {
			throw new RuntimeException("Unable to select goal.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		return goal;
	}

	/**
	 * Sets the goal of each given week day, inserting the days that have none. Returns the number
	 * of days set.
	 */
	public int updateMeasurementTypeGoal(SQLiteDatabase db, String patientId, MeasurementType measurementType, double value, WeekDay... weekDays) {
		int affectedRows = 0;
		Cursor reader = null;
		try {
			db.beginTransaction();
			String varId = VarData.selectVarID(db, measurementType);
			for (WeekDay weekDay : weekDays) {
				reader = db.rawQuery("SELECT WeekDayID FROM WeekDay WHERE TagName=?", new String[] { weekDay.getTagName() });
				reader.moveToFirst();
				String weekDayId = reader.getString(0);
				reader.close();
				ContentValues values = new ContentValues();
				values.put("Val", value);
				int rows = db.update("InputVarGoal", values, "VarID=? AND WeekDayID=?", new String[] { varId, weekDayId });
				if (rows == 0) {
					values.put("InputVarGoalID", AbstractDbHelper.getCombGuid(context));
					values.put("PatientID", patientId);
					values.put("VarID", varId);
					values.put("WeekDayID", weekDayId);
					db.insertOrThrow("InputVarGoal", null, values);
					rows = 1;
				}
				affectedRows += rows;
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to update goal.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db, reader);
		}
		return affectedRows;
	}
}

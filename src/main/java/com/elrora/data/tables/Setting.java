/*
 * Reads and writes settings held in Setting rows, found through the tag name of their SettingType.
 * Reads fall back to the type's default value, and writes only change rows that already exist.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.SettingType;

/**
 * Reads and writes the patient's settings, one Setting row per SettingType.
 */
public class Setting {

	/**
	 * The context is neither used nor kept.
	 */
	public Setting(Context context) {
	}

	/**
	 * The stored value, or the setting type's default when no row exists.
	 */
	public static double selectSetting(SQLiteDatabase db, SettingType settingType) {
		// Starting from the default means an empty result returns it; when more than one row
		// matches, only the first is read.
		double value = settingType.getDefaultValue();
		Cursor reader = null;
		try {
			reader = db.rawQuery("SELECT Setting.Val FROM Setting "
					+ "INNER JOIN SettingType ON SettingType.SettingTypeID=Setting.SettingTypeID "
					+ "WHERE SettingType.TagName=?", new String[] { settingType.getTagName() });
			if (reader.moveToFirst())
				value = reader.getDouble(0);
		} catch (Exception e) {
			throw new RuntimeException("Unable to select setting.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		return value;
	}

	/**
	 * Matches rows by patient and by the type ID looked up from its tag name. When there is no
	 * row, 0 is returned, nothing is inserted, and selectSetting keeps returning the default.
	 */
	public int updateSetting(SQLiteDatabase db, String patientId, SettingType settingType, double value) {
		int affectedRows;
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("Val", value);
			affectedRows = db.update("Setting", values,
					"PatientID=? AND SettingTypeID IN (SELECT SettingTypeID FROM SettingType WHERE TagName=?)",
					new String[] { patientId, settingType.getTagName() });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new RuntimeException("Unable to update setting.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}
		return affectedRows;
	}
}

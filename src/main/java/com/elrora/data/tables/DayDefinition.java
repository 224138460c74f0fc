package com.elrora.data.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.dataholders.DayDefinitionDataHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for accessing day definitions in the Diabetes database.
 */
public class DayDefinition {

	/**
	 * Returns a list of all available day definitions.
	 *
	 * @param db SQLite database
	 * @return list of day definitions
	 */
	public static List<DayDefinitionDataHolder> getAllDayDefinitions(SQLiteDatabase db) {
		// Each row becomes one holder, with the ID first and an empty string as the second
		// argument.
		List<DayDefinitionDataHolder> dayDefinitionList = new ArrayList<DayDefinitionDataHolder>();
		String sqlQuery = "SELECT DayDefinitionID,TagName,IsMeal FROM DayDefinition";
		Cursor reader = null;

		try {
			reader = db.rawQuery(sqlQuery, null);
			if (reader.moveToFirst()) {
				do {
					dayDefinitionList.add(new DayDefinitionDataHolder(
							reader.getString(0),
							"",
							reader.getString(1),
							(reader.getInt(2) == 1)
							));
				} while (reader.moveToNext());
			}
		} catch(Exception ex) {
			// Any failure, including a bad cursor read, reaches the caller as an unchecked
			// exception.
			throw new RuntimeException("Unable to get all day definitions.", ex);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}

		return dayDefinitionList;
	}
}

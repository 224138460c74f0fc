/*
 * Queries the activity tables with raw SQL: the activity groups of some locales, the activities of
 * one group, and an activity's ID by tag name. Each method opens a cursor, wraps any failure in a
 * RuntimeException and hands the cursor together with the database to
 * AbstractDbHelper.closeQuietly in a finally block.
 */
package com.elrora.data.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.dataholders.PrimaryKeyDataHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the exercise set: activity groups and their activities (METs items).
 */
public class MetsItem {

	/**
	 * The activity groups of the locales, by name.
	 */
	public static List<PrimaryKeyDataHolder> selectActivityGroups(SQLiteDatabase db, String[] locales) {
		List<PrimaryKeyDataHolder> groups = new ArrayList<>();
		// One question mark per locale, so every locale is bound as an argument: two locales give
		// ?,?.
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < locales.length; i++)
			placeholders.append(i == 0 ? "?" : ",?");
		Cursor reader = null;
		try {
			// Ordering by Name COLLATE LOCALIZED sorts names by the device locale's rules rather
			// than by raw bytes.
			reader = db.rawQuery("SELECT ActivityGroupID,Name,TagName FROM ActivityGroup WHERE Locale IN (" + placeholders
					+ ") ORDER BY Name COLLATE LOCALIZED", locales);
			while (reader.moveToNext())
				groups.add(new PrimaryKeyDataHolder(reader.getString(0), reader.getString(1), reader.getString(2)));
		} catch (Exception e) {
			throw new RuntimeException("Unable to select activity groups.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		return groups;
	}

	public static List<MetsItemDataDataHolder> selectMetsItems(SQLiteDatabase db, String activityGroupId) {
		List<MetsItemDataDataHolder> items = new ArrayList<>();
		Cursor reader = null;
		try {
			reader = db.rawQuery("SELECT MetsItemID,Name,TagName FROM MetsItem WHERE ActivityGroupID=? ORDER BY Name COLLATE LOCALIZED",
					new String[] { activityGroupId });
			// An empty list comes back when the group has no activities.
			while (reader.moveToNext())
				items.add(new MetsItemDataDataHolder(reader.getString(0), reader.getString(1), reader.getString(2)));
		} catch (Exception e) {
			throw new RuntimeException("Unable to select activities.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		return items;
	}

	/**
	 * The ID of the activity with the tag name, or "" when there is none.
	 */
	public static String selectMetsItemId(SQLiteDatabase db, String tagName) {
		String id = "";
		Cursor reader = null;
		try {
			// Only the first matching row is read when several activities share the tag name.
			reader = db.rawQuery("SELECT MetsItemID FROM MetsItem WHERE TagName=?", new String[] { tagName });
			if (reader.moveToFirst())
				id = reader.getString(0);
		} catch (Exception e) {
			throw new RuntimeException("Unable to select activity id.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		return id;
	}
}

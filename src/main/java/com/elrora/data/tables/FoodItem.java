/*
 * Queries the food tables with raw SQL and turns the rows into holders. Each query method opens a
 * cursor, wraps any failure in a RuntimeException, and hands the cursor together with the database
 * to AbstractDbHelper.closeQuietly in a finally block. selectFoodItems is the central path: it
 * reads the item rows first, closes that cursor, and then loads nutrients and units for each item
 * through selectNutrients, selectFoodUnits and convertFoodItemAmount. Locale lists are bound
 * through placeholders, which makes one question mark per locale.
 */
package com.elrora.data.tables;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.Units;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.NutritionDataHolder;
import com.elrora.data.dataholders.PrimaryKeyDataHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Reads the food set: groups, items with their nutrients, and the units an item can be measured
 * in.
 */
public class FoodItem {

	/**
	 * The gram unit, read once by PatientDBHelper; every food item holder starts with it.
	 */
	public static NameDataHolder gramFoodUnit;

	/**
	 * Looks the unit up by the tag name of the Units value and returns null when no row matches.
	 */
	public static NameDataHolder selectFoodUnit(SQLiteDatabase db, Units unit) {
		return selectFoodUnitWhere(db, "TagName=?", unit.getTagName());
	}

	public static NameDataHolder selectFoodUnitFromId(SQLiteDatabase db, String foodUnitId) {
		return selectFoodUnitWhere(db, "FoodUnitID=?", foodUnitId);
	}

	/**
	 * The where clause must hold exactly one question mark, which is bound to arg; only the first
	 * matching row is read, and null is returned when there is none.
	 */
	private static NameDataHolder selectFoodUnitWhere(SQLiteDatabase db, String where, String arg) {
		NameDataHolder unit = null;
		Cursor reader = null;
		try {
			reader = db.rawQuery("SELECT Name,TagName FROM FoodUnit WHERE " + where, new String[] { arg });
			if (reader.moveToFirst())
				unit = new NameDataHolder(reader.getString(0), reader.getString(1));
		} catch (Exception e) {
			throw new RuntimeException("Unable to select food unit.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		return unit;
	}

	/**
	 * The ID of the unit with the tag name, or "" when there is none.
	 */
	public static String selectFoodUnitId(SQLiteDatabase db, String foodUnitTagName) {
		return selectId(db, "SELECT FoodUnitID FROM FoodUnit WHERE TagName=?", foodUnitTagName);
	}

	public static String selectFoodGroupId(SQLiteDatabase db, String foodGroupTagName) {
		return selectId(db, "SELECT FoodGroupID FROM FoodGroup WHERE TagName=?", foodGroupTagName);
	}

	/**
	 * Shared by the ID lookups: reads column 0 of the first row and keeps "" when the query finds
	 * nothing.
	 */
	private static String selectId(SQLiteDatabase db, String sql, String arg) {
		String id = "";
		Cursor reader = null;
		try {
			reader = db.rawQuery(sql, new String[] { arg });
			if (reader.moveToFirst())
				id = reader.getString(0);
		} catch (Exception e) {
			throw new RuntimeException("Unable to select id.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		return id;
	}

	/**
	 * The units besides grams the item can be measured in.
	 */
	public static List<NameDataHolder> selectFoodUnits(SQLiteDatabase db, String foodItemId) {
		List<NameDataHolder> units = new ArrayList<>();
		Cursor reader = null;
		try {
			reader = db.rawQuery("SELECT FoodUnit.Name,FoodUnit.TagName FROM FoodItemUnit "
					+ "INNER JOIN FoodUnit ON FoodUnit.FoodUnitID=FoodItemUnit.FoodUnitID "
					+ "WHERE FoodItemUnit.FoodItemID=?", new String[] { foodItemId });
			// moveToNext starts before the first row, so an item with no FoodItemUnit rows yields
			// an empty list.
			while (reader.moveToNext())
				units.add(new NameDataHolder(reader.getString(0), reader.getString(1)));
		} catch (Exception e) {
			throw new RuntimeException("Unable to select food units.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		return units;
	}

	/**
	 * Converts an amount in the unit to grams (toGram) or grams to the unit. A unit the item has
	 * no FoodItemUnit row for, the gram unit, has 1 gram a unit.
	 */
	public static double convertFoodItemAmount(SQLiteDatabase db, String foodUnitTagName, String foodItemId, double amount, boolean toGram) {
		// Stays 1.0 when the item has no row for the tag name, so the amount passes through
		// unchanged.
		double gramsPerUnit = 1.0;
		Cursor reader = null;
		try {
			reader = db.rawQuery("SELECT FoodItemUnit.Val FROM FoodItemUnit "
					+ "INNER JOIN FoodUnit ON FoodUnit.FoodUnitID=FoodItemUnit.FoodUnitID "
					+ "WHERE FoodItemUnit.FoodItemID=? AND FoodUnit.TagName=?", new String[] { foodItemId, foodUnitTagName });
			if (reader.moveToFirst())
				gramsPerUnit = reader.getDouble(0);
		} catch (Exception e) {
			throw new RuntimeException("Unable to convert food amount.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		// Val is read as grams per unit: with Val 30, 2 units toGram gives 60, and 60 grams back
		// gives 2.
		return toGram ? amount * gramsPerUnit : amount / gramsPerUnit;
	}

	/**
	 * The food groups of the locales, by name.
	 */
	public static List<PrimaryKeyDataHolder> getAllFoodGroups(SQLiteDatabase db, String[] locales) {
		List<PrimaryKeyDataHolder> groups = new ArrayList<>();
		Cursor reader = null;
		try {
			reader = db.rawQuery("SELECT FoodGroupID,Name,TagName FROM FoodGroup WHERE Locale IN (" + placeholders(locales.length)
					+ ") ORDER BY Name COLLATE LOCALIZED", locales);
			while (reader.moveToNext())
				groups.add(new PrimaryKeyDataHolder(reader.getString(0), reader.getString(1), reader.getString(2)));
		} catch (Exception e) {
			throw new RuntimeException("Unable to select food groups.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		return groups;
	}

	public static Collection<FoodItemDishMealDataHolder> getFoodItemsByGroup(SQLiteDatabase db, String foodGroupId) {
		// A max of -1 binds LIMIT -1, which SQLite reads as no limit, and a null task is never
		// cancelled.
		return selectFoodItems(db, "FoodSubGroup.FoodGroupID=?", new String[] { foodGroupId }, -1, null);
	}

	/**
	 * Items of the locales' food groups whose names contain the search text, at most max of them.
	 * Returns what was found so far when the task is cancelled.
	 */
	public static List<FoodItemDishMealDataHolder> getAllFoodItems(SQLiteDatabase db, String searchString, int max, AsyncTask<?, ?, ?> task, String[] locales) {
		List<String> args = new ArrayList<>();
		// The text is wrapped in % so it matches anywhere in the name; a % or _ typed by the user
		// acts as a wildcard too.
		args.add("%" + searchString + "%");
		args.addAll(Arrays.asList(locales));
		// The argument order must follow the question marks: the LIKE pattern first, then one per
		// locale, and selectFoodItems appends the limit last.
		return selectFoodItems(db, "FoodItem.Name LIKE ? AND FoodGroup.Locale IN (" + placeholders(locales.length) + ")",
				args.toArray(new String[args.size()]), max, task);
	}

	private static List<FoodItemDishMealDataHolder> selectFoodItems(SQLiteDatabase db, String where, String[] args, int max, AsyncTask<?, ?, ?> task) {
		List<FoodItemDishMealDataHolder> items = new ArrayList<>();
		Cursor reader = null;
		try {
			List<String> argList = new ArrayList<>(Arrays.asList(args));
			argList.add(Integer.toString(max));
			reader = db.rawQuery("SELECT FoodItem.FoodItemID,FoodItem.Name,FoodItem.TagName,FoodItem.ServeSize,FoodSubGroup.FoodGroupID FROM FoodItem "
					+ "INNER JOIN FoodSubGroup ON FoodSubGroup.FoodSubGroupID=FoodItem.FoodSubGroupID "
					+ "INNER JOIN FoodGroup ON FoodGroup.FoodGroupID=FoodSubGroup.FoodGroupID "
					+ "WHERE " + where + " ORDER BY FoodItem.Name COLLATE LOCALIZED LIMIT ?", argList.toArray(new String[argList.size()]));
			// Cancellation is checked before each row, so a cancelled task stops reading, yet the
			// items already read still get their nutrients and units below.
			while (reader.moveToNext() && (task == null || !task.isCancelled())) {
				FoodItemDishMealDataHolder item = new FoodItemDishMealDataHolder(reader.getString(0), reader.getString(1), reader.getString(2));
				item.isMyDish = false;
				item.serveSize = reader.getDouble(3);
				// The gram amount starts at the serving size, so a new item stands for one
				// serving.
				item.gramAmount = reader.getDouble(3);
				item.foodGroupId = reader.getString(4);
				items.add(item);
			}
			// The item cursor is closed before the per-item queries, which open cursors of their
			// own; the finally block hands it to closeQuietly again.
			reader.close();
			for (FoodItemDishMealDataHolder item : items) {
				// Each item costs one nutrient query, one unit query and one conversion query per
				// unit.
				item.setNutrients(selectNutrients(db, item.id));
				// Converting 1.0 of the unit to grams stores the unit's grams per unit with the
				// item.
				for (NameDataHolder unit : selectFoodUnits(db, item.id))
					item.addFoodUnit(unit, convertFoodItemAmount(db, unit.tagName, item.id, 1.0, true));
			}
		} catch (Exception e) {
			throw new RuntimeException("Unable to select food items.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		return items;
	}

	/**
	 * Has no catch of its own, so a failure reaches the caller unwrapped; valueOf throws
	 * IllegalArgumentException for a tag name that is not a NUTRITION_TYPE constant.
	 */
	private static List<NutritionDataHolder> selectNutrients(SQLiteDatabase db, String foodItemId) {
		List<NutritionDataHolder> nutrients = new ArrayList<>();
		Cursor reader = null;
		try {
			reader = db.rawQuery("SELECT FoodNutrition.TagName,FoodItemNutrition.Val FROM FoodItemNutrition "
					+ "INNER JOIN FoodNutrition ON FoodNutrition.FoodNutritionID=FoodItemNutrition.FoodNutritionID "
					+ "WHERE FoodItemNutrition.FoodItemID=?", new String[] { foodItemId });
			while (reader.moveToNext())
				nutrients.add(new NutritionDataHolder(NutritionDataHolder.NUTRITION_TYPE.valueOf(reader.getString(0)), reader.getDouble(1)));
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		return nutrients;
	}

	/**
	 * Builds a comma-separated list of count question marks: 3 gives ?,?,? and 0 gives an empty
	 * string.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
			sb.append(i == 0 ? "?" : ",?");
		return sb.toString();
	}
}

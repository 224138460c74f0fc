/*
 * Reads and writes the food entries of meals in an SQLite database. Static query methods join
 * MeasureEvent, MealDefinition, FoodData, MyDishData, MyDish, FoodMyDishItem and the nutrient
 * tables to build food item holders, per-event energy totals and usage counts. The write methods
 * update, soft-delete or insert FoodData rows. Entries count only while RowState is 1 on both the
 * entry and its measure event, and removal sets RowState to 0 instead of deleting. Amounts are
 * stored in Val as kilograms: writes convert from grams, and reads scale by 1000 to get grams or
 * by 10 for energy.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.Units;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.MealEnergyDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.NutritionDataHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * This class contains  methods about FoodData  table.
 */
public class FoodData {

    /**
     * Used only by insertFoodData to create new row IDs through AbstractDbHelper.getCombGuid,
     * which is why that one method is an instance method and the rest are static.
     */
    private final Context context;

    public FoodData(Context contextArg) {
        this.context = contextArg;
    }

    /**
     * Returns list of nutrients for food item.
     *
     * @param db              Database.
     * @param foodItemID      ID of the food item.
     * @param nutritionNames  Names of the nutrition tags in data dictionary if empty then all nutrition will be returned
     * @return List of nutrients for food item.
     */
    public static List<NutritionDataHolder> getNutrientsForItem(final SQLiteDatabase db, final String foodItemID,
                                                                NutritionDataHolder.NUTRITION_TYPE... nutritionNames) {
        // Joins FoodItem to its nutrient values and names, then maps each row to a holder whose
        // type and tagName both come from the tag column. The first placeholder is always the food
        // item ID, and any tag filters follow it in argument order.
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT ");
        sqlQuery.append("FoodNutrition.TagName AS TagName,");
        sqlQuery.append("FoodItemNutrition.Val AS Val ");
        sqlQuery.append("FROM FoodItem ");
        sqlQuery.append("INNER JOIN FoodItemNutrition ON FoodItemNutrition.FoodItemID=FoodItem.FoodItemID ");
        sqlQuery.append("INNER JOIN FoodNutrition ON FoodNutrition.FoodNutritionID=FoodItemNutrition.FoodNutritionID ");
        sqlQuery.append("WHERE FoodItem.FoodItemID=?");
        List<String> argsList = new ArrayList<>();
        argsList.add(foodItemID);

        // Appends one placeholder per requested type, joined by OR. For example, CHOCDF and FAT
        // give " AND (FoodNutrition.TagName=? OR FoodNutrition.TagName=?)" with arguments
        // [foodItemID, "CHOCDF", "FAT"]. With no types the clause is left out and every nutrient
        // of the item is returned.
        if (nutritionNames.length > 0) {
            sqlQuery.append(" AND (");
            int tagIndex = 0;
            for (NutritionDataHolder.NUTRITION_TYPE type : nutritionNames) {
                if (tagIndex != 0) {
                    sqlQuery.append(" OR ");
                }

                sqlQuery.append("FoodNutrition.TagName=?");
                argsList.add(type.toString());
                tagIndex++;
            }

            sqlQuery.append(")");
        }

        Cursor cursor = null;
        List<NutritionDataHolder> ret = new ArrayList<>();
        try {
            //repack arraylist to String[] to send into db.rawQuery().
            String[] argsArray = argsList.toArray(new String[argsList.size()]);
            // The argument array must keep the order of the placeholders: the item ID first, then
            // the tags in the order they were passed.
            cursor = db.rawQuery(sqlQuery.toString(), argsArray);
            if (cursor.moveToFirst()) {
                do {
                    NutritionDataHolder nutrition = new NutritionDataHolder();
                    // valueOf accepts only enum constant names, so a stored tag that is not one of
                    // them makes the whole call fail with the wrapped RuntimeException, not just
                    // skip the row.
                    nutrition.type = NutritionDataHolder.NUTRITION_TYPE.valueOf(cursor.getString(0));
                    nutrition.tagName = cursor.getString(0);
                    nutrition.value = cursor.getDouble(1);
                    ret.add(nutrition);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select food item nutrients.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, cursor);
        }
        return ret;
    }

    /**
     * Returns the count of the food items and dishes which are added to the users' meals.
     *
     * @param db Database.
     * @return Count of food items.
     */
    public static int getMostUsedFoodItemsCount(final SQLiteDatabase db) {
        // Counts entries, not distinct items: each live dish entry and each live food entry in a
        // live measure event adds one. An item eaten in three meals therefore adds 3.
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT COUNT(DataId) FROM(");
        sqlQuery.append("SELECT MyDishData.MyDishDataID As DataId ");
        sqlQuery.append("FROM MyDishData ");
        sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MealDefinitionID=MyDishData.MealDefinitionID ");
        sqlQuery.append("INNER JOIN MeasureEvent ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
        sqlQuery.append("WHERE MeasureEvent.RowState=1 AND MyDishData.RowState=1 ");
        // UNION ALL keeps duplicate IDs from the two branches, so the outer COUNT sees every
        // entry. A plain UNION would merge equal IDs.
        sqlQuery.append("UNION ALL ");
        sqlQuery.append("SELECT FoodData.FoodDataID as DataId ");
        sqlQuery.append("FROM FoodData ");
        sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MealDefinitionID=FoodData.MealDefinitionID ");
        sqlQuery.append("INNER JOIN MeasureEvent ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
        sqlQuery.append("WHERE MeasureEvent.RowState=1 AND FoodData.RowState=1 ");
        sqlQuery.append(")");

        Cursor reader = null;
        int count = 0;
        try {
            reader = db.rawQuery(sqlQuery.toString(), null);
            if (reader.moveToFirst()) {
                count = reader.getInt(0);
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select food item count.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return count;
    }

    /**
     * Get all the most used food items and dishes which are added to the users' meals.
     *
     * @param db Database.
     * @return List of food items.
     */
    public static List<FoodItemDishMealDataHolder> getMostUsedFoodItems(final SQLiteDatabase db) {
        // Builds a ranked list of used foods and dishes. The inner union yields one row per food
        // entry and one row per dish per measure event. The outer query groups them by item and
        // counts the occurrences. Each result is then filled with nutrients, its available units
        // and, for foods, the unit of an entry.
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT AllFoodItems.ItemID,TagNameColumn,NameColumn,ServeSize ,IsMyMeal,COUNT(ItemID) as countItems,UnitID ");
        sqlQuery.append("FROM (");
        sqlQuery.append("SELECT MeasureEvent.MeasureEventID AS MeasureEventID,FoodData.FoodItemID AS ItemID,FoodItem.Name AS NameColumn,FoodItem.TagName AS TagNameColumn,FoodItem.ServeSize AS ServeSize,0 AS IsMyMeal,FoodData.FoodUnitID AS UnitID ");
        sqlQuery.append("FROM MeasureEvent ");
        sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
        sqlQuery.append("INNER JOIN FoodData ON FoodData.MealDefinitionID=MealDefinition.MealDefinitionID ");
        sqlQuery.append("INNER JOIN FoodItem ON FoodItem.FoodItemID=FoodData.FoodItemID ");
        sqlQuery.append("WHERE MeasureEvent.RowState=1 AND FoodData.RowState=1 ");
        sqlQuery.append("UNION ALL ");
        // The dish branch has no tag name or unit, so it supplies empty strings in those columns.
        // This keeps the union's column count and order equal to the food branch.
        sqlQuery.append("SELECT MeasureEventID,ItemID,NameColumn, '' AS TagNameColumn,SUM(Amount) AS ServeSize, IsMyMeal,'' AS UnitID ");
        sqlQuery.append("FROM (");
        // Ingredient amounts are stored in kilograms; multiplying by 1000 gives grams. For
        // example, ingredients of 0.2 and 0.3 kg give a ServeSize of 500 after the sum below.
        sqlQuery.append("SELECT MeasureEvent.MeasureEventID AS MeasureEventID,MyDishData.MyDishID AS ItemID,MyDish.Name AS NameColumn, FoodMyDishItem.Val*1000 AS Amount,1 AS IsMyMeal ");
        sqlQuery.append("FROM MeasureEvent ");
        sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
        sqlQuery.append("INNER JOIN MyDishData ON MealDefinition.MealDefinitionID=MyDishData.MealDefinitionID ");
        sqlQuery.append("INNER JOIN MyDish ON MyDishData.MyDishID=MyDish.MyDishID ");
        sqlQuery.append("INNER JOIN FoodMyDishItem ON FoodMyDishItem.MyDishID=MyDish.MyDishID ");
        sqlQuery.append("WHERE MeasureEvent.RowState=1 AND MyDishData.RowState=1 ");
        sqlQuery.append(") ");
        // Grouping by measure event collapses a dish's ingredient rows into one row per use. A
        // dish with four ingredients then counts once per event, not four times.
        sqlQuery.append("GROUP BY MeasureEventID,ItemID,NameColumn,IsMyMeal ");
        sqlQuery.append(") as AllFoodItems ");

        // ServeSize is part of the grouping key, so the same item used at different serve sizes
        // yields separate rows, each with its own count. The most frequent rows come first.
        sqlQuery.append("GROUP BY NameColumn,TagNameColumn,AllFoodItems.ItemID,ServeSize,IsMyMeal ORDER BY countItems DESC");

        Cursor reader = null;
        List<FoodItemDishMealDataHolder> foodItems = new ArrayList<>();

        //Order of food item and unit ID must be same
        List<String> unitIds = new ArrayList<>();
        try {
            reader = db.rawQuery(sqlQuery.toString(), null);
            if (reader.moveToFirst()) {
                do {
                    FoodItemDishMealDataHolder foodItem = new FoodItemDishMealDataHolder(reader.getString(0),
                            reader.getString(2), reader.getString(1));
                    foodItem.serveSize = reader.getDouble(3);
                    foodItem.isMyDish = reader.getInt(4) != 0; // 1==true, everything else ==false
                    // Foods get their four main nutrients from the item tables. Dishes get theirs
                    // from MyDishData, because a dish ID does not exist in FoodItem.
                    if (!foodItem.isMyDish) {
                        foodItem.setNutrients(getFoodItemNutrients(db, foodItem.id));
                    } else {
                        foodItem.setNutrients(MyDishData.getMyDishNutritions(db, foodItem.id));
                    }
                    unitIds.add(reader.getString(6));
                    foodItems.add(foodItem);
                } while (reader.moveToNext());
            }
            // The cursor is closed before the second loop because that loop runs further queries
            // on the same database for each item. The unit IDs collected in parallel are matched
            // to items by list index.
            reader.close();

            for (int i = 0; i < foodItems.size(); i++) {
                FoodItemDishMealDataHolder item = foodItems.get(i);
                String unitId = unitIds.get(i);

                // Each unit is stored with the gram amount of one unit of it, through the same
                // conversion insertFoodData uses to turn an entered amount into grams.
                List<NameDataHolder> foodUnits = FoodItem.selectFoodUnits(db, item.id);
                for (NameDataHolder unit : foodUnits) {
                    item.addFoodUnit(unit,
                            FoodItem.convertFoodItemAmount(db, unit.tagName, item.id, 1.0, true));
                }

                // Dish rows carry an empty unit ID from the query, so only food items get a
                // selected unit.
                if (!unitId.isEmpty()) {
                    item.setSelectedFoodUnit(FoodItem.selectFoodUnitFromId(db, unitId));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select most used food items.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return foodItems;
    }

    /**
     * Returns total energies of the food items which are added from the users' meals, per measure event.
     *
     * @param db        Database.
     * @param startDate Start date
     * @param endDate   Enddate
     * @return The list of energy data holder object
     */
    public static HashMap<String, MealEnergyDataHolder> getEnergyList(final SQLiteDatabase db, Date startDate, Date endDate) {
        // Sums energy per measure event across food entries and dish ingredients in the date
        // range, then keys the results by measure event ID. Only the ENERC_KCAL nutrient row of
        // each item is joined in, so each entry contributes one energy term per matching row.
        HashMap<String, MealEnergyDataHolder> energyList = new HashMap<>();
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT MeasureEventID,DtTm,MealType,SUM(Energy) FROM ");
        sqlQuery.append("(SELECT ");
        sqlQuery.append("MeasureEvent.MeasureEventID AS MeasureEventID,");
        sqlQuery.append("DayDefinition.TagName AS MealType,");
        sqlQuery.append("MeasureEvent.DtTm AS DtTm,");
        // Val is in kilograms, and multiplying by 10 counts hundreds of grams. For example, 0.25
        // kg of an item with a nutrient value of 52 gives 0.25*10*52 = 130.
        sqlQuery.append("FoodData.Val*10*FoodItemNutrition.Val AS Energy ");
        sqlQuery.append("FROM MeasureEvent ");
        sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
        sqlQuery.append("INNER JOIN DayDefinition ON DayDefinition. DayDefinitionID=MealDefinition.DayDefinitionID ");
        sqlQuery.append("INNER JOIN FoodData ON FoodData.MealDefinitionID=MealDefinition.MealDefinitionID ");
        sqlQuery.append("INNER JOIN FoodItem ON FoodItem.FoodItemID=FoodData.FoodItemID ");
        sqlQuery.append("INNER JOIN FoodItemNutrition ON FoodItemNutrition.FoodItemID=FoodItem.FoodItemID ");
        sqlQuery.append("INNER JOIN FoodNutrition ON FoodNutrition.FoodNutritionID=FoodItemNutrition.FoodNutritionID ");
        sqlQuery.append("WHERE MeasureEvent.RowState=1 AND FoodData.RowState=1 AND FoodNutrition.TagName=? ");
        sqlQuery.append("AND DtTm>=? AND DtTm<=?");
        sqlQuery.append(" UNION ALL ");
        sqlQuery.append("SELECT ");
        sqlQuery.append("MeasureEvent.MeasureEventID AS MeasureEventID,");
        sqlQuery.append("DayDefinition.TagName AS MealType,");
        sqlQuery.append("MeasureEvent.DtTm AS DtTm,");
        // Scales each ingredient by the eaten share of the dish. If the ingredients total 0.5 kg
        // and 0.25 kg was eaten, the factor is 0.5. A 0.2 kg ingredient with value 100 then gives
        // 0.5*0.2*10*100 = 100.
        sqlQuery.append("(MyDishData.Val/(SELECT SUM(Val) FROM FoodMyDishItem WHERE MyDishID=MyDish.MyDishID))*FoodMyDishItem.Val*10*FoodItemNutrition.Val AS Energy  ");
        sqlQuery.append("FROM MeasureEvent ");
        sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
        sqlQuery.append("INNER JOIN DayDefinition ON DayDefinition. DayDefinitionID=MealDefinition.DayDefinitionID ");
        sqlQuery.append("INNER JOIN MyDishData ON MealDefinition.MealDefinitionID=MyDishData.MealDefinitionID ");
        sqlQuery.append("INNER JOIN MyDish ON MyDishData.MyDishID=MyDish.MyDishID ");
        sqlQuery.append("INNER JOIN FoodMyDishItem ON FoodMyDishItem.MyDishID=MyDish.MyDishID ");
        sqlQuery.append("INNER JOIN FoodItemNutrition ON FoodItemNutrition.FoodItemID=FoodMyDishItem.FoodItemID ");
        sqlQuery.append("INNER JOIN FoodNutrition ON FoodNutrition.FoodNutritionID=FoodItemNutrition.FoodNutritionID ");
        sqlQuery.append("WHERE MeasureEvent.RowState=1 AND MyDishData.RowState=1 AND FoodNutrition.TagName=? ");
        sqlQuery.append("AND DtTm>=? AND DtTm<=?)");
        // DtTm and MealType are not aggregated, so SQLite takes them from one row of each event's
        // group. All rows of one event share the same DtTm.
        sqlQuery.append(" GROUP BY MeasureEventID ");

        Cursor reader = null;
        try {
            // Six arguments fill the placeholders in order: tag, start and end for the food
            // branch, then the same three for the dish branch.
            reader = db.rawQuery(sqlQuery.toString(),
                    new String[]{NutritionDataHolder.NUTRITION_TYPE.ENERC_KCAL.toString(),
                            DataUtils.formatDate(startDate),
                            DataUtils.formatDate(endDate), NutritionDataHolder.NUTRITION_TYPE.ENERC_KCAL.toString(),
                            DataUtils.formatDate(startDate), DataUtils.formatDate(endDate)});
            if (reader.moveToFirst()) {
                do {
                    // The date column is parsed with the fixed "yyyy-MM-dd HH:mm:ss" pattern. The
                    // summed energy is read as a float.
                    MealEnergyDataHolder energy = new MealEnergyDataHolder(reader.getString(0),
                            DataUtils.stringToDate("yyyy-MM-dd HH:mm:ss", reader.getString(1)),
                            reader.getFloat(3),
                            reader.getString(2));
                    // Since results are grouped by MeasureEventID, each key appears once and no
                    // put overwrites another.
                    energyList.put(energy.measureEventID, energy);
                } while (reader.moveToNext());
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select food energy.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
        return energyList;
    }

    /**
     * Returns total energies of the food items which are added from the users' meals.
     *
     * @param db        Database.
     * @param startDate Start date
     * @param endDate   Enddate
     * @return Total energy value
     */
    public static double getTotalEnergy(final SQLiteDatabase db, Date startDate, Date endDate) {
        // Uses the same two branches as getEnergyList without grouping, so the outer SUM gives one
        // total over the whole date range.
        double totalEnergy = 0;
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT SUM(Energy) FROM ");
        sqlQuery.append("(SELECT ");
        sqlQuery.append("FoodData.Val*10*FoodItemNutrition.Val AS Energy ");
        sqlQuery.append("FROM MeasureEvent ");
        sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
        sqlQuery.append("INNER JOIN DayDefinition ON DayDefinition. DayDefinitionID=MealDefinition.DayDefinitionID ");
        sqlQuery.append("INNER JOIN FoodData ON FoodData.MealDefinitionID=MealDefinition.MealDefinitionID ");
        sqlQuery.append("INNER JOIN FoodItem ON FoodItem.FoodItemID=FoodData.FoodItemID ");
        sqlQuery.append("INNER JOIN FoodItemNutrition ON FoodItemNutrition.FoodItemID=FoodItem.FoodItemID ");
        sqlQuery.append("INNER JOIN FoodNutrition ON FoodNutrition.FoodNutritionID=FoodItemNutrition.FoodNutritionID ");
        sqlQuery.append("WHERE MeasureEvent.RowState=1 AND FoodData.RowState=1 AND FoodNutrition.TagName=? ");
        sqlQuery.append("AND DtTm>=? AND DtTm<=?");
        sqlQuery.append(" UNION ALL ");
        sqlQuery.append("SELECT ");
        sqlQuery.append("(MyDishData.Val/(SELECT SUM(Val) FROM FoodMyDishItem WHERE MyDishID=MyDish.MyDishID))*FoodMyDishItem.Val*10*FoodItemNutrition.Val AS Energy  ");
        sqlQuery.append("FROM MeasureEvent ");
        sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
        sqlQuery.append("INNER JOIN DayDefinition ON DayDefinition. DayDefinitionID=MealDefinition.DayDefinitionID ");
        sqlQuery.append("INNER JOIN MyDishData ON MealDefinition.MealDefinitionID=MyDishData.MealDefinitionID ");
        sqlQuery.append("INNER JOIN MyDish ON MyDishData.MyDishID=MyDish.MyDishID ");
        sqlQuery.append("INNER JOIN FoodMyDishItem ON FoodMyDishItem.MyDishID=MyDish.MyDishID ");
        sqlQuery.append("INNER JOIN FoodItemNutrition ON FoodItemNutrition.FoodItemID=FoodMyDishItem.FoodItemID ");
        sqlQuery.append("INNER JOIN FoodNutrition ON FoodNutrition.FoodNutritionID=FoodItemNutrition.FoodNutritionID ");
        sqlQuery.append("WHERE MeasureEvent.RowState=1 AND MyDishData.RowState=1 AND FoodNutrition.TagName=? ");
        sqlQuery.append("AND DtTm>=? AND DtTm<=?)");

        Cursor reader = null;
        try {
            // The argument order matches getEnergyList: tag, start and end for each branch in
            // turn.
            reader = db.rawQuery(sqlQuery.toString(),
                    new String[]{NutritionDataHolder.NUTRITION_TYPE.ENERC_KCAL.toString(),
                            DataUtils.formatDate(startDate),
                            DataUtils.formatDate(endDate), NutritionDataHolder.NUTRITION_TYPE.ENERC_KCAL.toString(),
                            DataUtils.formatDate(startDate), DataUtils.formatDate(endDate)});
            // The aggregate returns a single row, so the loop adds once. When nothing falls in the
            // range, SUM is NULL, which getDouble reads as 0.
            if (reader.moveToFirst()) {
                do {
                    totalEnergy += reader.getDouble(0);
                } while (reader.moveToNext());
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select total food energy.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
        return totalEnergy;
    }

    /**
     * Returns food item by tag name.
     *
     * @param db      Database.
     * @param tagName Tag name of the food item.
     * @return Food item from the database.
     */
    public static FoodItemDishMealDataHolder getFoodItemByTagName(final SQLiteDatabase db, final String tagName) {
        // Returns null when no item has the tag. Otherwise it returns the first matching row as a
        // food item, with its four main nutrients and all its units filled in.
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT ");
        sqlQuery.append("FoodItem.FoodItemID as ID,");
        sqlQuery.append("FoodItem.Name AS name,");
        sqlQuery.append("FoodItem.TagName as tagName,");
        sqlQuery.append("FoodItem.ServeSize as size,");
        sqlQuery.append("FoodItem.FoodSubGroupID AS FoodSubGroupID,");
        sqlQuery.append("FoodSubGroup.FoodGroupID AS FoodGroupID ");
        sqlQuery.append("FROM FoodItem ");
        // The inner join drops any item whose subgroup row is missing. Such a tag yields null,
        // just like an unknown tag.
        sqlQuery.append("INNER JOIN FoodSubGroup ON FoodSubGroup.FoodSubGroupID=FoodItem.FoodSubGroupID ");
        sqlQuery.append("WHERE FoodItem.TagName=?");

        Cursor reader = null;
        FoodItemDishMealDataHolder foodItem = null;
        try {
            reader = db.rawQuery(sqlQuery.toString(),
                    new String[]{tagName});
            if (reader.moveToFirst()) {
                foodItem = new FoodItemDishMealDataHolder(reader.getString(0), reader.getString(1), reader.getString(2));
                foodItem.isMyDish = false;
                foodItem.serveSize = reader.getDouble(3);
                // Until the caller sets an amount, the item is treated as one serving, so the gram
                // amount starts equal to the serve size.
                foodItem.gramAmount = reader.getDouble(3);
                foodItem.foodGroupId = reader.getString(5);
                foodItem.setNutrients(getFoodItemNutrients(db, foodItem.id));
            }
            reader.close();

            // Unit lookups run only after the cursor is closed, and only when a row was found.
            if (foodItem != null) {
                List<NameDataHolder> foodUnits = FoodItem.selectFoodUnits(db, foodItem.id);
                for (NameDataHolder unit : foodUnits) {
                    foodItem.addFoodUnit(unit,
                            FoodItem.convertFoodItemAmount(db, unit.tagName, foodItem.id, 1.0, true));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select food item.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return foodItem;
    }

    /**
     * Returns all food items coupled to a measure event ID.
     *
     * @param db             Database.
     * @param measureEventId Measure event ID.
     * @return Collection of food items for the measure event.
     */
    public static Collection<FoodItemDishMealDataHolder> getFoodItemsForMeasureEvent(final SQLiteDatabase db,
                                                                                     final String measureEventId) {
        // The query returns up to four rows per food entry, one for each of energy, carbohydrate,
        // fat and protein. Rows are merged by food item ID through an index map: the first row
        // creates the holder and sets its fields, and every row adds one nutrient.
        Cursor reader = null;
        List<FoodItemDishMealDataHolder> foodItems = new ArrayList<>();
        HashMap<String, Integer> foodItemIdIndexMap = new HashMap<>();
        HashMap<String, String> unitIds = new HashMap<>();
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT ");
        sqlQuery.append("FoodItem.FoodItemID AS ItemID,  ");
        sqlQuery.append("FoodData.Val*1000 AS AmountGram, ");
        sqlQuery.append("FoodItem.Name AS Name, ");
        sqlQuery.append("FoodItem.TagName AS TagName, ");
        sqlQuery.append("FoodItem.ServeSize AS ServeSizeGram, ");
        sqlQuery.append("FoodNutrition.TagName AS NutrientTagName, ");
        sqlQuery.append("FoodItemNutrition.Val AS Concentration, ");
        sqlQuery.append("FoodData.MealDefinitionID AS MealDefinitionID, ");
        sqlQuery.append("0 AS IsMyDish, ");
        // The correlated subquery repeats the item's ENERC_KCAL value on every row, so the energy
        // can be set from whichever nutrient row arrives first.
        sqlQuery.append("(SELECT FoodItemNutrition.Val FROM FoodItemNutrition ");
        sqlQuery.append("INNER JOIN FoodNutrition ON FoodNutrition.FoodNutritionID=FoodItemNutrition.FoodNutritionID ");
        sqlQuery.append("WHERE FoodNutrition.TagName=? AND FoodItemNutrition.FoodItemID=FoodItem.FoodItemID) AS Energy, ");
        sqlQuery.append("FoodItem.FoodSubGroupID AS FoodSubGroupID, ");
        sqlQuery.append("FoodSubGroup.FoodGroupID AS FoodGroupID,");
        sqlQuery.append("FoodData.FoodUnitID AS FoodGroupID ");
        sqlQuery.append("FROM MeasureEvent ");
        sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
        sqlQuery.append("INNER JOIN DayDefinition ON DayDefinition.DayDefinitionID=MealDefinition.DayDefinitionID ");
        sqlQuery.append("INNER JOIN FoodData ON FoodData.MealDefinitionID=MealDefinition.MealDefinitionID ");
        sqlQuery.append("INNER JOIN FoodItem ON FoodItem.FoodItemID=FoodData.FoodItemID ");
        sqlQuery.append("INNER JOIN FoodItemNutrition ON FoodItemNutrition.FoodItemID=FoodItem.FoodItemID ");
        sqlQuery.append("INNER JOIN FoodNutrition ON FoodNutrition.FoodNutritionID=FoodItemNutrition.FoodNutritionID ");
        sqlQuery.append("INNER JOIN FoodSubGroup ON FoodSubGroup.FoodSubGroupID=FoodItem.FoodSubGroupID ");
        // Limits the nutrient join to the four tags bound below. An item that has none of them
        // produces no rows and is left out of the result.
        sqlQuery.append("WHERE (FoodNutrition.TagName=? OR FoodNutrition.TagName=? OR FoodNutrition.TagName=? OR FoodNutrition.TagName=?) ");
        sqlQuery.append("AND FoodData.RowState=1 AND MealDefinition.MeasureEventID=? AND MeasureEvent.RowState=1 ");
        // Ordering by FoodData rowid returns items in the order their entries were stored, and
        // keeps each entry's rows together.
        sqlQuery.append("ORDER BY FoodData.rowid");

        try {
            // The first argument feeds the energy subquery. The next four feed the tag filter, and
            // the last one binds the measure event.
            reader = db.rawQuery(sqlQuery.toString(), new String[]{NutritionDataHolder.NUTRITION_TYPE.ENERC_KCAL.toString(),
                    NutritionDataHolder.NUTRITION_TYPE.CHOCDF.toString(),
                    NutritionDataHolder.NUTRITION_TYPE.FAT.toString(),
                    NutritionDataHolder.NUTRITION_TYPE.PROCNT.toString(),
                    NutritionDataHolder.NUTRITION_TYPE.ENERC_KCAL.toString(),
                    measureEventId});
            if (reader.moveToFirst()) {
                do {
                    String id = reader.getString(0);
                    // Because rows are merged by item ID alone, the same item entered in two meals
                    // of one event becomes one holder. Its amount, meal and unit come from the row
                    // that arrived first.
                    Integer index = foodItemIdIndexMap.get(id);
                    if (index == null) {
                        FoodItemDishMealDataHolder foodItem = new FoodItemDishMealDataHolder(id, reader.getString(2), reader.getString(3));
                        foodItem.gramAmount = reader.getDouble(1);
                        foodItem.serveSize = reader.getDouble(4);
                        foodItem.setEnergy(reader.getFloat(9));
                        foodItem.foodGroupId = reader.getString(11);

                        // Unit IDs are kept aside because units can be resolved only after the
                        // cursor is closed. They are looked up again by item ID in the loop below.
                        unitIds.put(id, reader.getString(12));

                        foodItem.mealDefinitionId = reader.getString(7);
                        foodItem.isMyDish = reader.getInt(8) != 0; // 1==true, everything else is false
                        foodItemIdIndexMap.put(id, foodItems.size());
                        foodItems.add(foodItem);
                    }
                    // Runs for the creating row as well, so each of the up to four rows adds
                    // exactly one nutrient to the holder.
                    foodItems.get(foodItemIdIndexMap.get(id)).addNutrition(
                            new NutritionDataHolder(NutritionDataHolder.NUTRITION_TYPE.valueOf(reader.getString(5)),
                                    reader.getDouble(6)));
                } while (reader.moveToNext());
            }
            reader.close();

            for (FoodItemDishMealDataHolder foodItem : foodItems) {
                List<NameDataHolder> foodUnits = FoodItem.selectFoodUnits(db, foodItem.id);
                for (NameDataHolder unit : foodUnits) {
                    foodItem.addFoodUnit(unit,
                            FoodItem.convertFoodItemAmount(db, unit.tagName, foodItem.id, 1.0, true));
                }

                // Unlike getMostUsedFoodItems, there is no empty check here, since every row in
                // this query comes from FoodData and carries that entry's unit ID.
                foodItem.setSelectedFoodUnit(FoodItem.selectFoodUnitFromId(db, unitIds.get(foodItem.id)));
            }

        } catch (RuntimeException e) {
            throw new RuntimeException("Unable to get food items.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
        return foodItems;
    }

    /**
     * Updates a food item or customized dish for an entry.
     *
     * @param db       Database.
     * @param foodItem The food item data.
     * @return The updated row count.
     */
    public static int updateFoodItemOrCustomizedDish(final SQLiteDatabase db, final FoodItemDishMealDataHolder foodItem) {
        // Writes a new amount for one entry, identified by meal definition and item ID. Food
        // entries also get their unit updated. The item must have a selected unit, since its tag
        // is read before anything else.
        int rowsAffected;
        // The unit lookup runs before the transaction begins and outside the try block, so a
        // failure there is not wrapped in the update error.
        String foodUnitId = FoodItem.selectFoodUnitId(db, foodItem.getSelectedFoodUnit().tagName);
        try {
            // The amount is converted to kilograms to match the stored Val, for example 250 g
            // becomes 0.25.
            double val = DataUtils.convertValue(foodItem.gramAmount, Units.Gram, Units.Kilogram);

            db.beginTransaction();
            // Dish entries have no unit column, so only Val changes for them. The return value is
            // the number of rows the update matched, which is 0 when no entry exists.
            if (foodItem.isMyDish) {
                ContentValues values = new ContentValues();
                values.put("Val", val);
                rowsAffected = db.update("MyDishData", values, "MealDefinitionID=? AND MyDishID=?",
                        new String[]{String.valueOf(foodItem.mealDefinitionId), String.valueOf(foodItem.id)});
            } else {
                ContentValues values = new ContentValues();
                values.put("Val", val);
                values.put("FoodUnitID", foodUnitId);
                rowsAffected = db.update("FoodData", values, "MealDefinitionID=? AND FoodItemID=?",
                        new String[]{String.valueOf(foodItem.mealDefinitionId), String.valueOf(foodItem.id)});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException("Unable to update food item.", e);
        } finally {
            AbstractDbHelper.endTransactionAndCloseQuietly(db);
        }
        return rowsAffected;
    }

    /**
     * Remove a food from meal.
     *
     * @param db               Database.
     * @param foodItemId       Food item ID.
     * @param mealDefinitionId Meal definition ID.
     * @return The updated row count.
     */
    public static int removeFoodFromMeal(final SQLiteDatabase db,
                                         final String foodItemId,
                                         final String mealDefinitionId) {
        // Removes a food entry from a meal by marking it instead of deleting it. The returned
        // count is 0 when the item was not in that meal. Only FoodData is touched, so dish entries
        // are not affected.
        int rowsAffected;
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            // With RowState 0, every query here skips the row. insertFoodData finds it again and
            // sets RowState back to 1 when the same item is added to the same meal.
            values.put("RowState", 0);
            rowsAffected = db.update("FoodData", values, "MealDefinitionID=? AND FoodItemID=?",
                    new String[]{String.valueOf(mealDefinitionId), String.valueOf(foodItemId)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException("Unable to remove food item from meal.", e);
        } finally {
            AbstractDbHelper.endTransactionAndCloseQuietly(db);
        }
        return rowsAffected;
    }

    /**
     * Insert a food data to an entry.
     *
     * @param db               Database.
     * @param foodItemId       The food item ID.
     * @param mealDefinitionId The meal definition ID.
     * @param value            The value.
     * @param foodUnitTagName  The unit name tag
     * @return FoodDataID
     */
    public String insertFoodData(SQLiteDatabase db, final String foodItemId, final String mealDefinitionId,
                                 final double value, final String foodUnitTagName) {
        // Adds an amount of a food item to a meal and returns the FoodData ID. It converts the
        // entered value to grams in the given unit, checks that the meal and the item exist, then
        // either inserts a new row or reuses the existing row for that item and meal.
        String foodDataId = "";
        double gramValue = FoodItem.convertFoodItemAmount(db, foodUnitTagName, foodItemId, value, true);
        // The range check runs before the transaction begins, so a bad amount fails without
        // touching the database. This IllegalArgumentException is thrown unwrapped.
        if (!VarData.varLimitsControl(gramValue)) {
            throw new IllegalArgumentException("The gram value is invalid.");
        }
        try {
            db.beginTransaction();
            StringBuilder sqlQuery = new StringBuilder();
            // An unknown meal definition or food item is rejected inside the transaction. The
            // exception is then wrapped by the catch below, and the transaction is ended without
            // being marked successful.
            sqlQuery.append("SELECT COUNT(0) FROM MealDefinition WHERE MealDefinitionID=?");
            Cursor reader = db.rawQuery(sqlQuery.toString(),
                    new String[]{mealDefinitionId});
            int checkMealDefinition = 0;
            if (reader.moveToFirst()) {
                checkMealDefinition = reader.getInt(0);
            }
            reader.close();
            if (checkMealDefinition == 0) {
                throw new IllegalArgumentException("The meal definition id does not exist in the MealDefinition table.");
            }

            StringBuilder sqlQuery1 = new StringBuilder();
            sqlQuery1.append("SELECT COUNT(0) FROM FoodItem WHERE FoodItemID=?");
            reader = db.rawQuery(sqlQuery1.toString(),
                    new String[]{foodItemId});
            int checkFoodItem = 0;
            if (reader.moveToFirst()) {
                checkFoodItem = reader.getInt(0);
            }
            reader.close();
            if (checkFoodItem == 0) {
                throw new IllegalArgumentException("The food item id does not exist in the FoodItem table.");
            }

            // An empty ID means the unit tag is not in the FoodUnit table, and the insert is
            // refused.
            String foodUnitId = FoodItem.selectFoodUnitId(db, foodUnitTagName);
            reader.close();
            if (foodUnitId.length() == 0) {
                throw new IllegalArgumentException("The unit tagname for gram does not exist in the FoodUnit table.");
            }
            double newValueKg = DataUtils.convertValue(gramValue, Units.Gram, Units.Kilogram);

            StringBuilder sqlQuery2 = new StringBuilder();
            // The lookup ignores RowState, so a row that was earlier removed is found and reused.
            // This keeps at most one row per item and meal when entries go through this method.
            sqlQuery2.append("SELECT FoodDataID FROM FoodData WHERE FoodItemID=? AND MealDefinitionID=?");
            reader = db.rawQuery(sqlQuery2.toString(), new String[]{foodItemId, mealDefinitionId});
            if (reader.moveToFirst()){
                foodDataId = reader.getString(0);
            }

            reader.close();
            if (foodDataId.length() == 0) {
                // A new ID is created from the stored context only when no row exists for this
                // item and meal.
                foodDataId = AbstractDbHelper.getCombGuid(context);
                ContentValues values = new ContentValues();
                values.put("FoodDataID", foodDataId);
                values.put("MealDefinitionID", mealDefinitionId);
                values.put("FoodItemID", foodItemId);
                values.put("FoodUnitID", foodUnitId);
                values.put("Val", newValueKg);

                // insertOrThrow already throws on failure. The check on the returned row ID turns
                // a result below 1 into an exception as well.
                if (db.insertOrThrow("FoodData", null, values) < 1) {
                    throw new IllegalArgumentException();
                }
            } else {
                // The update sets the amount, the unit and RowState.
                ContentValues values = new ContentValues();
                values.put("Val", newValueKg);
                values.put("FoodUnitID", foodUnitId);
                // Setting RowState to 1 revives an entry that removeFoodFromMeal had marked as
                // removed. The new amount replaces the old one rather than adding to it.
                values.put("RowState", 1);

                db.update("FoodData", values, "FoodDataID=?",
                        new String[]{String.valueOf(foodDataId)});
            }

            // The transaction is marked successful only when every check and write above has
            // passed. Any RuntimeException skips this line and is rethrown wrapped.
            db.setTransactionSuccessful();
        } catch (RuntimeException e) {
            throw new RuntimeException("Unable to insert food data.", e);
        } finally {
            AbstractDbHelper.endTransactionAndCloseQuietly(db);
        }
        return foodDataId;
    }

    /**
     * Returns the carbohydrate, protein, fat and energy nutrients of a food item.
     *
     * @param db         Database.
     * @param foodItemId Food item Id.
     * @return List of the food item nutrients.
     */
    private static List<NutritionDataHolder> getFoodItemNutrients(final SQLiteDatabase db, final String foodItemId) {
        // Returns the energy, carbohydrate, protein and fat values of one food item, one holder
        // per matching nutrient row. An item with none of them gives an empty list.
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT FoodItemNutrition.Val, FoodNutrition.TagName AS NutrientTagName ");
        sqlQuery.append("FROM FoodItemNutrition ");
        sqlQuery.append("INNER JOIN FoodNutrition ON FoodNutrition.FoodNutritionID=FoodItemNutrition.FoodNutritionID ");
        sqlQuery.append("WHERE FoodItemNutrition.FoodItemID=? AND ");
        sqlQuery.append("(FoodNutrition.TagName=? OR ");
        sqlQuery.append("FoodNutrition.TagName=? OR ");
        sqlQuery.append("FoodNutrition.TagName=? OR ");
        sqlQuery.append("FoodNutrition.TagName=?)");

        Cursor reader = null;
        List<NutritionDataHolder> nutritionList = new ArrayList<>();
        try {
            // The item ID comes first, followed by the four tags in the order of the OR
            // placeholders.
            reader = db.rawQuery(sqlQuery.toString(), new String[]{foodItemId,
                    NutritionDataHolder.NUTRITION_TYPE.CHOCDF.toString(), NutritionDataHolder.NUTRITION_TYPE.PROCNT.toString(),
                    NutritionDataHolder.NUTRITION_TYPE.FAT.toString(), NutritionDataHolder.NUTRITION_TYPE.ENERC_KCAL.toString()});
            if (reader.moveToFirst()) {
                do {
                    NutritionDataHolder nutrition = new NutritionDataHolder();
                    nutrition.value = reader.getDouble(0);
                    nutrition.type = NutritionDataHolder.NUTRITION_TYPE.valueOf(reader.getString(1));
                    nutritionList.add(nutrition);
                } while (reader.moveToNext());
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select food item nutrients.", e);
        } finally {
            // Passes null for the database, so only the cursor is handed over. Its callers go on
            // querying db after this returns.
            AbstractDbHelper.closeQuietly(null, reader);
        }
        return nutritionList;
    }

}

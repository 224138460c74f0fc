/*
 * Reads and writes user-built dishes stored in SQLite: dish rows in MyDish, their ingredient
 * weights (in kilograms) in FoodMyDishItem, and a dish's weight within a meal in MyDishData.
 * getItemsForMyDish loads a dish's ingredients with their carbohydrate, protein, fat and kcal
 * values. getCustomDishComposition adds those ingredients up, and getMyDishNutritions joins the
 * two steps; the dish loaders call it to fill in nutrients. persistOrUpdateCustomizedDish and
 * insertMyDishData write inside a transaction that commits only if every step succeeds. Every
 * method wraps a failure in a RuntimeException, and rows are soft-deleted through RowState, where
 * 1 is active and 0 is removed.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.Units;
import com.elrora.data.dataholders.FoodCompositionDataHolder;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.NutritionDataHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most methods are static and take an open database from the caller; only the two write methods
 * that create new ids need an instance.
 */
public class MyDishData {

    /**
     * Used only to create new comb GUID ids for inserted MyDish, FoodMyDishItem and MyDishData
     * rows.
     */
    private final Context context;
    private static final Logger LOG = LoggerFactory.getLogger(MyDishData.class);

    public MyDishData(Context contextArg) {
        context = contextArg;
    }

    /**
     * Adds up every ingredient's weight and energy, plus its carbohydrate, protein and fat scaled
     * to the ingredient's weight; an empty collection yields an empty composition.
     */
    public static FoodCompositionDataHolder getCustomDishComposition(Collection<FoodItemDishMealDataHolder> items) {

        FoodCompositionDataHolder composition = new FoodCompositionDataHolder();

        for (FoodItemDishMealDataHolder fi: items) {

            // The summed weight is what getMyDish uses as the dish's serving size and gram amount.
            composition.addGramAmount(fi.gramAmount);

            // Add kcal.
            composition.addTotalEnergy(fi.getTotalEnergy());

            // Add other nutrients.
            List<NutritionDataHolder> nutrients = fi.getNutrients();
            for (NutritionDataHolder n : nutrients) {

                // Nutrient values are scaled by weight/100, e.g. a 250 g ingredient with a CHOCDF
                // value of 12 adds 12 * 2.5 = 30 to the carbohydrate total.
                double portion = fi.gramAmount/100; // TODO Move up?

                // ENERC_KCAL and any other type fall through without effect here; energy was
                // already added through getTotalEnergy above.
                switch (n.type) {
                    case CHOCDF:
                        composition.addCarbEnergy(n.value * portion);
                        break;
                    case PROCNT:
                        composition.addProtEnergy(n.value * portion);
                        break;
                    case FAT:
                        composition.addFatEnergy(n.value * portion);
                        break;
                }
            }
        }
        return composition;
    }


    /**
     * Get all my dishes except the ingredients, which is called FoodItems here.
     * @param db the db instance
     * @return list of my dishes with empty ingredients.
     * @throws RuntimeException in case it cannot complete Query.
     */
    public static List<FoodItemDishMealDataHolder> getAllMyDishes(SQLiteDatabase db) {
        // Each dish comes back with nutrients set but its foodItems list unfilled; getMyDish is
        // the loader that also fills the ingredients.
        List<FoodItemDishMealDataHolder> myDishesList = new ArrayList<>();

        //MyDishID,Name
        StringBuilder sqlQuery = new StringBuilder();
        // Only active dishes (RowState=1) are listed.
        sqlQuery.append("SELECT MyDish.MyDishID, MyDish.Name FROM MyDish WHERE MyDish.RowState=1");

        // Start doing query handling.
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sqlQuery.toString(), null);
            if (cursor.moveToFirst()) {
                do {
                    // The name is passed as both the name and the tag name, because a dish has no
                    // separate tag name column.
                    FoodItemDishMealDataHolder myDish = new FoodItemDishMealDataHolder(
                            cursor.getString(0), cursor.getString(1), cursor.getString(1));
                    myDish.isMyDish = true;
                    // A second query runs for each row while this cursor is still open; it works
                    // because getItemsForMyDish closes only its own cursor and leaves the database
                    // alone.
                    myDish.setNutrients(getMyDishNutritions(db, myDish.id));
                    myDishesList.add(myDish);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select dishes.", e);
        } finally {
            // Runs on success and on failure, so the cursor is released even when the wrapped
            // exception is thrown.
            AbstractDbHelper.closeQuietly(db, cursor);
        }

        return myDishesList;
    }


    /**
     * Selects some information of a MyDish. Ingredients are filled. Nutrition is calculated.
     * @param db open database
     * @param myDishId id of dish
     * @return Dish with its ingredients, or null if no such dish was found.
     */
    public static FoodItemDishMealDataHolder getMyDish(SQLiteDatabase db, String myDishId) {
        // TODO: UT
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT MyDishID,Name ");
        sqlQuery.append("FROM MyDish ");
        sqlQuery.append("WHERE MyDishID=? AND MyDish.RowState=1");

        Cursor reader = null;
        FoodItemDishMealDataHolder foodItem = null;
        try {
            // The id is bound as a parameter, so a dish that is missing or soft-deleted leaves
            // foodItem null.
            reader = db.rawQuery(sqlQuery.toString(), new String[]{myDishId});
            if (reader.moveToFirst()) {
                foodItem = new FoodItemDishMealDataHolder(reader.getString(0), reader.getString(1), reader.getString(1));
                foodItem.isMyDish = true;

                // Ingredients come back in grams, because getItemsForMyDish multiplies the stored
                // kilogram values by 1000.
                Collection<FoodItemDishMealDataHolder> foodItems = getItemsForMyDish(db, myDishId);
                FoodCompositionDataHolder myDishComposition = getCustomDishComposition(foodItems);
                foodItem.serveSize = myDishComposition.getGramAmount(); // for dish, serving size is total gram amount.
                // E.g. ingredients of 200 g and 150 g give a serveSize and gramAmount of 350.
                foodItem.gramAmount = myDishComposition.getGramAmount();

                foodItem.foodItems.addAll(foodItems);
                // The dish's nutrients are the totals of its ingredients, already scaled to each
                // ingredient's weight, rather than values stored for the dish.
                foodItem.setNutrients(myDishComposition.toNutritions());
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select dish.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return foodItem;
    }

    /**
     * Gets the number of all my dishes.
     * @param db open db instance.
     * @return number of my dishes
     */
    public static int getAllMyDishesCount(SQLiteDatabase db) {
        StringBuilder sqlQuery = new StringBuilder();
        // COUNT counts only active dishes.
        sqlQuery.append("SELECT COUNT(MyDishID) AS DishCount FROM MyDish WHERE MyDish.RowState=1");

        Cursor reader = null;
        int count = 0;
        try {
            reader = db.rawQuery(sqlQuery.toString(), null);
            // COUNT returns one row even when the table is empty, so 0 comes from the query and
            // not just from the default.
            if (reader.moveToFirst()) {
                count = reader.getInt(0);
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select dishes count.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return count;
    }

    /**
     * Finds a MyDish by a given name
     *
     * @param db   - Database reference
     * @param name - A user created dish name
     * @return the id of the named dish if found, otherwise an empty string
     */
    public static String  doesDishExists(SQLiteDatabase db, String name) {
        StringBuilder sqlQuery = new StringBuilder();
        // Only active dishes match, so a name that belongs only to a soft-deleted dish counts as
        // free.
        sqlQuery.append("SELECT MyDishID FROM MyDish WHERE Name=? AND RowState=1");

        String myDishId = "";
        Cursor reader = null;
        try {
            reader = db.rawQuery(sqlQuery.toString(), new String[]{name});
            // If several active dishes share the name, the first row the database returns decides
            // the id.
            if (reader.moveToFirst()) {
                myDishId = reader.getString(0);
            }
        } catch (Exception ex) {
            throw new RuntimeException("Unable to determine if dish exists.", ex);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return myDishId;
    }

    /**
     * persistOrUpdateCustomizedDish
     *
     * @param db - pass through database instance (must be open)
     * @param myDish - a fullu customized "Meal dish" (i.e. recipe and edited serve size)
     * @param patientId - the patient's Id (guid)
     * @return the MyDishId (Guid type),
     * ... in case of failure it should be an empty string
     */
    public String persistOrUpdateCustomizedDish(SQLiteDatabase db,
                                              FoodItemDishMealDataHolder myDish,
                                              String patientId) {

        // Starts empty; it stays empty only when the insert below reports a row id below 1.
        String myDishId = "";
        Cursor reader = null;
        try {
            // Everything up to setTransactionSuccessful is one unit; an exception anywhere rolls
            // back the dish row and every ingredient change together.
            db.beginTransaction();

            String sqlQuery;
            sqlQuery = "SELECT MyDishID FROM MyDish WHERE Name=? AND RowState=1";
            ContentValues values = new ContentValues();

            // Dishes are matched by name, so saving a dish with an existing active name adds its
            // ingredients to that dish instead of creating a second one.
            reader = db.rawQuery(sqlQuery, new String[]{myDish.name});
            if (reader.moveToFirst()) {
                myDishId = reader.getString(0);
            }
            // The cursor variable is reused for every later query, so each result is closed before
            // the next rawQuery; the finally block closes only the last one.
            reader.close();

            // No active dish has this name, so a new id is created and the dish is recorded with
            // the patient id.
            if (myDishId.length() == 0) {
                myDishId = AbstractDbHelper.getCombGuid(context);
                values.put("MyDishID", myDishId);
                values.put("PatientID", patientId);
                values.put("Name", myDish.name);
                // Insert updated dataset
                long rowsAffected = db.insertOrThrow("MyDish", null, values);
                if (rowsAffected < 1) {
                    myDishId = ""; //Indicate failure
                }
            } else {
                // Upsert dish.
                values.put("Name", myDish.name);
                // Only Name is written, which is the name just matched, so this leaves the row's
                // data as it was.
                db.update("MyDish", values, "MyDishID=?", new String[]{String.valueOf(myDishId)});
            }

            String itemSql;
            for (FoodItemDishMealDataHolder fi : myDish.foodItems) {
                // Ingredient rows store kilograms, e.g. 250 g becomes 0.25.
                double val = DataUtils.convertValue(fi.gramAmount, Units.Gram, Units.Kilogram);
                // Only items in the NEW state are written; items in any other state are logged and
                // skipped.
                switch (fi.state) {
                    case NEW:
                        // An item that is itself a saved dish is flattened: its own ingredients
                        // are copied into this dish, scaled to the weight chosen for it.
                        if (fi.isMyDish) {

                            double scaleFactor = 1.0;
                            List<Pair<String, Double>> idVals = new ArrayList<>();

                            // Get the total value of the dish itself.
                            itemSql = "SELECT SUM(Val) FROM FoodMyDishItem WHERE MyDishID=? ";
                            reader = db.rawQuery(itemSql, new String[]{fi.id});
                            if (reader.moveToFirst()) {
                                // E.g. a nested dish whose ingredients total 0.5 kg, added at 250
                                // g (0.25 kg), gives a scaleFactor of 0.5. If that dish has no
                                // ingredients, the next query returns no rows, so nothing is
                                // written whatever the factor is.
                                scaleFactor = (val / reader.getDouble(0));
                            }
                            reader.close();

                            // Create a collection of composing items and their value.
                            itemSql = "SELECT FoodItemID,Val FROM FoodMyDishItem WHERE FoodMyDishItem.MyDishID=?";
                            reader = db.rawQuery(itemSql, new String[]{fi.id});
                            if (reader.moveToFirst()) {
                                do {
                                    // With the factor 0.5 from above, stored ingredients of 0.3
                                    // and 0.2 kg become 0.15 and 0.1 kg.
                                    idVals.add(new Pair<>(reader.getString(0), reader.getDouble(1) * scaleFactor));
                                } while (reader.moveToNext());
                            }
                            reader.close();

                            // Scale and update.
                            itemSql = "SELECT FoodMyDishItemID,Val FROM FoodMyDishItem WHERE MyDishID=? AND FoodItemID=?";
                            for (Pair<String, Double> idVal:idVals) {
                                String foodMyDishItemID = "";
                                double currentVal = 0;
                                // Looks in the dish being saved (myDishId), not in the nested dish
                                // the values came from.
                                reader = db.rawQuery(itemSql, new String[]{myDishId, idVal.first});
                                if (reader.moveToFirst()) {
                                    foodMyDishItemID = reader.getString(0);
                                    currentVal = reader.getDouble(1);
                                }
                                reader.close();
                                if (foodMyDishItemID == null || foodMyDishItemID.equals("")) { //If item is not already present, we insert a fresh record to the table
                                    values.clear();
                                    values.put("FoodMyDishItemID", AbstractDbHelper.getCombGuid(context));
                                    values.put("MyDishID", myDishId);
                                    values.put("FoodItemID", idVal.first);
                                    values.put("Val", idVal.second);
                                    db.insertOrThrow("FoodMyDishItem", null, values);
                                } else {                //else we update the record (by incrementing its current value)
                                    values.clear();
                                    // E.g. an existing 0.1 kg row plus 0.15 kg scaled from the
                                    // nested dish becomes 0.25 kg.
                                    values.put("Val", idVal.second + currentVal);
                                    db.update("FoodMyDishItem", values, "FoodMyDishItemID=?", new String[]{foodMyDishItemID});
                                }
                            }

                        } else {
                            // A plain food item is merged the same way, without scaling: its
                            // weight is inserted as a new row or added to an existing row for the
                            // same food.
                            String foodMyDishItemID = "";
                            double currentVal = 0;
                            itemSql = "SELECT FoodMyDishItemID,Val FROM FoodMyDishItem WHERE MyDishID=? AND FoodItemID=?";
                            reader = db.rawQuery(itemSql, new String[]{myDishId, fi.id});
                            if (reader.moveToFirst()) {
                                foodMyDishItemID = reader.getString(0);
                                currentVal = reader.getDouble(1);
                            }
                            reader.close();

                            if (foodMyDishItemID == null || foodMyDishItemID.equals("")) { //If item is not already present, we insert a fresh record to the table
                                values.clear();
                                values.put("FoodMyDishItemID", AbstractDbHelper.getCombGuid(context));
                                values.put("MyDishID", myDishId);
                                values.put("FoodItemID", fi.id);
                                values.put("Val", val);
                                db.insertOrThrow("FoodMyDishItem", null, values);
                            } else {                //else we update the record (by adding current value to the new one)
                                values.clear();
                                // Adding to an existing row means saving over an existing dish
                                // grows the weight of each food it already has; nothing is
                                // replaced or removed.
                                values.put("Val", currentVal + val);
                                db.update("FoodMyDishItem", values, "FoodMyDishItemID=?", new String[]{foodMyDishItemID});
                            }
                        }
                        break;
                    default:
                        // Items in other states are only logged; they do not abort the
                        // transaction.
                        LOG.error("Item with state {} when creating dish '{}'.", fi.state, myDish.name);// TODO: throw?
                }
            }
            // Marks the transaction for commit; the commit itself happens when the finally block
            // ends the transaction.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException("Unable to update dish.", e);
        } finally {
            // Runs after both commit and failure; when setTransactionSuccessful was not reached,
            // ending the transaction rolls back every write above.
            AbstractDbHelper.endTransactionAndCloseQuietly(db, reader);
        }
        return myDishId;
    }


    /**
     * Sets or updates the the weight (gram amount) of a MyDish that belong to a MealDefinition.
     * @param db open db
     * @param myDishId id of dish
     * @param mealDefinitionId id of a meal definition
     * @param gramValue weight (g) that this dish has in this meal definition.
     * @return myDishDataId
     */
    public String insertMyDishData(SQLiteDatabase db, String myDishId, String mealDefinitionId, double gramValue) {
        // Sets one dish's weight within one meal definition, keeping one MyDishData row per pair:
        // an existing row is updated and reactivated, otherwise a new row is inserted.
        String myDishDataId = "";

        // The weight is checked before any transaction starts, so an invalid value throws
        // IllegalArgumentException directly, without being wrapped.
        if (!VarData.varLimitsControl(gramValue)) {
            throw new IllegalArgumentException("The gram value is invalid." );
        }

        Cursor reader = null;
        try {
            db.beginTransaction();
            StringBuilder sqlQuery = new StringBuilder();
            sqlQuery.append("SELECT COUNT(0) FROM MealDefinition WHERE MealDefinitionID=?");
            reader = db.rawQuery(sqlQuery.toString(), new String[]{mealDefinitionId});
            int checkMealDefinition = 0;
            if (reader.moveToFirst()) {
                checkMealDefinition = reader.getInt(0);
            }

            // This exception, like the MyDish check below, is thrown inside the try, so the caller
            // receives it wrapped in a RuntimeException and the transaction rolls back.
            if (checkMealDefinition == 0) {
                throw new IllegalArgumentException("The meal definition id does not exist in the MealDefinition table.");
            }

            StringBuilder sqlQuery1 = new StringBuilder();
            // There is no RowState filter, so a soft-deleted dish still passes this existence
            // check.
            sqlQuery1.append("SELECT COUNT(0) FROM MyDish WHERE MyDishID=?");
            reader.close();
            reader = db.rawQuery(sqlQuery1.toString(), new String[]{myDishId});

            int checkMyDish = 0;

            if (reader.moveToFirst()) {
                checkMyDish = reader.getInt(0);
            }

            if (checkMyDish == 0) {
                throw new IllegalArgumentException("The mydish id does not exist in the MyDish table.");
            }

            // MyDishData stores kilograms, e.g. 300 g is written as 0.3.
            double newValueKg = DataUtils.convertValue(gramValue, Units.Gram, Units.Kilogram);

            StringBuilder sqlQuery2 = new StringBuilder();

            // RowState is not part of the lookup, so a row earlier soft-deleted by
            // removeMyDishFromMeal is found and reused.
            sqlQuery2.append("SELECT MyDishDataID FROM MyDishData WHERE MyDishID=? AND MealDefinitionID=?");

            reader.close();
            reader = db.rawQuery(sqlQuery2.toString(), new String[]{myDishId, mealDefinitionId});

            if (reader.moveToFirst()) {
                myDishDataId = reader.getString(0);
            }

            if (myDishDataId.length() > 0) {//Found an existing myDishData, update it
                ContentValues values = new ContentValues();
                values.put("Val", newValueKg);
                // Setting RowState back to 1 reactivates a pair that was removed from the meal.
                values.put("RowState", 1);
                db.update("MyDishData", values, "MyDishDataID=?", new String[]{myDishDataId});
            } else { //Insert new value
                myDishDataId = AbstractDbHelper.getCombGuid(context);
                ContentValues values = new ContentValues();
                values.put("MyDishDataID", myDishDataId);
                values.put("MealDefinitionID", mealDefinitionId);
                values.put("MyDishID", myDishId);
                values.put("Val", newValueKg);

                // Returns the new row id; the check below turns a value below 1 into an empty
                // result.
                long rowsAffected = db.insertOrThrow("MyDishData", null, values);

                if (rowsAffected < 1) {
                    myDishDataId = ""; //Indicate failure
                }
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
            throw new RuntimeException("Unable to insert dish.", e);
        } finally {
            AbstractDbHelper.endTransactionAndCloseQuietly(db, reader);
        }
        return myDishDataId;
    }



    /**
     * Removes a MyDis from a meal.
     * In practice set rowstate to 0.
     * @param db - Pass through database instance.
     * @param myDishId - Id of the MyDish that should be removed.
     * @param mealDefinitionId - Id of the MealDefinition that the MyDish should be removed from.
     * @return The number of affected rows.
     */
    public static int removeMyDishFromMeal(SQLiteDatabase db, String myDishId, String mealDefinitionId) {
        // The rows are kept and only marked inactive, so insertMyDishData can reactivate the same
        // pair later.
        int rowsAffected;
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("RowState", 0);
            // Matches every row for the pair; the count is 0 when the dish was never in that meal.
            rowsAffected = db.update("MyDishData", values, "MealDefinitionID=? AND MyDishID=?", new String[]{mealDefinitionId, myDishId});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException("Unable to remove dish from meal.", e);
        } finally {
            // No cursor is opened here, so only the transaction is ended.
            AbstractDbHelper.endTransactionAndCloseQuietly(db);
        }

        return rowsAffected;
    }



    /**
     * Returns a list of myDish with populated FoodItemID, gramAmount and Name
     *
     * @param db              - Pass through database instance (must be open)
     * @param measureEventID - The measureEventId (as a Guid type string) that be included in the query.
     * @return list of myDish with populated FoodItemID, gramAmount and Name, or empty list.
     */
    public static Collection<FoodItemDishMealDataHolder> getMyDishesForMeasureEvent(
            SQLiteDatabase db, String measureEventID) {

        StringBuilder sqlQuery;

        sqlQuery = new StringBuilder();
        // The joins to FoodMyDishItem and FoodItem produce one row per ingredient, and none of the
        // selected columns depend on the ingredient; DISTINCT folds these back to one row per dish
        // and meal definition.
        sqlQuery.append("SELECT DISTINCT ");
        sqlQuery.append("MyDish.MyDishID AS ItemID, ");
        // Stored kilograms are turned into grams, e.g. 0.35 becomes 350.
        sqlQuery.append("MyDishData.Val*1000 AS AmountGram, ");
        sqlQuery.append("MyDish.Name AS Name, ");
        // The serving size is the sum of the dish's ingredient weights in grams, worked out from
        // the ingredient table instead of from this meal.
        sqlQuery.append("(SELECT sum(FoodMyDishItem.Val)*1000 FROM FoodMyDishItem ");
        sqlQuery.append("WHERE FoodMyDishItem.MyDishID=MyDish.MyDishID) AS ServeSizeGram, ");
        sqlQuery.append("MyDishData.MealDefinitionID AS MealDefinitionID ");
        sqlQuery.append("FROM MeasureEvent ");
        // Inner joins drop a dish from the result when its meal definition has no matching day
        // definition or when the dish has no ingredient rows.
        sqlQuery.append("INNER JOIN MealDefinition ON MealDefinition.MeasureEventID=MeasureEvent.MeasureEventID ");
        sqlQuery.append("INNER JOIN DayDefinition ON DayDefinition.DayDefinitionID=MealDefinition.DayDefinitionID ");
        sqlQuery.append("INNER JOIN MyDishData ON MyDishData.MealDefinitionID=MealDefinition.MealDefinitionID ");
        sqlQuery.append("INNER JOIN MyDish ON MyDish.MyDishID=MyDishData.MyDishID ");
        sqlQuery.append("INNER JOIN FoodMyDishItem ON FoodMyDishItem.MyDishID=MyDishData.MyDishID ");
        sqlQuery.append("INNER JOIN FoodItem ON FoodItem.FoodItemID=FoodMyDishItem.FoodItemID ");
        // Only meal entries and measure events with RowState=1 are returned.
        sqlQuery.append("WHERE MyDishData.RowState=1 AND MeasureEvent.MeasureEventID=? AND MeasureEvent.RowState=1 ");



        Cursor reader = null;
        List<FoodItemDishMealDataHolder> foodItemList = new ArrayList<>();



        try {
            // The id binds the single placeholder in the outer WHERE.
            reader = db.rawQuery(sqlQuery.toString(), new String[]{measureEventID});
            FoodItemDishMealDataHolder foodItem;
            if (reader.moveToFirst()) {
                do {
                    // Column indexes follow the SELECT: 0 id, 1 grams in the meal, 2 name (also
                    // used as tag name), 3 serving size, 4 meal definition id.
                    foodItem = new FoodItemDishMealDataHolder(reader.getString(0), reader.getString(2), reader.getString(2));
                    foodItem.gramAmount = reader.getDouble(1);
                    foodItem.serveSize = reader.getDouble(3);
                    foodItem.mealDefinitionId = reader.getString(4);
                    foodItem.isMyDish = true;
                    // Loads each dish's nutrients with another query while the outer cursor stays
                    // open.
                    foodItem.setNutrients(getMyDishNutritions(db, foodItem.id));
                    foodItemList.add(foodItem);
                } while (reader.moveToNext());
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select dishes for measure event.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
        return foodItemList;
    }

    /**
     * Returns the dish's ingredients, each with gram amount, serving size and its CHOCDF, PROCNT,
     * FAT and ENERC_KCAL values, one item per food id.
     */
    public static Collection<FoodItemDishMealDataHolder> getItemsForMyDish(SQLiteDatabase db, String myDishId) {
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT ");
        sqlQuery.append("FoodItem.FoodItemID,"); //0
        // FoodMyDishItem stores kilograms; multiplying by 1000 gives grams, e.g. 0.15 becomes 150.
        sqlQuery.append("FoodMyDishItem.Val*1000 AS GramValue,"); //1
        sqlQuery.append("FoodItem.Name AS name,");//2
        sqlQuery.append("FoodItem.TagName,");//3
        sqlQuery.append("FoodItem.ServeSize,");//4
        sqlQuery.append("FoodNutrition.TagName AS nutrientTagname,");//5
        sqlQuery.append("FoodItemNutrition.Val AS nutrientVal ");//6
        sqlQuery.append("FROM FoodMyDishItem ");
        sqlQuery.append("INNER JOIN FoodItem  ON FoodMyDishItem.FoodItemID=FoodItem.FoodItemID ");
        // The inner join on nutrition rows leaves out any ingredient that has none of the four
        // requested nutrients.
        sqlQuery.append("INNER JOIN FoodItemNutrition ON FoodItemNutrition.FoodItemID=FoodItem.FoodItemID ");
        sqlQuery.append("INNER JOIN FoodNutrition ON FoodNutrition.FoodNutritionID=FoodItemNutrition.FoodNutritionID ");
        sqlQuery.append("WHERE FoodMyDishItem.MyDishID=? AND ");
        sqlQuery.append("(FoodNutrition.TagName=? OR FoodNutrition.TagName=? OR FoodNutrition.TagName=? OR FoodNutrition.TagName=?) ");
        // Sorting by localized name sets the order in which items are first seen, and the
        // LinkedHashMap keeps that order in the result.
        sqlQuery.append("ORDER BY name COLLATE LOCALIZED");

        Cursor cursor = null;
        FoodItemDishMealDataHolder foodItem;
        // The query returns up to four rows per ingredient (one per nutrient), so rows are grouped
        // here by food id.
        HashMap<String, FoodItemDishMealDataHolder> foodItemMap = new LinkedHashMap<>();

        try {
            cursor = db.rawQuery(sqlQuery.toString(), new String[]{
                    myDishId,
                    NutritionDataHolder.NUTRITION_TYPE.CHOCDF.toString(),
                    NutritionDataHolder.NUTRITION_TYPE.PROCNT.toString(),
                    NutritionDataHolder.NUTRITION_TYPE.FAT.toString(),
                    NutritionDataHolder.NUTRITION_TYPE.ENERC_KCAL.toString()
            });
            if (cursor.moveToFirst()) {
                do {
                    // Extract ID.
                    String id = cursor.getString(0);

                    // Grab an existing item or create a new one.
                    foodItem = foodItemMap.get(id);
                    // The first row for a food id creates the item and sets its weight and serving
                    // size; every row, including that first one, then adds one nutrient.
                    if (foodItem == null) {
                        foodItem = new FoodItemDishMealDataHolder(id, cursor.getString(2), cursor.getString(3));
                        foodItem.gramAmount = cursor.getDouble(1);
                        foodItem.serveSize = cursor.getDouble(4);
                        foodItemMap.put(id, foodItem);
                    }

                    // Add (only) the nutrition value to the item.
                    foodItem.addNutrition(
                            new NutritionDataHolder(NutritionDataHolder.NUTRITION_TYPE.valueOf(cursor.getString(5)),
                            cursor.getDouble(6)));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            throw new RuntimeException("Unable to select food items in dish.", ex);
        } finally {
            // Only the cursor is closed; the database stays open for the caller.
            AbstractDbHelper.closeQuietly(null, cursor);
        }

        // The result is a new list holding the map's values in first-seen order.
        return  new ArrayList<>(foodItemMap.values());
    }

    /**
     * Gives a dish's nutrient totals in one call, by running the ingredient query and then the
     * composition sum.
     */
    public static List<NutritionDataHolder> getMyDishNutritions(SQLiteDatabase db, String myDishId) {

        // Uses the same ingredient query as getMyDish, so both loaders report the same totals for
        // a dish.
        Collection<FoodItemDishMealDataHolder> foodItems = getItemsForMyDish(db, myDishId);

        return  getCustomDishComposition(foodItems).toNutritions();
    }
}

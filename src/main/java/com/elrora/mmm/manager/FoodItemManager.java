package com.elrora.mmm.manager;

import com.elrora.data.DataUtils;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.EnergyDataHolder;
import com.elrora.data.dataholders.FoodCompositionDataHolder;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.MealEnergyDataHolder;
import com.elrora.data.dataholders.MeasureEventDataHolder;
import com.elrora.data.dataholders.PrimaryKeyDataHolder;
import com.elrora.mmm.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that move food and My dish items between meals and the patient database.
 */
public class FoodItemManager {

  /**
   * These fields are volatile, so a value written on one thread is visible to readers on other
   * threads.
   */
  public static volatile float DesiredMacronutrientDistributionCarbs;
  public static volatile float DesiredMacronutrientDistributionFat;
  public static volatile float DesiredMacronutrientDistributionProtein;

  /**
   * Reads a copy of an existing FoodItem from the database by its TagName.
   *
   * @param patientDB   Patient base.
   * @param selectedFoodItem Food Item to copy.
   * @return New Food Item with the same TagName.
   */
  public static FoodItemDishMealDataHolder copyFoodItem(final PatientDBHelper patientDB, final FoodItemDishMealDataHolder selectedFoodItem) {
    // Returns a new holder read from the database. Only the tagName of the passed item is used.
    return patientDB.getFoodItemByTagName(selectedFoodItem.tagName);
  }

  /**
   * Removes the FoodItem (My dish or Item) from a Meal.
   *
   * @param patientDB
   *            Patient base.
   * @param foodItem
   *            Food Item that will be removed from the Meal.
   */
  public static void removeFoodFromMeal(final PatientDBHelper patientDB, final FoodItemDishMealDataHolder foodItem) {
    // My dish and plain food use separate database calls, so the flag picks the matching removal.
    if (foodItem.isMyDish) {
      // My dish item
      patientDB.removeMyDishFromMeal(foodItem.id, foodItem.mealDefinitionId);
    } else {
      // Food item
      patientDB.removeFoodFromMeal(foodItem.id, foodItem.mealDefinitionId);
    }
  }

  /**
   * Add an FoodItem inside a Meal.
   *
   * @param patientDB   Patient base.
   * @param selectedFoodItem Food Item that will inserted into a Meal.
   */
  public static void addFoodToMeal(final PatientDBHelper patientDB, final FoodItemDishMealDataHolder selectedFoodItem) {
    String result;
    if (selectedFoodItem.isMyDish) {
      // My dish item
      result = patientDB.insertMyDishData(selectedFoodItem.id, selectedFoodItem.mealDefinitionId, selectedFoodItem.gramAmount);
    } else {
      // Food item
      result = patientDB.insertFoodData(selectedFoodItem.id, selectedFoodItem.mealDefinitionId, selectedFoodItem.gramAmount);
    }
    if (result.length() == 0) {
      // Success
    }
  }

  /**
   * Wraps the single item in a one-element list to reuse the collection-based composition helper.
   */
  public static FoodCompositionDataHolder getFoodComposition(FoodItemDishMealDataHolder item) {
    FoodCompositionDataHolder data = new FoodCompositionDataHolder();
    Collection<FoodItemDishMealDataHolder> items = new ArrayList<FoodItemDishMealDataHolder>();
    items.add(item);
    DataUtils.updateFoodComposition(data, items);

    return data;
  }

  /**
   * Returns a list of both Food and MyDish food items for the given MeasureEvent.
   *
   * @param patientDB   - patient database
   * @param measureTagName - id of the MeasureEvent
   * @return list with Food and MyDish food items
   */
  public static List<FoodItemDishMealDataHolder> getAllFoodForMeasureEvent(final PatientDBHelper patientDB, final String measureTagName) {

    // Food items come first, then My dishes. Duplicates are not removed.
    List<FoodItemDishMealDataHolder> foodItems = new ArrayList<FoodItemDishMealDataHolder>();
    foodItems.addAll(patientDB.getFoodItemsForMeasureEvent(measureTagName));
    foodItems.addAll(patientDB.getMyDishesForMeasureEvent(measureTagName));
    return foodItems;
  }

  /**
   * Returns a list of Food and MyDish food items (including all meal types) for the given date (Midnight to Midnight).
   *
   * @param patientDB  - patient database
   * @param date   - date
   * @return list with Food items
   */
  public static Collection<FoodItemDishMealDataHolder> getAllFoodByDate(PatientDBHelper patientDB, Date date) {

    //Get interval
    Date start = DataUtils.getStartDayTime(date);
    Date end = DataUtils.getEndDayTime(date);

    //Get measure events
    List<MeasureEventDataHolder> measureEvents = patientDB.selectMeasureEvent(start, end);

    //Get food items for all measure events
    List<FoodItemDishMealDataHolder> foodItems = new ArrayList<FoodItemDishMealDataHolder>();
    // Runs two queries per measure event in the day. A day without events gives an empty list.
    for (MeasureEventDataHolder me : measureEvents) {
      String measureTagName = me.id;

      foodItems.addAll(patientDB.getFoodItemsForMeasureEvent(measureTagName));
      foodItems.addAll(patientDB.getMyDishesForMeasureEvent(measureTagName));
    }

    return foodItems;
  }

  /**
   * Returns a list with the TagNames of the argument collection.
   */
  public static <T extends PrimaryKeyDataHolder> ArrayList<String> itemsToTagNames(Collection<T> items) {
    // Pre-sized to the input. The order follows the collection's iteration order, and duplicates
    // are kept.
    ArrayList<String> tagNamesList = new ArrayList<String>(items.size());
    for (T item : items) {
      tagNamesList.add(item.tagName);
    }
    return tagNamesList;
  }

  /**
   * Returns one entry per calendar day, from the day of startTime through the day of endTime
   * inclusive. Days without a positive energy total get null instead of 0.
   */
  public static List<Float> getEnergyValuesForDates(final PatientDBHelper patientDB, final Date startTime, final Date endTime) {

    Date start = DataUtils.getStartDayTime(startTime);
    Date end = DataUtils.getEndDayTime(endTime);
    Calendar startInstance = Calendar.getInstance();
    startInstance.setTime(start);
    // For example, if daysBetween gives 2 from Monday to Wednesday, three entries are produced.
    int numberOfDates = Utils.daysBetween(start, end) + 1; // plus one to include the end date
    List<Float> energyList = new ArrayList<Float>(numberOfDates);
    // Energy entries are fetched once for the whole range, then scanned again for every day.
    Map<String, MealEnergyDataHolder> foodItemsAll = patientDB.getEnergyList(start, end);
    Collection<MealEnergyDataHolder> collectionFood = foodItemsAll.values();

    for (int i = 1; i <= numberOfDates; i++) {
      float newEnergyValue = 0;
      for (EnergyDataHolder collectionDrug : collectionFood) {
        // An entry belongs to the current day when its timestamp's day start is zero days from the
        // cursor.
        if (Utils.daysBetween(startInstance.getTime(), DataUtils.getStartDayTime(collectionDrug.dtTm)) == 0) {
          newEnergyValue += collectionDrug.energy;
        }
      }

      // Totals of zero or below become null, so an empty day is not reported as 0.
      if (newEnergyValue > 0.0f) {
        energyList.add(newEnergyValue);
      } else {
        energyList.add(null);
      }
      // Moves the cursor one calendar day. DAY_OF_YEAR also rolls over into the next year.
      startInstance.add(Calendar.DAY_OF_YEAR, 1);
    }
    return energyList;
  }
}

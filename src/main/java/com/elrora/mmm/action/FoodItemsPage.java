/*
 * Lists the food items of one group for browsing. getGroupItems reads a real group by id from
 * patientDB. When the id is null, it picks one of three named groups from the GROUP_NAME extra,
 * and each item is shown as a FoodItemRepresentation.
 */
package com.elrora.mmm.action;

import android.content.Context;
import android.os.Bundle;

import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.view.FoodItemRepresentation;

import java.util.Collection;

public class FoodItemsPage extends ItemsPage<FoodItemDishMealDataHolder, FoodItemRepresentation> {

    /**
     * These are written by every onCreate before super.onCreate and are public so other classes
     * can read them. They stay 0 until a page of this class is first created.
     */
    public static int CARB_COLOR;
    public static int FAT_COLOR;
    public static int PROT_COLOR;

    protected void onCreate(Bundle savedInstanceState) {
        CARB_COLOR = getResources().getColor(R.color.carb);
        FAT_COLOR = getResources().getColor(R.color.fat);
        PROT_COLOR = getResources().getColor(R.color.prot);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Collection<FoodItemDishMealDataHolder> getGroupItems(String groupId) {
        if (groupId != null) {
            return patientDB.getFoodItemsByGroup(groupId);
        } else {
            String groupName = (String) getIntent().getExtras().get(
                    "GROUP_NAME");
            // Without an id, GROUP_NAME must match one of the three names. Any other value,
            // including an absent one, throws IllegalArgumentException.
            if ("FOOD_MYDISH_GROUP".equals(groupName)) {
                return patientDB.getAllMyDishes();
            } else if ("FOOD_MOST_USED_GROUP"
                    .equals(groupName)) {
                return patientDB.getMostUsedFoodItems();
            } else if ("FOOD_MACRONUTRIENTS_GROUP"
                    .equals(groupName)) {
                return patientDB.getMacronutrientFoodItems();
            } else {
                throw new IllegalArgumentException(
                        "Illegal group ID. groupId = " + groupId);
            }
        }
    }

    @Override
    public FoodItemRepresentation createRepresentation(Context context, FoodItemDishMealDataHolder item) {
        return new FoodItemRepresentation(item);
    }

    @Override
    protected int getTitleRecourseId() {
        return R.string.page_food_component_page;
    }
}

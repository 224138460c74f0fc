package com.elrora.mmm.manager;

import android.content.Intent;
import android.os.Bundle;

import com.elrora.data.dataholders.PrimaryKeyDataHolder;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Class IntentManager - implement common actions with intent.
 */
public class IntentManager {
    
    /**
     * Returns whether the item is being edited according to the intent.
     * 
     * @param intent
     *            - containing the state of edited item.
     * @return true in case the item is being edited, otherwise - false.
     */
    public static boolean isItemEditing(Intent intent) {
        // A missing extra reads as false.
        return intent.getBooleanExtra("IS_EDITING", false);
    }
    
    /**
     * Set item editing.
     * 
     * @param intent
     *            - containing the state of edited item.
     * @param isEdited
     *            - Item is edited.
     */
    public static void setItemEditing(Intent intent, boolean isEdited) {
        // Uses the same key that isItemEditing reads.
        intent.putExtra("IS_EDITING", isEdited);
    }
    
    /**
     * Returns the added tag names.
     * 
     * @param intent
     *            - containing the added tag names of items.
     * @return the added tag names.
     */
    public static ArrayList<String> getTagNames(Intent intent) {
        // Returns null if the extra was never set. CommonManager.isAdded relies on it being
        // present.
        return intent.getStringArrayListExtra("ADDED_ITEMS");
    }
    
    /**
     * Sets the tag names.
     * 
     * @param intent
     *            - to pass the list of tag names of the selected element.
     * @param items
     *            - collection containing the tag names of items.
     */
    public static <T extends PrimaryKeyDataHolder> void setTagNames(Intent intent, Collection<T> items) {
        // Stores the tag names in the collection's iteration order.
        intent.putStringArrayListExtra("ADDED_ITEMS", FoodItemManager.itemsToTagNames(items));
    }
    
    /**
     * Shift Extras from one intent to another.
     * 
     * @param source
     *            - from which the extras are copied into newIntent.
     * @param newIntent
     *            - to which you want to add data from source.
     */
    public static void shiftExtras(Intent source, Intent newIntent) {
        // getExtras is null when the source has no extras.
        Bundle extras = source.getExtras();
        if (extras != null) {
            // Merges the extras into newIntent. Keys already present there are overwritten by the
            // source values.
            newIntent.putExtras(extras);
        }
    }
}

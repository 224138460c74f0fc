package com.elrora.mmm.listener;

/**
 * For click on child elements in food item.
 */
public interface FoodItemTouchListener {
    
    /**
     * For click on child by id.
     */
    void onAmountClick();
}

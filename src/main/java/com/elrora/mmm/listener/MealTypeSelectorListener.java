/*
 * Callbacks for a meal type radio group: clicks report whether the type is checked, and adding or
 * removing a type also passes a definition id.
 */
package com.elrora.mmm.listener;

import com.elrora.mmm.view.MealType;

/**
 * Interface for changing meal type radio group
 */
public interface MealTypeSelectorListener {

    void onMealTypeClick(MealType type, String mealTypeDateTime, boolean isChecked);

    void onAddMealType(MealType mealType, Float definitionId);

    void onRemoveMealType(MealType mealType, Float definitionId);
}

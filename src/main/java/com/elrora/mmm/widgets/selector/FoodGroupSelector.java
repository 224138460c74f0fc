/*
 * Binds the generic simple object selector to food group representations, passing both standard
 * view constructors straight to the base class.
 */
package com.elrora.mmm.widgets.selector;

import android.content.Context;
import android.util.AttributeSet;

import com.elrora.mmm.view.FoodGroupRepresentation;

public class FoodGroupSelector extends SimpleObjectSelector<FoodGroupRepresentation> {

    public FoodGroupSelector(Context context) {
	super(context);
    }

    public FoodGroupSelector(Context context, AttributeSet attrs) {
	super(context, attrs);
    }
}

/*
 * Binds the generic simple object selector to measurement group representations, passing both
 * standard view constructors straight to the base class.
 */
package com.elrora.mmm.widgets.selector;

import android.content.Context;
import android.util.AttributeSet;

import com.elrora.mmm.view.MeasureGroupRepresentation;

public class MeasurementGroupSelector extends SimpleObjectSelector<MeasureGroupRepresentation> {

    public MeasurementGroupSelector(Context context) {
	super(context);
    }

    public MeasurementGroupSelector(Context context, AttributeSet attrs) {
	super(context, attrs);
    }
}

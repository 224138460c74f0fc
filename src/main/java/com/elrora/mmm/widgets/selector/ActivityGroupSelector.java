/*
 * SimpleObjectSelector fixed to ActivityGroupRepresentation elements; it adds only the two view
 * constructors and inherits all other behaviour.
 */
package com.elrora.mmm.widgets.selector;

import android.content.Context;
import android.util.AttributeSet;

import com.elrora.mmm.view.ActivityGroupRepresentation;

public class ActivityGroupSelector extends SimpleObjectSelector<ActivityGroupRepresentation> {

	public ActivityGroupSelector(Context context) {
		super(context);
	}
	
	public ActivityGroupSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

/*
 * Abstract View base for bar widgets: it keeps the three standard View constructors and requires
 * subclasses to implement update, which takes a starting amount.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class AbstractBar extends View {

	public AbstractBar(Context context) {
		super(context);
	}

	public AbstractBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbstractBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract void update(float startAmount);

}

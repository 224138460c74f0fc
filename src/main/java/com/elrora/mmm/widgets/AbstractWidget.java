package com.elrora.mmm.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base class for widgets that are placed by an x and y position and sized by
 * a constant width and height.
 * 
 * When using that you have to set the content sizes to constants.
 */
public abstract class AbstractWidget extends View {

	/**
	 * Set by whoever places the widget; this class stores the position but never uses it for its
	 * own layout.
	 */
	protected float xPosition, yPosition;

	protected int constantWidth, constantHeight;
	/**
	 * Starts true so a new widget counts as changed; forceWidget sets it back to true.
	 */
	protected boolean updated = true;

	public AbstractWidget(Context context) {
		super(context);
	}

	public AbstractWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public AbstractWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public float getxPosition() {
		return xPosition;
	}

	public void setxPosition(float xPosition) {
		this.xPosition = xPosition;
	}

	public float getyPosition() {
		return yPosition;
	}

	public void setyPosition(float yPosition) {
		this.yPosition = yPosition;
	}

	public int getConstantWidth() {
		return constantWidth;
	}

	public void setConstantWidth(int constantWidth) {
		this.constantWidth = constantWidth;
	}

	public int getConstantHeight() {
		return constantHeight;
	}

	public void setConstantHeight(int constantHeight) {
		this.constantHeight = constantHeight;
	}

	/**
	 * Marks the widget as changed again without touching any size or position.
	 */
	public void forceWidget() {
		updated = true;
	}

}

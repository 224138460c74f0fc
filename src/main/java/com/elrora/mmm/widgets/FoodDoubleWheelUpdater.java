/*
 * A two-wheel picker where the right wheel chooses a string and the left wheel offers integers
 * that depend on it. leftValues is parallel to rightValues: entry i holds the choices shown for
 * right value i. Turning the right wheel reloads the left wheel and selects that list's first
 * number. setValues must come before setCurrentValue or any wheel turn, since both lists start
 * empty.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.elrora.mmm.widgets.wheel.OnWheelChangedListener;
import com.elrora.mmm.widgets.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

public class FoodDoubleWheelUpdater extends DoubleWheelUpdater<Integer, String> {
	
	private List<String> rightValues = new ArrayList<String>();
	
	private List<List<Integer>> leftValues = new ArrayList<List<Integer>>();

	public FoodDoubleWheelUpdater(Context context) {
		super(context);
		init();
	}
	
	public FoodDoubleWheelUpdater(Context context, AttributeSet attrs,
			String headerText) {
		super(context, attrs, headerText);
		init();
	}
	
	public FoodDoubleWheelUpdater(Context context, Integer leftStartValue,
			String rightStartValue, String headerText) {
		super(context, leftStartValue, rightStartValue, headerText);
		init();
	}
	
	private void init(){
		setRightCyclic(false);
		setLeftCycle(true);
		setNumericalLeftValues(true);
		
		doubleWheel.addRightWheelChangedListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				setLeftValues(newValue);
				setCurLeftVal(leftValues.get(newValue).get(0));
			}
		});
	}

	public void setValues(List<String> rightValues, List<List<Integer>> leftValues) {
		this.rightValues = rightValues;
		this.leftValues = leftValues;
		setRightValues(rightValues);
	}
	
	/**
	 * With rightValues ["g","cup"] and leftValues [[100,200],[1,2]], setCurrentValue(2,"cup")
	 * finds index 1, loads [1,2], selects "cup" and then 2. An unknown right value leaves
	 * everything unchanged.
	 */
	public void setCurrentValue(Integer leftStartValue, String rightStartValue) {
		int valueIndex = indexOfRightValue (rightStartValue);
		if(valueIndex!=-1){
			setLeftValues(valueIndex);
			setCurRightVal(rightStartValue);
			setCurLeftVal(leftStartValue);
		}
	}
	
	private void setLeftValues(int rightValueIndex) {
		List<Integer> list = leftValues.get(rightValueIndex);
		setLeftValues(list);
	}
	
	/**
	 * Returns the first position whose string equals rightValue, so duplicates resolve to the
	 * earliest; returns -1 when none matches.
	 */
	private int indexOfRightValue (String rightValue) {
		int indexOfRightValue = -1;
		for (int i = 0; i < rightValues.size(); i++) {
			if(rightValues.get(i).equals(rightValue)){
				indexOfRightValue = i;
				break;
			}
		}
		return indexOfRightValue;
	}
}

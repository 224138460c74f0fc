/*
 * Pairs two WheelViews from the wheel_double layout, each filled by the caller with an array of
 * values, and reports both selected indices to one OnDoubleWheelChangedListener whenever either
 * wheel changes. Suffix, format, gravity and cyclic settings are only stored by their setters and
 * applied when setLeftValues or setRightValues builds that wheel's adapter, so they must be called
 * first. Each wheel is also told which entry is widest: by measured text width, or for the left
 * wheel in numerical mode by toString length.
 */
package com.elrora.mmm.widgets.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.elrora.mmm.R;
import com.elrora.mmm.widgets.wheel.adapters.ArrayWheelAdapter;

public class DoubleWheel extends LinearLayout{

    private final WheelView leftWheel;
    private final WheelView rightWheel;

    private int curLeftIndex = 0;
    private int curRightIndex = 0;

    /**
     * These settings are held until the matching setLeftValues or setRightValues call; changing
     * them afterwards does not touch a wheel already built.
     */
    private String leftSuffix;
    private String rightSuffix;
    private String leftFormat;
    private String rightFormat;

    private int leftGravity;
    private int rightGravity;

    private boolean leftCyclic = false;
    private boolean rightCyclic = false;

    /**
     * Switches the left wheel's widest-entry choice from measured pixel width to character count;
     * set it before setLeftValues.
     */
    private boolean isNumericalLeftValues = false;

    private OnDoubleWheelChangedListener doubleWheelChangedListener = null;

    public DoubleWheel(Context context) {
        this(context, null);
    }

    public DoubleWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.wheel_double, this, true);

        leftWheel = (WheelView)findViewById(R.id.left_wheel);
        // leftSuffix is always null at this point; setLeftValues applies the stored suffix.
        leftWheel.setSuffix(leftSuffix);
        leftWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                curLeftIndex = newValue;
                // Both indices are passed, so the listener sees the full pair even when only one
                // wheel moved.
                fireDoubleChanged(curLeftIndex, curRightIndex);
            }
        });

        rightWheel = (WheelView)findViewById(R.id.right_wheel);
        rightWheel.setSuffix(rightSuffix);
        rightWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                curRightIndex = newValue;
                fireDoubleChanged(curLeftIndex, curRightIndex);
            }
        });
    }

    public void setNumericalLeftValues(boolean isNumericalValues){
        this.isNumericalLeftValues = isNumericalValues;
    }

    public int getCurLeftIndex() {
        return curLeftIndex;
    }

    public void setCurLeftIndex(int curLeftIndex) {
        this.curLeftIndex = curLeftIndex;
        leftWheel.setCurrentItem(curLeftIndex);
    }

    public int getCurRightIndex() {
        return curRightIndex;
    }

    public void setCurRightIndex(int curRightIndex) {
        this.curRightIndex = curRightIndex;
        rightWheel.setCurrentItem(curRightIndex);
    }

    /**
     * An entry is chosen only when it is longer than every entry to its right, comparing toString
     * lengths. Empty or null input gives -1.
     */
    private int getIndexElementMaxLength(Object[] values){
        int maxWidhtItemIndex = -1;
        if (values != null && values.length > 0) {
            maxWidhtItemIndex = values.length - 1;
            for (int i = values.length - 2; i >= 0; i--) {
                if (values[i].toString().length() > values[maxWidhtItemIndex].toString().length()) maxWidhtItemIndex = i;
            }
        }
        return maxWidhtItemIndex;
    }

    public void setLeftValues(Object[] values){
        // values must be non-null and hold non-null entries, because each entry's toString is
        // measured or counted below.
        ArrayWheelAdapter leftWheelAdapter = new ArrayWheelAdapter(getContext(), values, leftFormat, leftGravity);
        leftWheelAdapter.itemResourceId = R.layout.wheel_text_item;
        leftWheelAdapter.itemTextResourceId = R.id.text;
        leftWheel.setViewAdapter(leftWheelAdapter);
        leftWheel.setCyclic(leftCyclic);
        leftWheel.setSuffix(leftSuffix);

        int maxWidhtItemIndex = -1;
        // Pixel mode: the first entry with the largest measured width wins ties, and an empty
        // array leaves -1.
        if(!isNumericalLeftValues){
            Float maxWidth = null;
            for(int i = 0; i < values.length; i++){
                Object val = values[i];
                if(!isNumericalLeftValues){
                    float widthItemSize = leftWheel.measureText(val.toString());
                    if (maxWidth == null) {
                        maxWidth = widthItemSize;
                        maxWidhtItemIndex = i;
                    } else if (widthItemSize > maxWidth) {
                        maxWidth = widthItemSize;
                        maxWidhtItemIndex = i;
                    }
                }
            }
        }
        // Character mode example: ["5", "10", "15"] gives 2, and ["100", "5", "10"] gives 0.
        if(isNumericalLeftValues){
            maxWidhtItemIndex = getIndexElementMaxLength(values);
        }
        leftWheel.setMaxWidthItemIndex(maxWidhtItemIndex);
    }

    /**
     * The right wheel always uses measured pixel width, whatever the numerical flag says.
     */
    public void setRightValues(Object[] values){
        ArrayWheelAdapter rightWheelAdapter = new ArrayWheelAdapter(getContext(), values, rightFormat, rightGravity);
        rightWheelAdapter.itemResourceId = R.layout.wheel_text_item;
        rightWheelAdapter.itemTextResourceId = R.id.text;
        rightWheel.setViewAdapter(rightWheelAdapter);
        rightWheel.setCyclic(rightCyclic);
        rightWheel.setSuffix(rightSuffix);


        Float maxWidth = null;
        int maxWidhtItemIndex = -1;
        for(int i = 0; i < values.length; i++){
            Object val = values[i];
            float widthItemSize = rightWheel.measureText(val.toString());
            if (maxWidth == null) {
                maxWidth = widthItemSize;
                maxWidhtItemIndex = i;
            } else if (widthItemSize > maxWidth) {
                maxWidth = widthItemSize;
                maxWidhtItemIndex = i;
            }
        }
        rightWheel.setMaxWidthItemIndex(maxWidhtItemIndex);
    }

    public void setLeftSuffix(String leftSuffix){
        this.leftSuffix = leftSuffix;
    }

    public void setRightSuffix(String rightSuffix){
        this.rightSuffix = rightSuffix;
    }

    public void setLeftFormat(String leftFormat){
        this.leftFormat = leftFormat;
    }

    public void setRightFormat(String rightFormat){
        this.rightFormat = rightFormat;
    }

    public void setLeftCyclic(boolean cyclic){
        leftCyclic = cyclic;
    }

    public void setRightCyclic(boolean cyclic){
        rightCyclic = cyclic;
    }

    /**
     * setLeftValues and setRightValues select no item themselves; this applies the stored pair of
     * indices to both wheels.
     */
    public void setCurrentItems(){
        leftWheel.setCurrentItem(curLeftIndex);
        rightWheel.setCurrentItem(curRightIndex);
    }

    /**
     * Adds a listener on the right wheel alongside the internal one that updates curRightIndex; it
     * gets the raw wheel callback.
     */
    public void addRightWheelChangedListener(OnWheelChangedListener listener){
        rightWheel.addChangingListener(listener);
    }

    private void fireDoubleChanged(int curLeftIndex, int curRightIndex){
        if(doubleWheelChangedListener != null){
            doubleWheelChangedListener.onDoubleWheelChanged(curLeftIndex, curRightIndex);
        }
    }

    public interface OnDoubleWheelChangedListener{
        void onDoubleWheelChanged(int curLeftIndex, int curRightIndex);
    }

    public void setOnDoubleWheelChangedListener(OnDoubleWheelChangedListener listener){
        this.doubleWheelChangedListener = listener;
    }

    /**
     * Both gravities default to 0 and are read only when the value arrays are set.
     */
    public void setGravity(int leftGravity, int rightGravity){
        this.leftGravity = leftGravity;
        this.rightGravity = rightGravity;
    }
}

/*
 * Combines a two-column wheel picker and a header bar with cancel and done buttons in one layout,
 * and keeps typed lists of the left and right values next to the wheel's untyped arrays. Each
 * constructor inflates the layout and then wires the parts, so the wheel and header exist before
 * any setter runs. Every wheel change is copied into the header's stored indices, which the header
 * hands to its listeners when done is pressed. The value lists must be set before selecting by
 * value, and setInitialSelected decides whether the left selection is remembered across calls.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.elrora.mmm.R;
import com.elrora.mmm.listener.DoubleWheelTopBorderListener;
import com.elrora.mmm.listener.SimpleTopBorderListener;
import com.elrora.mmm.widgets.wheel.DoubleWheel;

import java.util.List;

public class DoubleWheelUpdater<T1, T2> extends RelativeLayout {

    protected DoubleWheel doubleWheel;
    private List<T1> leftList;
    private List<T2> rightList;
    private DoubleWheelUpdaterTopBorder topBorder;
    private SimpleTopBorderListener listener;

    private T1 initialSelectedValue;
    private boolean saveValue = false;
    /**
     * Stays true until setCurLeftVal first runs with saveValue on, so the caller's initial value
     * wins once and the wheel's own position wins after that.
     */
    private boolean isFirstOpen = true;

    public DoubleWheelUpdater(Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating must come before loadView, because loadView finds the header and wheel by id
        // among the inflated children.
        inflater.inflate(R.layout.doublewheelupdater, this);

        loadView("");
    }

    public DoubleWheelUpdater(Context context, AttributeSet attributeSet, String title) {
        super(context, attributeSet);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.doublewheelupdater, this);

        loadView(title);
    }

    public DoubleWheelUpdater(Context context, T1 leftValues, T2 rightValues, String title) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.doublewheelupdater, this);

        loadView(title);
    }

    public void setLeftValues(List<T1> list) {
        leftList = list;
        doubleWheel.setLeftValues(list.toArray());
    }

    public void setRightValues(List<T2> list) {
        rightList = list;
        doubleWheel.setRightValues(list.toArray());
    }

    public void setCurLeftIndex(int index) {
        doubleWheel.setCurLeftIndex(index);

    }

    public void setCurRightIndex(int index) {
        doubleWheel.setCurRightIndex(index);
    }

    public void setLeftCycle(boolean isCyclic) {
        doubleWheel.setLeftCyclic(isCyclic);
    }

    public void setRightCyclic(boolean isCyclic) {
        doubleWheel.setRightCyclic(isCyclic);
    }

    public void setLeftFormat(String format) {
        doubleWheel.setLeftFormat(format);
    }

    public void setRightFormat(String format) {
        doubleWheel.setRightFormat(format);
    }

    public void setLeftSuffix(String suffix) {
        doubleWheel.setLeftSuffix(suffix);
    }

    public void setRightSuffix(String suffix) {
        doubleWheel.setRightSuffix(suffix);
    }

    /**
     * Without saveValue this selects val directly. With saveValue, the first call selects
     * initialSelectedValue, and later calls read back the wheel's current left item and select
     * that, ignoring val, so a reopened picker keeps the last left choice. Throws if setLeftValues
     * was never called.
     */
    public void setCurLeftVal(T1 val) {
        if (leftList == null)
            throw new RuntimeException("Left values is not set");

        int index = 0;
        if (!isFirstOpen) {
            if (saveValue) {
                // The wheel index goes through getIndexElement so get stays inside the list, e.g.
                // index 7 on a five-item list reads item 4.
                initialSelectedValue = leftList.get(getIndexElement(leftList, doubleWheel.getCurLeftIndex()));
            }
        }
        if (saveValue) {
            index = getIndexOfValFromList(leftList, initialSelectedValue);
            isFirstOpen = false;
        } else {
            index = getIndexOfValFromList(leftList, val);
        }

        doubleWheel.setCurLeftIndex(index);
    }

    private int getIndexElement(List<T1> list, int index) {
        return list.size() - 1 < index ? list.size() - 1 : index;
    }

    public void setCurRightVal(T2 val) {
        if (rightList == null)
            throw new RuntimeException("Right values is not set");

        int index = getIndexOfValFromList(rightList, val);
        doubleWheel.setCurRightIndex(index);
    }

    private void loadView(String title){
        topBorder = (DoubleWheelUpdaterTopBorder) findViewById(R.id.doubleWheelUpdaterTopBorder);
        topBorder.setTitle(title);
        doubleWheel = (DoubleWheel) findViewById(R.id.doubleWheel);
        // Keeps the header's copy of both indices current, because the done button reports the
        // header's values rather than asking the wheel.
        doubleWheel.setOnDoubleWheelChangedListener(new DoubleWheel.OnDoubleWheelChangedListener() {
            @Override
            public void onDoubleWheelChanged(int indexLeft, int indexRight) {
                topBorder.setLeftIndex(indexLeft);
                topBorder.setRightIndex(indexRight);
            }
        });
    }

    public SimpleTopBorderListener getListener() {
        return listener;
    }

    /**
     * Removes the listener from the previous call before adding the new one, so at most one
     * listener from this updater is attached to the header at a time.
     */
    public void setListener(DoubleWheelTopBorderListener listener) {
        if (this.listener != null)
            topBorder.removeListener((DoubleWheelTopBorderListener) this.listener);
        topBorder.addListener(listener);
        this.listener = listener;
    }

    /**
     * Linear search by equals from the start: returns the first match's position or -1 when none
     * matches, e.g. "b" in [a, b, b] gives 1.
     */
    public int getIndexOfValFromList(List<?> list, Object val) {
        int index = 0;
        for (Object value : list) {
            if (value.equals(val))
                return index;
            index++;
        }
        return -1;
    }

    public void setGravity(int leftGravity, int rightGravity) {
        doubleWheel.setGravity(leftGravity, rightGravity);
    }

    public void setNumericalLeftValues(boolean isNumericalLeftValues) {
        doubleWheel.setNumericalLeftValues(isNumericalLeftValues);
    }

    public void setInitialSelected(T1 valueInitialSelected, boolean saveValue){
        initialSelectedValue = valueInitialSelected;
        this.saveValue = saveValue;
    }

    public void setIsFirstOpen(boolean isFirstOpen){
        this.isFirstOpen = isFirstOpen;
    }

}

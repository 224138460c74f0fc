/*
 * Shows a titled top border above a three-column wheel picker and reports the picked positions
 * when its done button is pressed. Each value list is kept here and handed to the wheel as an
 * array. A change callback on the wheel copies the three positions into fields, and the done
 * handler passes those fields to the registered listener. Call the title constructors, which run
 * loadView, before any setter that reaches the wheel or the border. Set a column's values before
 * selecting in it by value.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.elrora.mmm.R;
import com.elrora.mmm.listener.DoubleWheelTopBorderListener;
import com.elrora.mmm.listener.SimpleTopBorderListener;
import com.elrora.mmm.listener.TripleWheelTopBorderListener;
import com.elrora.mmm.widgets.wheel.TripleWheel;

import java.util.List;

public class TripleWheelUpdater extends LinearLayout {

    /**
     * Lists kept so setCur*Val can turn a value into its position; each stays null until its
     * set*Values call.
     */
    private List<String> leftList;
    private List<String> rightList;
    private List<String> middleList;
    private DoubleWheelUpdaterTopBorder topBorder;
    private TripleWheel tripleWheel;
    private TripleWheelTopBorderListener listener;

    /**
     * Positions last reported by the wheel's change callback or written through setLeftIndex and
     * the like; these, not the wheel itself, are what the done button reports, and they start at
     * 0.
     */
    private int leftIndex;
    private int middleIndex;
    private int rightIndex;


    /**
     * Keeps the list for value lookups and gives the wheel an array built from it.
     */
    public void setLeftValues(List<String> leftValues) {
        leftList = leftValues;
        tripleWheel.setLeftValues(leftValues.toArray(new String[leftValues.size()]));
    }

    public void setRightValues(List<String> rightValues) {
        rightList = rightValues;
        tripleWheel.setRightValues(rightValues.toArray(new String[rightValues.size()]));
    }

    public void setMiddleValues(List<String> middleValues) {
        middleList = middleValues;
        tripleWheel.setMiddleValues(middleValues.toArray(new String[middleValues.size()]));
    }

    /**
     * Only moves the wheel; leftIndex changes here only if the wheel's change callback fires.
     */
    public void setCurLeftIndex(int index) {
        tripleWheel.setLeftCurrentIndex(index);
    }

    public void setCurRightIndex(int index) {
        tripleWheel.setRightCurrentIndex(index);
    }

    public void setCurMiddleIndex(int index) {
        tripleWheel.setMiddleCurrentIndex(index);
    }

    public void setLeftCycle(boolean cyclic) {
        tripleWheel.setLeftCyclic(cyclic);
    }

    public void setRightCyclic(boolean cyclic) {
        tripleWheel.setRightCyclic(cyclic);
    }

    public void setMiddleCyclic(boolean cyclic) {
        tripleWheel.setMiddleCyclic(cyclic);
    }

    public void setLeftFormat(String format) {
        tripleWheel.setLeftFormat(format);
    }

    public void setRightFormat(String format) {
        tripleWheel.setRightFormat(format);
    }

    public void setLeftSuffix(String suffix) {
        tripleWheel.setLeftSuffix(suffix);
    }

    public void setMiddleSuffix(String suffix) {
        tripleWheel.setMiddleSuffix(suffix);
    }

    public void setRightSuffix(String suffix) {
        tripleWheel.setRightSuffix(suffix);
    }

    /**
     * Finds val with equals in the list given to setLeftValues and moves the left wheel there; a
     * value not in the list yields -1, which is passed on unchanged. Throws if no left list was
     * set.
     */
    public void setCurLeftVal(String val) {
        if (leftList == null)
            throw new IllegalStateException("Left values is not set");
        int index = getIndexOfValFromList(leftList, val);
        tripleWheel.setLeftCurrentIndex(index);
    }

    /**
     * Same lookup against the right list, but this one throws a RuntimeException when that list is
     * missing.
     */
    public void setCurRightVal(String val) {
        if (rightList == null)
            throw new RuntimeException("Right values is not set");
        int index = getIndexOfValFromList(rightList, val);
        tripleWheel.setRightCurrentIndex(index);
    }

    /**
     * Same lookup against the middle list.
     */
    public void setCurMiddleVal(String val) {
        if (middleList == null)
            throw new RuntimeException("Right values is not set");
        int index = getIndexOfValFromList(middleList, val);
        tripleWheel.setMiddleCurrentIndex(index);
    }

    /**
     * Inflates the shared layout into this view, then binds its parts and sets the title.
     */
    public TripleWheelUpdater(Context context, String firstValue, String secondValue, String title) {
        super(context);

        LayoutInflater inf = LayoutInflater.from(context);
        inf.inflate(R.layout.triplewheelupdater, this);
        loadView(title);

    }

    /**
     * Inflates the layout without running loadView, so topBorder and tripleWheel are never looked
     * up here.
     */
    public TripleWheelUpdater(Context context) {
        super(context);
        LayoutInflater inf = LayoutInflater.from(context);
        inf.inflate(R.layout.triplewheelupdater, this);
    }

    public TripleWheelUpdater(Context context, AttributeSet attrs, String title) {
        super(context, attrs);

        LayoutInflater inf = LayoutInflater.from(context);
        inf.inflate(R.layout.triplewheelupdater, this);

        loadView(title);
    }

    /**
     * Must run after inflation because it looks up views inside the inflated layout. The callback
     * overwrites all three stored positions on every wheel change.
     */
    private void loadView(String title) {
        topBorder = (DoubleWheelUpdaterTopBorder)findViewById(R.id.doubleWheelUpdaterTopBorder);

        topBorder.setTitle(title);

        tripleWheel = (TripleWheel)findViewById(R.id.tripleWheel);

        tripleWheel.setTripleWheelChangedListener(new TripleWheel.TripleWheelChangedListener() {
            @Override
            public void onDoubleWheelChanged(int li, int mi, int ri) {
                leftIndex = li;
                middleIndex = mi;
                rightIndex = ri;
            }
        });
    }

    public SimpleTopBorderListener getListener() {
        return listener;
    }

    /**
     * Adapts the border's two-value done event to three positions. The two values the border
     * passes are ignored; the stored left, middle and right positions are sent instead.
     */
    public void setListener(final TripleWheelTopBorderListener tripleListener) {
        listener = tripleListener;
        topBorder.addListener(new DoubleWheelTopBorderListener() {
            @Override
            public void onCancelBtnClick() {
                listener.onCancelBtnClick();
            }

            @Override
            public void onDoneBtnClick(int leftValue, int rightValue) {
                listener.onDoneBtnClick(leftIndex, middleIndex,rightIndex);
            }
        });
    }

    /**
     * Linear scan with equals that returns the first match, so duplicates resolve to the earliest
     * one. For ["a","b","c"] and "b" it returns 1. An empty list or no match returns -1.
     */
    public int getIndexOfValFromList(List<String> values, Object searchVal) {
        int index = 0;
        for(Object val : values) {
            if (val.equals(searchVal)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public void setGravity(int leftGravity, int middleGravity, int rightGravity) {
        tripleWheel.setGravity(leftGravity, middleGravity, rightGravity);
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    /**
     * Writes the stored position without moving the wheel, so the done button can report a
     * position other than the one shown.
     */
    public void setLeftIndex(int leftIndex) {
        this.leftIndex = leftIndex;
    }

    public int getMiddleIndex() {
        return middleIndex;
    }

    public void setMiddleIndex(int middleIndex) {
        this.middleIndex = middleIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    public void setRightIndex(int rightIndex) {
        this.rightIndex = rightIndex;
    }

    public void setLeftWheelTitle(String leftWheelTitle) {
        tripleWheel.setLeftWheelTitle(leftWheelTitle);
    }

    public void setRightWheelTitle(String rightWheelTitle) {
        tripleWheel.setRightWheelTitle(rightWheelTitle);
    }

    public void setMiddleWheelTitle(String middleWheelTitle) {
        tripleWheel.setMiddleWheelTitle(middleWheelTitle);
    }

    public void setLeftGravity(int leftGravity) {
        tripleWheel.setLeftGravity(leftGravity);
    }

    public void setRightGravity(int rightGravity) {
        tripleWheel.setRightGravity(rightGravity);
    }

    public void setMiddleGravity(int middleGravity) {
        tripleWheel.setMiddleGravity(middleGravity);
    }
}

/*
 * Combines three WheelViews from the wheel_dinamic layout: a left wheel of whole numbers, a right
 * wheel of fractional digits and a text wheel of labels supplied by the caller. initWheel fills
 * the left and right lists and builds their adapters, and setTextValues fills the text wheel. Each
 * wheel's change listener stores its new index and calls fireDoubleChanged, which turns the left
 * and right indices into a double through Utils and passes it, with the text index, to one
 * OnDinamicWheelChangedListener. setSuffix and the cyclic setters affect only wheels built after
 * them, so they must be called before initWheel. Once a text adapter exists, onMeasure splits the
 * width among the wheels.
 */
package com.elrora.mmm.widgets.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.widgets.wheel.adapters.ArrayWheelAdapter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DinamicWheel extends LinearLayout {

    private final WheelView leftWheel;
    private final WheelView rightWheel;
    private final WheelView textWheel;

    private ArrayWheelAdapter leftWheelAdapter;
    private ArrayWheelAdapter rightWheelAdapter;
    private ArrayWheelAdapter textWheelAdapter;

    /**
     * Indices last reported by each wheel's listener or stored by the setters; fireDoubleChanged
     * reads all three.
     */
    private int curTextIndex = 0;
    private int curLeftIndex = 0;
    private int curRightIndex = 0;

    private String suffix;
    /**
     * Both default to cyclic and are applied only when initWheel builds the adapters.
     */
    private boolean leftCyclic = true;
    private boolean rightCyclic = true;

    private final static int INTEGER_WHEEL_TYPE = 0;
    private final static int TWO_DECIMAL_WHEEL_TYPE = 2;

    /**
     * Value handed to initWheel. With 0 the right wheel is hidden, with 2 it gets 100 entries, and
     * with any other value it gets 10. When non-zero, it is passed to Utils.convertToDouble and
     * Utils.getFractionalPartOf.
     */
    private int capacity;
    private final List<String> leftValues = new ArrayList<String>();
    private final List<String> rightValues = new ArrayList<String>();
    /**
     * Kept by reference from setTextValues so that setCurrentTextVal can look labels up; it is
     * null until then.
     */
    private List<String> textValues;

    private OnDinamicWheelChangedListener wheelChangedListener = null;

    public DinamicWheel(Context context) {
        this(context, null);
    }

    public DinamicWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.wheel_dinamic, this, true);

        leftWheel = (WheelView) findViewById(R.id.left_wheel);
        // suffix is always null during construction; the value given to setSuffix is applied later
        // in setLeftValues or setRightValues.
        leftWheel.setSuffix(suffix);
        leftWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                curLeftIndex = newValue;
                fireDoubleChanged(curLeftIndex, curRightIndex);
            }
        });

        rightWheel = (WheelView) findViewById(R.id.right_wheel);
        rightWheel.setSuffix(suffix);
        rightWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                curRightIndex = newValue;
                fireDoubleChanged(curLeftIndex, curRightIndex);
            }
        });

        textWheel = (WheelView) findViewById(R.id.text_wheel);
        textWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                curTextIndex = newValue;
                // The text wheel also fires the numeric callback, so the listener gets the new
                // text index together with the unchanged value.
                fireDoubleChanged(curLeftIndex, curRightIndex);
            }
        });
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
     * capacity is stored first because setLeftValues reads it to decide which wheel carries the
     * suffix. Example: initWheel(0, 200, 1, 1) gives 201 left entries and a right wheel of 10
     * entries built from 0 to 9.
     */
    public void initWheel(int leftStart, int leftEnd, int leftStep, int capacity) {
        this.capacity = capacity;
        setLeftValues(leftStart, leftEnd, leftStep);
        setRightValues(capacity);
    }

    /**
     * Walks from the end and moves to i only when entry i is longer than the widest entry so far. On
     * equal lengths the later index is kept. An empty or null list gives -1.
     */
    private int getIndexElementMaxLength(List<String> values) {
        int maxWidhtItemIndex = -1;
        if (values != null && values.size() > 0) {
            maxWidhtItemIndex = values.size() - 1;
            for (int i = values.size() - 2; i >= 0; i--) {
                if (values.get(i).length() > values.get(maxWidhtItemIndex).length()) maxWidhtItemIndex = i;
            }
        }
        return maxWidhtItemIndex;
    }

    private void setLeftValues(int start, int end, int step) {
        leftValues.clear();
        // end is included only when start plus a multiple of step equals it: 0 to 10 by 3 gives 0,
        // 3, 6 and 9.
        for (int i = start; i <= end; i += step) {
            leftValues.add(Utils.formatInteger(i));
        }

        // Index of the longest formatted entry by character count, handed to the wheel through
        // setMaxWidthItemIndex.
        int indexOfMaxLengthElement = getIndexElementMaxLength(leftValues);

        int gravity = Gravity.CENTER;
        // With capacity 0 the right wheel is hidden, so the suffix goes on the left wheel and a
        // non-empty suffix left-aligns it. Otherwise the suffix belongs to the right wheel and the
        // left wheel stays centred.
        if (capacity == 0) {
            leftWheel.setSuffix(suffix);
            if (suffix != null && suffix.length() > 0) {
                gravity = Gravity.LEFT;
            }
        }

        leftWheelAdapter = new ArrayWheelAdapter(getContext(), leftValues.toArray(), null, gravity);
        leftWheelAdapter.itemResourceId = R.layout.wheel_text_item;
        leftWheelAdapter.itemTextResourceId = R.id.text;
        leftWheel.setViewAdapter(leftWheelAdapter);
        leftWheel.setCyclic(leftCyclic);
        leftWheel.setGravity(gravity);
        leftWheel.setMaxWidthItemIndex(indexOfMaxLengthElement);
    }

    private void setRightValues(int capacity) {
        // Integer mode hides the right wheel, but its list and adapter are still built below.
        if (capacity == INTEGER_WHEEL_TYPE) {
            rightWheel.setVisibility(GONE);
        }

        int amount = 10;
        String prefix = "";
        // Entry i is built from i, so the right index itself is the fractional number passed to
        // fireDoubleChanged. In two-decimal mode the first ten entries get a "0" prefix.
        if (capacity == TWO_DECIMAL_WHEEL_TYPE) {
            amount = 100;
            prefix = "0";
        }

        // Values replace the existing list.
        rightValues.clear();
        for (int i = 0; i < amount; i++) {
            String value = "";
            if (i < 10) {
                value = prefix + Utils.formatInteger(i);
            } else {
                value = Utils.formatInteger(i);
            }

            rightValues.add(value);
        }
        int indexOfMaxLengthElement = getIndexElementMaxLength(rightValues);

        int gravity = Gravity.CENTER;
        if (capacity != INTEGER_WHEEL_TYPE) {
            rightWheel.setSuffix(suffix);
            if (suffix != null && suffix.length() > 0) {
                gravity = Gravity.LEFT;
            }
        }

        rightWheelAdapter = new ArrayWheelAdapter(getContext(), rightValues.toArray(), null, gravity);
        rightWheelAdapter.itemResourceId = R.layout.wheel_text_item;
        rightWheelAdapter.itemTextResourceId = R.id.text;
        rightWheel.setViewAdapter(rightWheelAdapter);
        rightWheel.setCyclic(rightCyclic);
        rightWheel.setMaxWidthItemIndex(indexOfMaxLengthElement);
    }

    public void setTextValues(List<String> values) {
        textValues = values;
        // values must be non-null. The adapter gets an array copy made by toArray, while the field
        // keeps the list itself.
        textWheelAdapter = new ArrayWheelAdapter(getContext(), values.toArray(), null, Gravity.LEFT);
        textWheelAdapter.itemResourceId = R.layout.wheel_text_item;
        textWheelAdapter.itemTextResourceId = R.id.text;
        textWheel.setViewAdapter(textWheelAdapter);
        textWheel.setCyclic(false);
        textWheel.setVisibility(View.VISIBLE);

        Float maxWidth = null;
        int maxWidthIndex = -1;
        // Unlike the other two wheels, the text wheel picks its widest entry by measured pixel
        // width. The first of several equal widths wins, and an empty list leaves -1.
        for (int i = 0; i < values.size(); i++) {
            float widthItemSize = textWheel.measureText(values.get(i));
            if (maxWidth == null) {
                maxWidth = widthItemSize;
                maxWidthIndex = i;
            } else if (widthItemSize > maxWidth) {
                maxWidth = widthItemSize;
                maxWidthIndex = i;
            }
        }
        textWheel.setMaxWidthItemIndex(maxWidthIndex);
    }

    /**
     * Takes effect only at the next initWheel.
     */
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setLeftCyclic(boolean cyclic) {
        leftCyclic = cyclic;
    }

    public void setRightCyclic(boolean cyclic) {
        rightCyclic = cyclic;
    }

    /**
     * The left entry is parsed back to a number; if parsing fails, the error is logged and 0.0 is
     * used. With capacity 0 that number is the result; otherwise Utils.convertToDouble combines
     * it, cast to int, with the right index and capacity. The text index comes from the field, not
     * from a parameter.
     */
    private void fireDoubleChanged(int index_left, int index_right) {
        double curValue = 0.0;
        try {
            curValue = Utils.parseInteger(leftValues.get(index_left));
        } catch (ParseException e) {
            Logger logger = LoggerFactory.getLogger(DinamicWheel.class);
            logger.error("Unable to parse value: '" + leftValues.get(index_left) + "'.", e);
        }

        if (capacity != 0) {
            curValue = Utils.convertToDouble((int) curValue, index_right, capacity);
        }

        if (wheelChangedListener != null) {
            wheelChangedListener.onWheelChanged(curTextIndex, curValue);
        }
    }

    /**
     * Receives the text wheel index and the combined numeric value after any of the three wheels
     * changes.
     */
    public interface OnDinamicWheelChangedListener {
        void onWheelChanged(int indexText, double value);
    }

    public void setOnDinamicWheelChangedListener(OnDinamicWheelChangedListener wheelChangedListener) {
        this.wheelChangedListener = wheelChangedListener;
    }

    /**
     * Utils splits val into an integral part, which is looked up as a formatted string among the
     * left entries, and a fractional index for the right wheel, computed with capacity.
     */
    public void setCurrentVal(double val) {
        String leftVal = Utils.formatInteger(Utils.getIntegralPartOf(val));
        // This is -1 when the integral part is not among the left values; the stored index then
        // keeps its last value.
        int leftIndex = getIndexOfValFromList(leftValues, leftVal);
        if (leftIndex >= 0) curLeftIndex = leftIndex;
        curRightIndex = Utils.getFractionalPartOf(val, capacity);
        leftWheel.setCurrentItem(leftIndex);
        rightWheel.setCurrentItem(curRightIndex);
    }

    /**
     * Linear search by equals that returns the first matching position or -1; values must be
     * non-null.
     */
    public int getIndexOfValFromList(List<String> values, String valToFind) {
        int index = 0;
        for (String val : values) {
            if (val.equals(valToFind)) {
                return index;
            }
            index++;
        }

        return -1;
    }

    public void setCurrentTextVal(String val) {
        // setTextValues must have run first; an unknown label stores -1 as the text index and
        // passes it to the wheel.
        curTextIndex = getIndexOfValFromList(textValues, val);
        textWheel.setCurrentItem(curTextIndex);
    }

@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until setTextValues creates the text adapter, measuring is left to LinearLayout.
        if (textWheelAdapter == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int dinamicLayoutWidth = MeasureSpec.getSize(widthMeasureSpec);

            // Each wheel's limit is reset to 0 before it is measured with UNSPECIFIED specs; the
            // left and right results are then used as their widths.
            textWheel.setMaxWidthAllowed(0);
            textWheel.measure(MeasureSpec.makeMeasureSpec(dinamicLayoutWidth, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            leftWheel.setMaxWidthAllowed(0);
            leftWheel.measure(MeasureSpec.makeMeasureSpec(dinamicLayoutWidth, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            rightWheel.setMaxWidthAllowed(0);
            rightWheel.measure(MeasureSpec.makeMeasureSpec(dinamicLayoutWidth, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            int leftWidth = leftWheel.getMeasuredWidth();
            int rightWidth = rightWheel.getMeasuredWidth();
            // The text wheel gets the remaining width: a 720 px layout with a 200 px left wheel
            // and a 120 px right wheel leaves 400 px.
            int items_max_allowed_widht = (dinamicLayoutWidth - rightWidth - leftWidth);
            textWheel.setMaxWidthAllowed(items_max_allowed_widht);

            // Both numeric adapters are dereferenced here, so initWheel must have run before
            // setTextValues for this branch.
            leftWheelAdapter.allowedTextWidth = leftWidth;
            rightWheelAdapter.allowedTextWidth = rightWidth;
            textWheelAdapter.allowedTextWidth = items_max_allowed_widht;

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

/*
 * A header-and-wheel picker: it inflates a layout holding a top border with cancel/done buttons
 * and a single wheel, then forwards settings to each. XML attributes (button titles, title,
 * back-button visibility) are read into fields first, and loadView applies them once the inflated
 * children can be found. Each wheel change pushes the selected index to the border as its left
 * index, so listeners added through setListener reach the current choice via the border. setValues
 * must run before setCurVal, which maps a value to its list position.
 */
package com.elrora.mmm.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.elrora.mmm.R;
import com.elrora.mmm.listener.DoubleWheelTopBorderListener;
import com.elrora.mmm.listener.OnWheelStopListener;
import com.elrora.mmm.listener.SimpleTopBorderListener;
import com.elrora.mmm.widgets.wheel.SingleWheel;

import java.util.List;

public class SingleWheelUpdater<T1> extends RelativeLayout {

    private SingleWheel singleWheel;

    private DoubleWheelUpdaterTopBorder topBorder;

    /**
     * Kept so setCurVal can find a value's position; the wheel only receives the array built by
     * toArray.
     */
    private List<T1> list;

    private SimpleTopBorderListener listener;

    private String cancelButtonTitle;

    private String doneButtonTitle;

    private String title;

    /**
     * Defaults to true; an XML attribute or setBackVisible can change it.
     */
    private boolean backVisible = true;


    public SingleWheelUpdater(Context context,
                              AttributeSet attrs) {
        super(context, attrs);
        // Must run before loadView, which reads the fields this fills.
        initAttributes(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.singlewheelupdater, this);
        // Passes the title field read from XML.
        loadView(title);
    }

    public SingleWheelUpdater(Context context,
                              AttributeSet attrs,
                              String title) {
        super(context, attrs);
        initAttributes(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.singlewheelupdater, this);
        // Passes the explicit argument, so loadView uses it and not any XML title attribute.
        loadView(title);
    }

    public SingleWheelUpdater(Context context,
                              String title) {
        // No AttributeSet here, so the fields keep their defaults: null titles leave the border's
        // own texts and the back button stays visible.
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.singlewheelupdater, this);
        loadView(title);
    }

    public void setValues(List<T1> values) {
        this.list = values;
        // The wheel gets an array snapshot, so later changes to the list reach it only through
        // another setValues call.
        singleWheel.setValues(values.toArray());
    }

    public void setCurIndex(int curIndex) {
        singleWheel.setCurIndex(curIndex);
    }

    public void setCyclic(boolean cyclic) {
        singleWheel.setCyclic(cyclic);
    }

    public void setFormat(String format) {
        singleWheel.setFormat(format);
    }

    public void setSuffix(String suffix) {
        singleWheel.setSuffix(suffix);
    }

    public void setCurVal(T1 curVal) {
        if (list == null)
            throw new RuntimeException("Left values is not set");

        // The index is -1 when the value is absent and is passed to the wheel as is.
        int index = getIndexOfValFromList(list, curVal);
        singleWheel.setCurIndex(index);
    }


    public List<T1> getValues() {
        return list;
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.singlWheelUpdater);

        int attrCount = typedArray.getIndexCount();
        for (int i = 0; i < attrCount; i++) {
            int attr = typedArray.getIndex(i);
            // The cases follow positions in the singlWheelUpdater styleable array; only attributes
            // present in XML are visited.
            switch (attr) {
                case 0:
                    cancelButtonTitle = typedArray.getString(attr);
                    break;
                case 1:
                    doneButtonTitle = typedArray.getString(attr);
                    break;
                case 2:
                    title = typedArray.getString(attr);
                    break;
                case 3:
                    // The top border is not inflated yet; loadView applies this value.
                    backVisible = typedArray.getBoolean(attr, true);
                    break;
                default:
                    break;
            }
        }
        typedArray.recycle();
    }

    private void loadView(String title) {
        topBorder = (DoubleWheelUpdaterTopBorder) findViewById(
                R.id.doubleWheelUpdaterTopBorder);
        // Null checks keep the texts already in the inflated border layout.
        if (cancelButtonTitle != null)
            topBorder.setCancelButtonText(cancelButtonTitle);
        if (doneButtonTitle != null)
            topBorder.setDoneButtonText(doneButtonTitle);
        if (title != null)
            topBorder.setTitle(title);
        topBorder.setBackVisibleBtn(backVisible);
        singleWheel = (SingleWheel) findViewById(R.id.singleWheel);
        singleWheel.setOnWheelChangedListener(new SingleWheel.OnSingleWheelChangedListener() {
            @Override
            public void onSingleWheelChanged(int index) {
                topBorder.setLeftIndex(index);
                // There is no second wheel, so the right index is reported as 0 on every change.
                topBorder.setRightIndex(0);
            }
        });
    }


    public SimpleTopBorderListener getListener() {
        return listener;
    }

    /**
     * The border keeps every listener added, while getListener returns only the last one;
     * topBorder is set by each constructor, so this is callable right after construction.
     */
    public void setListener(DoubleWheelTopBorderListener listener) {
        this.listener = listener;
        topBorder.addListener(listener);
    }

    /**
     * Compares with equals and returns the first match, so for [5, 10, 10] and 10 the result is 1;
     * a null element throws NullPointerException.
     */
    public int getIndexOfValFromList(List<?> list, Object val) {
        int i = 0;
        for (Object o : list) {
            if (o.equals(val))
                return i;
            i++;
        }
        return -1;
    }

    @Override
    public void setGravity(int gravity) {
        // Gravity goes to the wheel, not to this layout.
        singleWheel.setGravity(gravity);
    }


    public void setWheelStopListener(OnWheelStopListener wheelStopListener) {
        singleWheel.setWheelStopListener(wheelStopListener);
    }

    public boolean isBackVisible() {
        return backVisible;
    }

    /**
     * Updates the field and the border together so isBackVisible matches what is shown.
     */
    public void setBackVisible(boolean backVisible) {
        this.backVisible = backVisible;
        topBorder.setBackVisibleBtn(backVisible);
    }


    public String getCancelButtonTitle() {
        return cancelButtonTitle;
    }

    public void setCancelButtonTitle(String cancelButtonTitle) {
        this.cancelButtonTitle = cancelButtonTitle;
        topBorder.setCancelButtonText(cancelButtonTitle);
    }

    public String getDoneButtonTitle() {
        return doneButtonTitle;
    }

    public void setDoneButtonTitle(String doneButtonTitle) {
        this.doneButtonTitle = doneButtonTitle;
        topBorder.setDoneButtonText(doneButtonTitle);
    }

    public void setMaxWidthItemIndex(int maxWidthItemIndex) {
        singleWheel.setMaxWidthItemIndex(maxWidthItemIndex);
    }
}

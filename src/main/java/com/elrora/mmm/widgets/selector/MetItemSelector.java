/*
 * Lists activity entries as rows showing start time, duration, intensity and energy expenditure.
 * Tapping the time, the duration or the intensity records the row as the current view and item,
 * then calls the time touch listener, which must be set first because it is not null-checked.
 * Tapping the name notifies the selector listener and then starts an item change. The add and
 * remove callbacks keep the view-to-item map and the row count in step, while expand, collapse and
 * change do nothing.
 */
package com.elrora.mmm.widgets.selector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.listener.ActivityTouchListener;

import java.util.Date;

public class MetItemSelector extends DetailedListSelector<MetsItemDataDataHolder> {

    private ActivityTouchListener timeTouchListener;

    public MetItemSelector(Context context) {
        super(context);
        init();
    }

    public void setTimeTouchListener(ActivityTouchListener timeTouchListener) {
        this.timeTouchListener = timeTouchListener;
    }

    public MetItemSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Suffix built once in init from the R.string.min resource, with a leading space.
     */
    private String MIN_TEXT;

    private void init() {
        itemLayoutId = R.layout.met_selector_item;
        // Runs after the base constructor, so the resources are available.
        MIN_TEXT = " " + getResources().getString(R.string.min);
    }

    @Override
    public void onSubstituteItem(MetsItemDataDataHolder oldItem, MetsItemDataDataHolder newItem, View view) {
        // Only rebinds the row views to the new item.
        setupViewsAfterAdding(newItem, view);
    }

    @Override
    public void collapseRow(View view) {
    }

    @Override
    public void expandRow(View view) {
    }

    @Override
    public void onRowAdded(MetsItemDataDataHolder element, View view) {
        // Stored in the map before binding, mirroring the other detailed selectors.
        items.put(view, element);
        setupViewsAfterAdding(element, view);
        countRows();
    }

    @Override
    public void onRowRemoved(View view) {
        items.remove(view);
        countRows();
        // Clears the current selection so it cannot point at the removed row.
        currentView = null;
        currentItem = null;
    }

    @Override
    public void onRowChanged(MetsItemDataDataHolder element, View view) {
    }

    protected void setupAdditionalViews(MetsItemDataDataHolder element, View view) {
        initTimeAtView(element, view);
        initDurationView(element, view);
        initIntensity(element, view);
        initEnergyBarView(element, view);
    }

    /**
     * The listener is told about the click first. The current row and item are set before
     * changeItem, which runs last.
     */
    protected OnClickListener getNameOnClickListener(final MetsItemDataDataHolder element, final View view) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                itemSelectorListener.onItemClick();
                currentView = view;
                currentItem = element;
                changeItem();
            }
        };
    }

    private void initTimeAtView(final MetsItemDataDataHolder element, final View view) {
        final RelativeLayout timeAtText = (RelativeLayout) view.findViewById(R.id.msi_title_time);
        timeAtText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                currentView = view;
                currentItem = element;
                timeTouchListener.onTimeTouch();
            }
        });
        // Uses the row view passed to this method to find the time label.
        setMetTime(view, element.getDate());
    }

    /**
     * Writes the given time into the row's time label with the HH:mm pattern.
     */
    public void setMetTime(View view, Date time) {
        final TextView timeAtValue = (TextView) view.findViewById(R.id.msi_time_val);
        timeAtValue.setText(Utils.formatDate("HH:mm", time));
    }

    private void initDurationView(final MetsItemDataDataHolder element, final View view) {
        LinearLayout duration = (LinearLayout) view.findViewById(R.id.msi_own_duration);
        duration.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                currentView = view;
                currentItem = element;
                timeTouchListener.onElementTouch();
            }
        });
        final TextView durationVal = (TextView) view.findViewById(R.id.msi_duration_time_val);
        // Shows the duration followed by the minute suffix.
        durationVal.setText(element.duration + MIN_TEXT);
    }

    private void initIntensity(final MetsItemDataDataHolder element, final View view) {
        final TextView intensityVal = (TextView) view.findViewById(R.id.msi_intencity_val);
        intensityVal.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                currentView = view;
                currentItem = element;
                timeTouchListener.onElementTouch();
            }
        });
        // The label shows the intensity name and also acts as the tap target for editing the
        // entry.
        intensityVal.setText(element.getEnergyIntensityName());
    }

    private void initEnergyBarView(MetsItemDataDataHolder element, View view) {
        final TextView energyVal = (TextView) view.findViewById(R.id.msi_kcal_val);
        // Formats with the selector unit's decimals; unlike the other value views, no unit name is
        // appended.
        energyVal.setText(Utils.formatValue(element.energyExpenditure, unit.getDecimals()) + "");
    }
}

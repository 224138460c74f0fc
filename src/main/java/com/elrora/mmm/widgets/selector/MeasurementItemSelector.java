/*
 * Lists measurement items as rows showing time, value and, depending on the module, a goal
 * indicator or a module symbol. The module reported by the selector listener changes the row
 * layout, the click behaviour and the removal confirmation texts: weight and insulin rows drop the
 * goal section, and weight rows ignore name clicks. Clicks on a row record it as the current view
 * and item, then forward to the time touch listener, which has no null check and so must be set
 * before rows can be clicked. The add and remove callbacks keep the view-to-item map and the row
 * count in step, while change, expand and collapse do nothing here.
 */
package com.elrora.mmm.widgets.selector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.MeasurementItem;
import com.elrora.mmm.business.Module;
import com.elrora.mmm.listener.ActivityTouchListener;
import com.elrora.mmm.widgets.ArrowButton;
import com.elrora.mmm.widgets.RoundBarWidget;

import java.util.Date;

public class MeasurementItemSelector extends DetailedListSelector<MeasurementItem> {

    private static final String EMPTY_TEXT = " ";

    public MeasurementItemSelector(Context context) {
        super(context);
        init();
    }

    public MeasurementItemSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private ActivityTouchListener timeTouchListener;

    public void setTimeTouchListener(ActivityTouchListener timeTouchListener) {
        this.timeTouchListener = timeTouchListener;
    }

    private void init() {
        itemLayoutId = R.layout.measurement_selector_item;
    }

    /**
     * Measurement rows have no collapsed state, so both expand and collapse are left empty.
     */
    @Override
    public void collapseRow(View view) {
    }

    @Override
    public void expandRow(View view) {
    }

    @Override
    public void onSubstituteItem(MeasurementItem oldItem, MeasurementItem newItem, View view) {
        // Only rebinds the row views to the new item.
        setupViewsAfterAdding(newItem, view);
    }

    @Override
    public void onRowAdded(MeasurementItem element, View view) {
        // Stored in the map before binding, mirroring the other detailed selectors.
        items.put(view, element);
        setupViewsAfterAdding(element, view);
        countRows();
    }

    @Override
    public void onRowRemoved(View view) {
        items.remove(view);
        countRows();
        currentView = null;
        currentItem = null;
    }

    @Override
    public void onRowChanged(MeasurementItem element, View view) {
    }

    /**
     * Records the row as current. Outside the weight module it then opens the element editor,
     * while in the weight module the name arrow is hidden and clicks do nothing further.
     */
    protected OnClickListener getNameOnClickListener(final MeasurementItem element, final View view) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentView = view;
                currentItem = element;
                if (!Module.WEIGHT.equals(itemSelectorListener.getModule())) {
                    timeTouchListener.onElementTouch();
                }
            }
        };
    }

    protected void setupAdditionalViews(final MeasurementItem element, View view) {
        initTimeAtView(element, view);
        initValView(element, view);
        initGoalView(element, view);
        if (Module.WEIGHT.equals(itemSelectorListener.getModule())) {
            final ArrowButton nameButton = (ArrowButton) view.findViewById(R.id.item_name_arrow);
            nameButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected String getRemoveMessageTitle(MeasurementItem element) {
        // Outside the weight module the title template is filled with the lower-cased item name;
        // the weight module uses the template unchanged.
        return !Module.WEIGHT.equals(itemSelectorListener.getModule()) ? String.format(removeMessageTitle, element.name.toLowerCase()) : removeMessageTitle;
    }

    @Override
    protected String getRemoveMessageText(MeasurementItem element) {
        // Only modules other than weight and insulin fill the text template, using the string
        // resource named by the item type's remove message id.
        return !Module.WEIGHT.equals(itemSelectorListener.getModule()) && !Module.INSULIN.equals(itemSelectorListener.getModule()) ? String.format(removeMessageText, getResources().getString(element.type.getRemoveMesId())) : removeMessageText;
    }

    /**
     * Weight and insulin rows show their module symbol and hide the goal section entirely. Other
     * rows colour the round bar by whether the value is within its normal range, or keep its space
     * with INVISIBLE when no range exists.
     */
    private void initGoalView(MeasurementItem element, View view) {
        if (Module.WEIGHT.equals(itemSelectorListener.getModule())) {
            view.findViewById(R.id.msi_insulin_symbol).setVisibility(View.GONE);
            view.findViewById(R.id.msi_weight_symbol).setVisibility(View.VISIBLE);
            view.findViewById(R.id.msi_goal_section).setVisibility(View.GONE);
        } else if (Module.INSULIN.equals(itemSelectorListener.getModule())) {
            view.findViewById(R.id.msi_weight_symbol).setVisibility(View.GONE);
            view.findViewById(R.id.msi_insulin_symbol).setVisibility(View.VISIBLE);
            view.findViewById(R.id.msi_goal_section).setVisibility(View.GONE);
        } else {
            final RoundBarWidget bgsiGoal = (RoundBarWidget) view.findViewById(R.id.item_thumb);
            if (element.hasNormalRange()) {
                if (element.isWithinNormalRange()) {
                    bgsiGoal.setContourColor(getResources().getColor(R.color.items_goal_status_reached_contourcolor));
                    bgsiGoal.updateFillColor(getResources().getColor(R.color.items_goal_status_reached_fillcolor));
                } else {
                    bgsiGoal.setContourColor(getResources().getColor(R.color.items_goal_status_deviating_contourcolor));
                    bgsiGoal.updateFillColor(getResources().getColor(R.color.items_goal_status_deviating_fillcolor));
                }

                bgsiGoal.setVisibility(View.VISIBLE);
                // Attributes are pushed first, then the whole widget area is invalidated so it
                // redraws with the new colours.
                bgsiGoal.updateAttributes();
                bgsiGoal.invalidate(0, 0, bgsiGoal.getWidth(), bgsiGoal.getHeight());

                final TextView goalVal = (TextView) view.findViewById(R.id.bgsi_goal_val);
                goalVal.setVisibility(View.VISIBLE);
                // The goal text is built from the item's limits, using the selector unit's
                // decimals.
                goalVal.setText(Utils.getLimitText(element.limits, unit.getDecimals()));
                final TextView goalTitle = (TextView) view.findViewById(R.id.bgsi_goal_title);
                goalTitle.setVisibility(View.VISIBLE);
            } else {
                bgsiGoal.setVisibility(View.INVISIBLE);
                final TextView goalVal = (TextView) view.findViewById(R.id.bgsi_goal_val);
                final TextView goalTitle = (TextView) view.findViewById(R.id.bgsi_goal_title);
                goalVal.setVisibility(View.INVISIBLE);
                goalTitle.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void initTimeAtView(final MeasurementItem element, View view) {
        final RelativeLayout timeAtText = (RelativeLayout) view.findViewById(R.id.bgsi_title_time);
        timeAtText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                currentView = view;
                currentItem = element;
                timeTouchListener.onTimeTouch();
            }
        });
        // Uses the row view, not the clicked view, to find the time label.
        setMetTime(view, element.date);
    }

    /**
     * Writes the given time into the row's time label with the HH:mm pattern; it is public so
     * callers can update the row after the time is edited.
     */
    public void setMetTime(View view, Date time) {
        final TextView timeAtValue = (TextView) view.findViewById(R.id.bgsi_time_val);
        timeAtValue.setText(Utils.formatDate("HH:mm", time));
    }

    private void initValView(final MeasurementItem element, final View view) {
        RelativeLayout duration = (RelativeLayout) view.findViewById(R.id.bgsi_blood_glucose);
        duration.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // Uses the row captured in the closure, not the clicked area, as the current view.
                currentView = view;
                currentItem = element;
                timeTouchListener.onElementTouch();
            }
        });
        final TextView val = (TextView) view.findViewById(R.id.bgsi_blood_glucose_val);
        // The value is shown with the selector unit's decimals followed by the unit name.
        val.setText(Utils.formatValue(element.getValue(), unit.getDecimals()) + " " + unit.getName());
    }
}

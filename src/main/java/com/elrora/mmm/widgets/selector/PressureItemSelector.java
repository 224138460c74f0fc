/*
 * Renders one blood-pressure row per PressureItem, filling in a time label and, for each
 * measurement, a value section and a goal indicator. View ids are looked up at run time from names
 * built from each measurement type's tag name, so the row layout must define matching ids for
 * every type that appears. Clicks on the time area or on a value section store currentView and
 * currentItem in the inherited selection state, then call timeTouchListener. Pulse values are
 * formatted with pulseUnit and blood-pressure values with the inherited unit.
 */
package com.elrora.mmm.widgets.selector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrora.data.MeasurementType;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.MeasurementItem;
import com.elrora.mmm.business.PressureItem;
import com.elrora.mmm.listener.ActivityTouchListener;
import com.elrora.mmm.listener.ItemRemoveSelectorListener;
import com.elrora.mmm.widgets.RoundBarWidget;

import java.util.Date;
import java.util.Locale;

public class PressureItemSelector extends DetailedListSelector<PressureItem> {

    /**
     * Both click handlers call this listener without a null check, so it must be set before any
     * row is clicked.
     */
    private ActivityTouchListener timeTouchListener;
    /**
     * While this is null, pulse values are shown with zero decimals and no unit text.
     */
    private UnitDataHolder pulseUnit = null;

    public PressureItemSelector(Context context) {
        super(context);
        init();
    }

    public PressureItemSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setTimeTouchListener(ActivityTouchListener timeTouchListener) {
        this.timeTouchListener = timeTouchListener;
    }

    private void init(){
        // The superclass inflates each row from this layout id, so it is set in init, which both
        // constructors call.
        itemLayoutId = R.layout.bloodpreasure_selector_item;
    }

    @Override
    public void onSubstituteItem( PressureItem oldItem, PressureItem newItem, View view ) {
        // Substitution only rebinds the row's views to the new item; this method does not touch
        // the items map.
        setupViewsAfterAdding(newItem, view);
    }

    @Override
    public void onRowAdded(final PressureItem element, View view) {
        // The view is registered before binding so that lookups by view already find this element.
        items.put(view, element);
        setupViewsAfterAdding(element, view);
    }

    @Override
    public void onRowRemoved( View view) {
        items.remove(view);
        // Removing any row clears the whole selection, even if a different row was selected.
        currentView = null;
        currentItem = null;
    }

    /**
     * Binds the time area first, then one value section and one goal indicator per measurement;
     * all value sections in a row share one click listener.
     */
    protected void setupAdditionalViews(final PressureItem element, final View view) {
        initTimeAtView(element, view);

        OnClickListener listener = getValueClickListener(element, view);

        for (MeasurementItem it : element.getMeasurements()) {
            initValSubView(it, view, listener);
            initGoalView(it, view);
        }
    }

    private void initTimeAtView( final PressureItem element, final View view ) {
        RelativeLayout timeAtText = (RelativeLayout) view.findViewById(R.id.bgsi_title_time);
        timeAtText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // This stores the clicked time area itself as currentView, whereas the value
                // listener stores the whole row view.
                currentView = clickedView;
                currentItem = element;
                timeTouchListener.onTimeTouch();
            }
        });

        setMetTime(view, element.date);
    }

    public void setMetTime( View view, Date time ) {
        TextView timeAtValue = (TextView) view.findViewById(R.id.bgsi_time_val);
        // Shows 24-hour hours and minutes only; the date part of the time is not shown.
        timeAtValue.setText(Utils.formatDate("HH:mm", time));
    }

    protected void setupItemNameView(PressureItem element, View view) {
        //no original title for this type selector
    }

    private void initValSubView(MeasurementItem element, View view, OnClickListener listener ) {
        // The id name is "msi_" plus the lowercased tag plus "_section"; a tag that lowercases to
        // bpdia gives msi_bpdia_section. Locale.US keeps the lowercasing the same on every device
        // locale.
        int valResourseId = getResources().getIdentifier("msi_" + element.type.getTagName().toLowerCase(Locale.US) + "_section", "id", getPackageName());
        RelativeLayout valueSection = (RelativeLayout) view.findViewById(valResourseId);
        valueSection.setOnClickListener(listener);

        int idResourse = getResources().getIdentifier("msi_" + element.type.getTagName().toLowerCase(Locale.US) + "_value", "id", getPackageName());
        TextView val = (TextView) view.findViewById(idResourse);
        // Types other than pulse and the two blood-pressure types get no holder, so they print
        // with zero decimals followed by a space and an empty unit.
        UnitDataHolder holder = null;
        if (element.type == MeasurementType.Pulse) {
            holder = pulseUnit;
        } else if(element.type == MeasurementType.DiastolicBp || element.type == MeasurementType.SystolicBp) {
            holder = unit;
        }
        val.setText(Utils.formatValue(element.getValue(),holder == null ? 0 : holder.getDecimals()) + " " + (holder != null ? getResources().getString(holder.getUnit().getResourceId()) : ""));
    }

    protected String getPackageName(){
        // Takes the package from a known id so that getIdentifier searches the package that owns
        // R's ids.
        return getResources().getResourcePackageName(R.id.msi_bpdia_section);
    }

    protected OnClickListener getValueClickListener( final PressureItem element, final View view) {
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // Stores the whole row view, not the section that was clicked, so callers work on
                // the row.
                currentView = view;
                currentItem = element;
                timeTouchListener.onElementTouch();
            }
        };
        return listener;
    }

    private void initGoalView( MeasurementItem element, View view ) {
        int goalResourseId = getResources().getIdentifier("msi_" + element.type.getTagName().toLowerCase(Locale.US) + "_tumb", "id", getPackageName());
        RoundBarWidget thumb = (RoundBarWidget) view.findViewById(goalResourseId);
        int goalTitleId = getResources().getIdentifier("msi_" + element.type.getTagName().toLowerCase(Locale.US) + "_goal_ttl", "id", getPackageName());
        int goalValId = getResources().getIdentifier("msi_" + element.type.getTagName().toLowerCase(Locale.US) + "_goal_val", "id", getPackageName());

        // Goal visuals appear only when the measurement has a normal range; otherwise the thumb,
        // goal value and goal title are set INVISIBLE, so they keep their space in the layout.
        if (element.hasNormalRange()) {
            if (element.isWithinNormalRange()) {
                thumb.setContourColor(getResources().getColor(R.color.items_goal_status_reached_contourcolor));
                thumb.updateFillColor(getResources().getColor(R.color.items_goal_status_reached_fillcolor));
                thumb.setVisibility(VISIBLE);
                thumb.updateAttributes();
            } else {
                thumb.setContourColor(getResources().getColor(R.color.items_goal_status_deviating_contourcolor));
                thumb.updateFillColor(getResources().getColor(R.color.items_goal_status_deviating_fillcolor));
                thumb.setVisibility(VISIBLE);
                thumb.updateAttributes();
            }
            // Forces a redraw of the whole thumb with its new colors.
            thumb.invalidate(0, 0, thumb.getWidth(), thumb.getHeight());

            TextView goalValue = (TextView) view.findViewById(goalValId);
            // Here any non-pulse type uses the blood-pressure unit, whereas the value text gives
            // such types no unit.
            UnitDataHolder limitUnit = element.type == MeasurementType.Pulse ? pulseUnit : unit;
            goalValue.setText(Utils.getLimitText(element.limits, limitUnit == null ? 0 : limitUnit.getDecimals()));
            goalValue.setVisibility(VISIBLE);
            TextView goalTitle = (TextView) view.findViewById(goalTitleId);
            goalTitle.setVisibility(VISIBLE);
        } else {
            thumb.setVisibility(INVISIBLE);
            TextView goalValue = (TextView) view.findViewById(goalValId);
            TextView goalTitle = (TextView) view.findViewById(goalTitleId);
            goalValue.setVisibility(INVISIBLE);
            goalTitle.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onRowChanged( PressureItem element, View view) {
    }

    @Override
    public void collapseRow(View view){
    }

    @Override
    public void expandRow(View view){
        // Expanding only records the row as currentView; collapsing and row changes do nothing.
        currentView = view;
    }

    public void setItemSelectorListener( ItemRemoveSelectorListener<PressureItem> itemRemoveSelectorListener ) {
        this.itemRemoveSelectorListener = itemRemoveSelectorListener;
    }

    public void setPulseUnit(UnitDataHolder unit) {
        // Only rows bound after this call use the new unit; rows already shown keep their text.
        pulseUnit  = unit;
    }
}

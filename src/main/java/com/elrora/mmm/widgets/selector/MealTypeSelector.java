/*
 * Builds a vertical list of meal rows for one day: a block of breakfast, lunch and dinner rows and
 * a growing block of snack rows below it, each row a toggle, a name and a time. updateRows
 * rebuilds the rows from the day definitions in PatientDBHelper, then switches on the rows that
 * already have measure events on the day given to setDate. When the user flips a toggle, an
 * MMMDialog opens, and the answer either saves a new meal definition, deletes the measure event or
 * flips the toggle back; the result goes to the single MealTypeSelectorListener. Each row's
 * LinearLayout tag holds its energy as a Float, which setEnergy fills and getSumEnergy adds up.
 */
package com.elrora.mmm.widgets.selector;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrora.data.DayDefinitions;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.DayDefinitionDataHolder;
import com.elrora.data.dataholders.MealEnergyDataHolder;
import com.elrora.data.dataholders.MeasureEventDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.listener.ActivityTouchListener;
import com.elrora.mmm.listener.MealTypeSelectorListener;
import com.elrora.mmm.listener.ToggleStateListener;
import com.elrora.mmm.view.MealType;
import com.elrora.mmm.widgets.ToggleButton;
import com.elrora.mmm.widgets.dialog.MMMDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Callers must call setDate before updateRows, setEnergy() or any toggle that saves, because those
 * read mDate or currentCalendar. addListener and setTimeTouchListener must be set before a row is
 * tapped, since the click handlers call them directly.
 */
public class MealTypeSelector extends LinearLayout {
    /**
     * The application context cast to MMMApplication, passed to every PatientDBHelper.getInstance
     * call.
     */
    private MMMApplication context;
    private LayoutInflater inflater;
    /**
     * snackLayout and dayMealLayout come from the same layout resource. Day meals are added to the
     * first container and snacks to the second, so snacks always appear below day meals.
     */
    private LinearLayout snackLayout;
    private LinearLayout dayMealLayout;
    private Date mDate;
    /**
     * Only one listener is kept, so addListener replaces any earlier one.
     */
    private MealTypeSelectorListener listener;
    // Set after a data refresh so that pending toggle animations are discarded instead of opening dialogs
    private boolean refreshed = true;
    /**
     * Holds toggles whose change animation has started but not finished. onStateStartChanging adds
     * to it and onStateChanged removes from it, so notifyDataSetChanged can interrupt exactly
     * those toggles.
     */
    private final List<ToggleButton> animatingButtons = new ArrayList<ToggleButton>();
    // Snacks are keyed by a generated id, day meals by their tag name
    private final Map<String, MealTypePair> snacks = new HashMap<String, MealTypePair>();
    private final Map<String, MealTypePair> dayMeals = new HashMap<String, MealTypePair>();
    /**
     * Copy of the selected date. persistMeal overwrites its time-of-day fields on every save, so
     * it stays on the chosen day but carries the time of the last save.
     */
    private Calendar currentCalendar;
    private ActivityTouchListener timeTouchListener;
    /**
     * currentMeal and currentView are the meal and row whose time field was last tapped. initTime
     * sets them, and callers read them back through getCurrentMeal and getCurrentView, for example
     * to pass the row to setMealDate.
     */
    private MealType currentMeal;
    private View currentView;
    /**
     * Id of the Snack day definition, recorded by initRows. createSnack gives it to every new
     * blank snack row.
     */
    private String snackDayDefinitionId;
    /**
     * The last snack id handed out by addSnack; ids grow strictly.
     */
    private long lastSnackId;

    public void addListener(MealTypeSelectorListener mealTypeSelectorListener) {
        listener = mealTypeSelectorListener;
    }

    public MealTypeSelector(Context context) {
        super(context);
        // Only the two empty containers are built here; rows appear only once updateRows runs.
        loadviews();
    }

    public MealTypeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadviews();
    }

    public void setTimeTouchListener(ActivityTouchListener timeTouchListener) {
        this.timeTouchListener = timeTouchListener;
    }

    private void loadviews(){
        context = (MMMApplication) getContext().getApplicationContext();
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setOrientation(LinearLayout.VERTICAL);
        // Because attachToRoot is false, inflate returns the inflated LinearLayout itself, which
        // is kept in the field and then added explicitly.
        dayMealLayout = (LinearLayout) inflater.inflate(R.drawable.foodinputmodule_mealtypeselector, this, false);
        addView(dayMealLayout);
        snackLayout = (LinearLayout) inflater.inflate(R.drawable.foodinputmodule_mealtypeselector, this, false);
        addView(snackLayout);
    }
    /**
     * Fetches energy totals for mDate's calendar day, from 00:00:00 to 23:59:59, and applies them
     * through the map overload.
     */
    public double setEnergy(){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mDate.getTime());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(mDate.getTime());
        cal2.set(Calendar.HOUR_OF_DAY, 23);
        cal2.set(Calendar.MINUTE, 59);
        cal2.set(Calendar.SECOND, 59);
        HashMap<String, MealEnergyDataHolder> energyList = PatientDBHelper.getInstance(context, MMMApplication.getConfiguration()).getEnergyList(cal.getTime(), cal2.getTime());
        return setEnergy(energyList);
    }

    /**
     * The map is keyed by measure event id. Each row's tag is set to its energy, or to 0 when its
     * id is not in the map, and the energies found are summed as doubles. Example: breakfast with
     * id "7" mapped to 350.5 and a snack with no entry gives tags 350.5f and 0f and returns 350.5.
     * The tags are floats, so getSumEnergy can differ slightly from this return value.
     */
    public double setEnergy(HashMap<String, MealEnergyDataHolder> energyList){
        double totalEnergy = 0.0D;
        for (MealTypePair mtPair : dayMeals.values()) {
            MealType mt = mtPair.getMealType();
            LinearLayout llPair = mtPair.getLinearLayout();
                MealEnergyDataHolder energy = (MealEnergyDataHolder) energyList.get(mt.measureEventID);
                if (energy != null) {
                    totalEnergy += energy.energy;
                    llPair.setTag(new Float((float)energy.energy));
                }else{
                    llPair.setTag(new Float(0.0F));
                }
        }
        for (MealTypePair mtPair : snacks.values()) {
            MealType mt = mtPair.getMealType();
            LinearLayout llPair = mtPair.getLinearLayout();
            MealEnergyDataHolder energy = (MealEnergyDataHolder) energyList.get(mt.measureEventID);
            if (energy != null) {
                totalEnergy += energy.energy;
                llPair.setTag(new Float((float)energy.energy));
            }else{
                llPair.setTag(new Float(0.0F));
            }
        }
        return totalEnergy;
    }

    /**
     * type is a day-meal tag name. An unknown tag throws NullPointerException. The row stays in
     * place; only its energy tag becomes 0.
     */
    public void resetEnergyForDayMeal(String type){
        LinearLayout ll = dayMeals.get(type).getLinearLayout();
        ll.setTag(new Float(0.0F));
    }

    /**
     * id is either a day-meal tag name or a generated snack id, so dayMeals is searched first and
     * snacks second; an id found in neither throws NullPointerException. The energy tag is always
     * overwritten, but the text is reset only when it differs.
     */
    public void updateTimeAndEnergyIfNeeded(String id, String time, double energy){
        MealTypePair mtp = dayMeals.get(id);
        if (mtp == null)
            mtp = snacks.get(id);
        TextView tv = (TextView) mtp.getLinearLayout().findViewById(R.id.mi_time);
        mtp.getLinearLayout().setTag(new Float((float)energy));
        if (!tv.getText().equals(time))
            tv.setText(time);
    }
    /**
     * Creates one row per day definition, picked by the type of its tag name. Breakfast, Lunch and
     * Dinner rows are added in the order the helper returns them. The Snack definition creates the
     * blank snack slot and records snackDayDefinitionId. A tag of any other type adds nothing.
     */
    private void initRows() {
        List<DayDefinitionDataHolder> dayDefinitionList = PatientDBHelper
                .getInstance(context, MMMApplication.getConfiguration()).getAllDayDefinitions();
        for (DayDefinitionDataHolder dd : dayDefinitionList) {

            String name, myName;
            MealType mealType;
            boolean isLast;
            switch(DayDefinitions.getTypeByTagName(dd.tagName)){
            case Breakfast:
                name = getResources().getString(R.string.breakfast);
                myName = getResources().getString(R.string.my_breakfast);
                isLast = false;
                mealType = new MealType(name, myName, isLast);
                mealType.dayDefinitionId = dd.id;
                mealType.tagName = dd.tagName;
                addDayMeal(mealType);
                break;
            case Lunch:
                name = getResources().getString(R.string.lunch);
                myName = getResources().getString(R.string.my_lunch);
                isLast = false;
                mealType = new MealType(name, myName, isLast);
                mealType.dayDefinitionId = dd.id;
                mealType.tagName = dd.tagName;
                addDayMeal(mealType);
                break;
            case Dinner:
                name = getResources().getString(R.string.dinner);
                myName = getResources().getString(R.string.my_dinner);
                // Dinner is flagged last, so addDayMeal hides its divider.
                isLast = true;
                mealType = new MealType(name, myName, isLast);
                mealType.dayDefinitionId = dd.id;
                mealType.tagName = dd.tagName;
                addDayMeal(mealType);
                break;
            case Snack:
                mealType = new MealType(getResources().getString(R.string.snack), getResources()
                        .getString(R.string.my_snack), true);
                mealType.dayDefinitionId = dd.id;
                mealType.tagName = dd.tagName;
                snackDayDefinitionId = dd.id;
                // This is the empty snack slot: toggle off, and flagged last so it sits at the end
                // of the snack block.
                addSnack(mealType, false);
                break;
            }

        }
    }

    /**
     * Loads the measure events of mDate's calendar day, from 00:00:00 to 23:59:59, and marks the
     * matching rows.
     */
    private void fillRows() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mDate.getTime());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(mDate.getTime());
        cal2.set(Calendar.HOUR_OF_DAY, 23);
        cal2.set(Calendar.MINUTE, 59);
        cal2.set(Calendar.SECOND, 59);
        List<MeasureEventDataHolder> events = PatientDBHelper
                .getInstance(context, MMMApplication.getConfiguration()).selectMeasureEvent(cal.getTime(), cal2.getTime());
        fillRows(events);
    }

    /**
     * Must run after initRows, because a day-meal event looks up its row by tag name in dayMeals
     * and a missing row throws NullPointerException. A day-meal event fills the existing MealType,
     * shows its time and arrow, and switches its toggle on. A snack event creates a new, already
     * enabled row that is not flagged last, so addSnack inserts it at index 0, above the blank
     * slot. Several snack events therefore end up in the reverse of their list order.
     */
    private void fillRows(List<MeasureEventDataHolder> events) {
        MealType mealType;
        for (MeasureEventDataHolder meds : events) {
            switch(DayDefinitions.getTypeByTagName(meds.tagName)){
            case Breakfast:
            case Lunch:
            case Dinner:
                mealType = dayMeals.get(meds.tagName).getMealType();
                mealType.mealDefinitionId = meds.mealDefinitionId;
                mealType.timestamp = meds.getDtTm();
                mealType.id = meds.id;
                // Both fields get the event id: removeMeal deletes by id, while setEnergy looks
                // energy up by measureEventID.
                mealType.measureEventID = meds.id;
                enableDateAndButtonOnDayMeal(meds.tagName);
                toggleDayMeal(meds.tagName, true);
                break;
            case Snack:
                mealType = new MealType(getResources().getString(R.string.snack), getResources()
                        .getString(R.string.my_snack), false);
                mealType.mealDefinitionId = meds.mealDefinitionId;
                mealType.timestamp = meds.getDtTm();
                mealType.id = meds.id;
                mealType.measureEventID = meds.id;
                mealType.tagName = meds.tagName;
                String generatedId = addSnack(mealType, true);
                enableDateAndButtonOnSnack(generatedId);
                break;
            }
        }
    }

    /**
     * Only stores the date and a Calendar copy of it. The rows are not rebuilt until updateRows is
     * called.
     */
    public void setDate(Date date) {
        this.mDate = date;
        currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(mDate);
    }

    public Date getDate(){
        return mDate;
    }

    /**
     * Called after the user switches on a snack slot. The slot's meal is saved first so that
     * enableDateAndButtonOnSnack can read the time from the MealType that persistSnack has just
     * updated. A new blank slot, flagged last and bound to the snack day definition, is then
     * appended at the bottom, so an empty snack row stays available. The listener is told with
     * energy 0.
     */
    private MealType createSnack(String id) {
        MealType addedSnack = persistSnack(id);
        enableDateAndButtonOnSnack(id);
        String mealTypeName = (String) getResources().getText(R.string.default_meal_type_name);
        String mealTypeMyName = (String) getResources().getText(R.string.my_default_meal_type_name);
        MealType mt = new MealType(mealTypeName, mealTypeMyName, true);
        mt.dayDefinitionId = snackDayDefinitionId;
        addSnack(mt, false);
        listener.onAddMealType(addedSnack, 0.f);
        return addedSnack;
    }

    /**
     * Saves the existing row's MealType, shows its time and arrow, and reports the addition with
     * energy 0. No new row is created.
     */
    private MealType createDayMeal(String typeToOperateWith) {
        MealType dayMeal = persistDayMeal(typeToOperateWith);
        enableDateAndButtonOnDayMeal(typeToOperateWith);
        listener.onAddMealType(dayMeal,0.0F);
        return dayMeal;
    }

    /**
     * Returns the generated id, which is the key of the row in snacks. A row flagged last goes to
     * the end of snackLayout and takes over the bottom position; any other row is inserted at the
     * top.
     */
    private String addSnack(final MealType meal, boolean enabled) {
        // Taking the larger of the clock and last+1 keeps ids unique even for several snacks in
        // one millisecond. Example: with last 1000 and clock 1000 the id is 1001; with clock 5000
        // it is 5000.
        lastSnackId = Math.max(System.currentTimeMillis(), lastSnackId + 1);
        final String id = Long.toString(lastSnackId);
        final LinearLayout ret = (LinearLayout) inflater.inflate(R.layout.mealselector_item, snackLayout, false);
        final ToggleButton toggle = (ToggleButton) ret.findViewById(R.id.mi_toggle);
        toggle.setIsOn(enabled);
        TextView mealtypeName = (TextView) ret.findViewById(R.id.mi_mealtype_name);
        LinearLayout mealtypeNameLayout = (LinearLayout) ret.findViewById(R.id.mi_mealtype_name_layout);
        mealtypeName.setText(meal.name);
        initTime(id, ret, toggle, meal);
        mealtypeNameLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (toggle.isOn()) {
                    listener.onMealTypeClick(meal, id, false);
                }
            }
        });
        snacks.put(id, new MealTypePair(meal, ret));
        if (meal.isLast) {
            // Must run before addView, since it shows the divider of the row that is last at that
            // moment; the new row then hides its own divider.
            makePreviousDividerLineVisible();
            hideDividerLine(ret);
            snackLayout.addView(ret);
        } else {
            snackLayout.addView(ret, 0);
        }
        toggle.addListener(new ToggleStateListener() {
            @Override
            public void onStateChanged(ToggleButton toggle) {
                // The animation has finished, so notifyDataSetChanged no longer needs to interrupt
                // this toggle.
                animatingButtons.remove(toggle);
                if (refreshed) {
                    toggle.interruptAnimation();
                } else {
                    // When refreshed is false the change came from the user: a toggle now on asks
                    // to add a snack, and one now off asks to remove it.
                    if (toggle.isOn()) {
                        MMMDialog dialog = new MMMDialog(getContext(), getResources().getString(
                                R.string.specify_snack_title), getResources().getString(
                                R.string.specify_meal_type_question));
                        dialog.yesListener = new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Whether or not a refresh ran while the dialog was open,
                                // refreshed ends up false after either answer.
                                if (refreshed) {
                                    refreshed = false;
                                }
                                // Yes saves the snack and then opens it, as if its name had been
                                // tapped.
                                MealType addedSnack = createSnack(id);
                                simulateMealTypeClick(addedSnack, id);
                            }
                        };
                        dialog.noListener = new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (refreshed) {
                                    refreshed = false;
                                }
                                // No still saves the snack; only the follow-up open is skipped.
                                createSnack(id);
                            }
                        };
                        dialog.show();
                    } else {
                        MMMDialog dialog = new MMMDialog(getContext(), getResources().getString(
                                R.string.remove_snack_title), getResources().getString(
                                R.string.remove_snack_question));
                        // The row id and its pair are captured now, and the id is looked up again
                        // when the button is pressed.
                        dialog.yesListener = new OnRemoveSnackListener(true, id);
                        dialog.noListener = new OnRemoveSnackListener(false, id);
                        dialog.show();
                    }
                }
            }

            @Override
            public void onStateStartChanging(ToggleButton toggle) {
                // A change the user starts clears refreshed so that the matching onStateChanged
                // opens a dialog, unless notifyDataSetChanged sets the flag again before the
                // animation ends.
                refreshed = false;
                animatingButtons.add(toggle);
            }
        });
        return id;
    }

    /**
     * Relies on the divider being the row's second child; addDayMeal finds it by R.id.mi_divider
     * instead.
     */
    private void hideDividerLine(LinearLayout ret) {
        ret.getChildAt(1).setVisibility(GONE);
    }

    /**
     * Does nothing when the snack block is empty.
     */
    private void makePreviousDividerLineVisible() {
        if (snackLayout.getChildCount() > 0) {
            LinearLayout child = (LinearLayout) snackLayout.getChildAt(snackLayout.getChildCount() - 1);
            child.getChildAt(1).setVisibility(View.VISIBLE);
        }
    }

    /**
     * A tap on the time field acts only while the toggle is on. It reports the tap with the time
     * flag set to true and records the meal and row before calling onTimeTouch, so the touch
     * listener can already read them.
     */
    private void initTime(final String id, final LinearLayout ret, final ToggleButton toggle, final MealType meal) {
        final TextView timeTextView = (TextView) ret.findViewById(R.id.mi_time);
        timeTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggle.isOn()) {
                    listener.onMealTypeClick(meal, id, true);
                    currentMeal = meal;
                    currentView = ret;
                    timeTouchListener.onTimeTouch();
                }
            }
        });
    }

    /**
     * Rows are appended in call order and keyed by tagName. A second definition with the same tag
     * replaces the map entry, while both rows stay in the layout.
     */
    private void addDayMeal(final MealType meal) {
        final LinearLayout ret = (LinearLayout) inflater.inflate(R.layout.mealselector_item, dayMealLayout, false);
        TextView mealtypeName = (TextView) ret.findViewById(R.id.mi_mealtype_name);
        LinearLayout mealtypeNameLayout = (LinearLayout) ret.findViewById(R.id.mi_mealtype_name_layout);
        final ToggleButton toggle = (ToggleButton) ret.findViewById(R.id.mi_toggle);
        // For a day meal, the id passed to initTime and to the listeners is its tag name, the same
        // key used in dayMeals.
        initTime(meal.tagName, ret, toggle, meal);
        mealtypeNameLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (toggle.isOn()) {
                    listener.onMealTypeClick(meal,meal.tagName,  false);
                }
            }
        });
        mealtypeName.setText(meal.name);

        dayMealLayout.addView(ret);
        dayMeals.put(meal.tagName, new MealTypePair(meal, ret));
        if (meal.isLast) {
            ret.findViewById(R.id.mi_divider).setVisibility(View.GONE);
        }
        toggle.addListener(new ToggleStateListener() {
            @Override
            public void onStateChanged(ToggleButton toggle) {
                animatingButtons.remove(toggle);
                if (refreshed) {
                    toggle.interruptAnimation();
                } else {
                    if (toggle.isOn()) {
                        // The meal name is a format argument of the title string.
                        MMMDialog dialog = new MMMDialog(getContext(), getResources().getString(
                                R.string.specify_meal_type_title, meal.name), getResources().getString(
                                R.string.specify_meal_type_question));
                        dialog.yesListener = new OnAddMealListener(true, meal);
                        dialog.noListener = new OnAddMealListener(false, meal);
                        dialog.show();
                    } else {
                        MMMDialog dialog = new MMMDialog(getContext(), getResources().getString(
                                R.string.remove_meal_type_title, meal.name), getResources().getString(
                                R.string.remove_meal_type_question, meal.name));
                        dialog.yesListener = new OnRemoveMealListener(true, meal);
                        dialog.noListener = new OnRemoveMealListener(false, meal);
                        dialog.show();
                    }
                }
            }

            @Override
            public void onStateStartChanging(ToggleButton toggle) {
                refreshed = false;
                animatingButtons.add(toggle);
            }
        });

    }

    /**
     * Handles both answers to the add dialog. Either answer saves the day meal; only yes then
     * opens it.
     */
    private class OnAddMealListener implements OnClickListener {
        private final boolean specifyConfirmed;
        private final MealType mealType;

        public OnAddMealListener(boolean removeConfirmed, MealType mealType) {
            this.specifyConfirmed = removeConfirmed;
            this.mealType = mealType;
        }

        @Override
        public void onClick(View v) {
            if (specifyConfirmed) {
                MealType dayMeal = createDayMeal(mealType.tagName);
                simulateMealTypeClick(dayMeal, mealType.tagName);
            } else {
                createDayMeal(mealType.tagName);

            }
        }
    }

    /**
     * Yes deletes the measure event, hides the time and arrow, and reports the removal. No flips
     * the toggle back on through resetDayMeal. The row itself stays in place in both cases.
     */
    private class OnRemoveMealListener implements OnClickListener {
        private final boolean removeConfirmed;
        private final MealType mealType;

        public OnRemoveMealListener(boolean removeConfirmed, MealType mealType) {
            this.removeConfirmed = removeConfirmed;
            this.mealType = mealType;
        }

        @Override
        public void onClick(View v) {
            if (removeConfirmed) {
                MealTypePair removed = removeDayMeal(mealType.tagName);
                // The energy is read before resetEnergyForDayMeal clears it, so the listener gets
                // the old value: a tag of 420f is reported as 420 and then becomes 0.
                Float energy = (Float) removed.getLinearLayout().getTag();
                resetEnergyForDayMeal(mealType.tagName);
                listener.onRemoveMealType(removed.getMealType(), energy);
            } else {
                resetDayMeal(mealType.tagName);
            }

        }
    }

    /**
     * If a refresh happened while the dialog was open, only the flag is cleared and the toggle
     * keeps its new state. Otherwise toOppositeState undoes the user's flip.
     */
    private void resetSnack(String id) {
        if (refreshed) {
            refreshed = false;
        } else {
            MealTypePair pair = snacks.get(id);
            ToggleButton toggle = (ToggleButton) pair.getLinearLayout().findViewById(R.id.mi_toggle);
            toggle.toOppositeState();
        }
    }

    private void resetDayMeal(String id) {
        if (refreshed) {
            refreshed = false;
        } else {
            MealTypePair pair = dayMeals.get(id);
            ToggleButton toggle = (ToggleButton) pair.getLinearLayout().findViewById(R.id.mi_toggle);
            toggle.toOppositeState();
        }
    }

    /**
     * The measure event is always deleted. The removal is reported and the row and map entry are
     * removed only while refreshed is false. The energy comes from the row's tag before the row
     * goes, and refreshed ends false in every case.
     */
    private void removeSnack(MealTypePair pair, String idToRemoveSnack) {

        LinearLayout view = pair.getLinearLayout();
        MealType snack = pair.getMealType();
        removeMeal(snack);
        if (!refreshed) {
            Float energy = (Float) view.getTag();
            listener.onRemoveMealType(snack, energy);
            snackLayout.removeView(view);
            snacks.remove(idToRemoveSnack);
            invalidate();
        }
        refreshed = false;
    }

    private class OnRemoveSnackListener implements OnClickListener {
        private final boolean removeConfirmed;
        private final String snackLayoutId;
        private final MealTypePair snackPair;

        public OnRemoveSnackListener(boolean removeConfirmed, String snackLayoutHash) {
            this.removeConfirmed = removeConfirmed;
            this.snackLayoutId = snackLayoutHash;
            this.snackPair = snacks.get(snackLayoutHash);
        }

        @Override
        public void onClick(View v) {
            // If a clear() since the dialog opened has dropped the id from snacks, the captured
            // pair still supplies the MealType whose event gets deleted.
            MealTypePair pairForRemove = snacks.get(snackLayoutId);
            if (pairForRemove == null) {
                pairForRemove = snackPair;
            }
            if (removeConfirmed) {
                removeSnack(pairForRemove, snackLayoutId);
            } else {
                resetSnack(snackLayoutId);
            }

        }
    }

    /**
     * Deletes the event and hides the time and arrow, but the row stays in dayMeals and in the
     * layout, and the same pair is returned.
     */
    private MealTypePair removeDayMeal(String id) {
        removeMeal(dayMeals.get(id).getMealType());
        disableDateAndButtonOnDayMeal(id);
        return dayMeals.get(id);
    }

    private void enableDateAndButtonOnSnack(String id) {
        // Shows the time and arrow inside the row's first child, which holds the time field and
        // the arrow.
        LinearLayout container = (LinearLayout) snacks.get(id).getLinearLayout().getChildAt(0);
        String time = (String) snacks.get(id).getMealType().getTime();
        enableDateAndButton(container, false, time);
    }

    private void enableDateAndButtonOnDayMeal(String type) {
        LinearLayout container = (LinearLayout) dayMeals.get(type).getLinearLayout().getChildAt(0);
        String time = (String) dayMeals.get(type).getMealType().getTime();
        enableDateAndButton(container, false, time);
    }

    private void toggleDayMeal(String type, boolean isOn){
        ToggleButton toggle = (ToggleButton) dayMeals.get(type).getLinearLayout().findViewById(R.id.mi_toggle);
        toggle.setIsOn(isOn);
    }

    /**
     * isLast true would leave the time text alone, while the arrow is always shown; both callers
     * here pass false.
     */
    private void enableDateAndButton(LinearLayout container, boolean isLast, String time) {
        if (!isLast) {
            TextView timeView = (TextView) container.findViewById(R.id.mi_time);
            timeView.setText(time);
            timeView.setVisibility(View.VISIBLE);
        }
        container.findViewById(R.id.mi_arrow).setVisibility(View.VISIBLE);
    }

    private void disableDateAndButtonOnDayMeal(String type) {
        // Passes the whole row rather than its first child; findViewById searches all descendants,
        // so it reaches the same time and arrow views.
        LinearLayout container = (LinearLayout) dayMeals.get(type).getLinearLayout();
        disableDateAndButton(container);
    }

    private void disableDateAndButton(LinearLayout container) {
        // INVISIBLE, unlike GONE, keeps the space of these views, so the row layout does not
        // shift.
        container.findViewById(R.id.mi_arrow).setVisibility(View.INVISIBLE);
        container.findViewById(R.id.mi_time).setVisibility(View.INVISIBLE);
    }

    /**
     * Binds a MealType to its row view; the row's tag holds the row's energy as a Float.
     */
    private class MealTypePair {
        private final MealType mealType;
        private final LinearLayout linearLayout;

        public MealTypePair(MealType mealType, LinearLayout linearLayout) {
            this.mealType = mealType;
            this.linearLayout = linearLayout;
        }

        public MealType getMealType() {
            return mealType;
        }

        public LinearLayout getLinearLayout() {
            return linearLayout;
        }
    }

    /**
     * persistDayMeal and persistSnack save the MealType found under the given key. An unknown key
     * throws NullPointerException.
     */
    private MealType persistDayMeal(String type) {
        MealType mealType = dayMeals.get(type).getMealType();
        persistMeal(mealType);
        return mealType;
    }

    private MealType persistSnack(String id) {
        MealType mealType = snacks.get(id).getMealType();
        persistMeal(mealType);
        return mealType;
    }

    /**
     * Deletes by mt.id, which persistMeal or fillRows sets.
     */
    private void removeMeal(MealType mt) {
        PatientDBHelper.getInstance(context, MMMApplication.getConfiguration()).deleteMeasureEvent(
                mt.id);
    }

    /**
     * The meal time is the selected day combined with the current clock time, milliseconds zeroed:
     * at 14:05:09 on the clock it is the selected day at 14:05:09.000. The call changes
     * currentCalendar as well. The returned pair's first value becomes both id and measureEventID,
     * and the second becomes mealDefinitionId.
     */
    private void persistMeal(MealType mealType) {
        Calendar now = Calendar.getInstance();
        currentCalendar.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
        currentCalendar.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
        currentCalendar.set(Calendar.SECOND, now.get(Calendar.SECOND));
        currentCalendar.set(Calendar.MILLISECOND, 0);
        mealType.timestamp = currentCalendar.getTime();

        MeasureEventDataHolder event = new MeasureEventDataHolder("", "",
                "");
        event.rowState = 1;
        event.setDtTm(currentCalendar.getTime());

        Pair<String, String> ret = PatientDBHelper.getInstance(context, MMMApplication.getConfiguration())
                .insertMealDefinition(currentCalendar.getTime(), mealType.dayDefinitionId);
        mealType.id = ret.first;
        mealType.measureEventID = ret.first;
        mealType.mealDefinitionId = ret.second;
    }

    /**
     * Adds up the Float tags of all rows, skipping rows whose tag is null: tags of 350.5, 0 and
     * null give 350.5.
     */
    public float getSumEnergy(){
        float sum = 0.0F;
        for(MealTypePair mtPair : dayMeals.values()){
            LinearLayout ll = mtPair.getLinearLayout();
            if (ll != null) {
                if (ll.getTag() != null) {
                    sum += ((Float) ll.getTag()).floatValue();
                }
            }
        }
        for(MealTypePair mtPair : snacks.values()){
            LinearLayout ll = mtPair.getLinearLayout();
            if (ll != null){
                if (ll.getTag() != null){
                    sum += ((Float) ll.getTag()).floatValue();
                }
            }
        }
        return sum;
    }

    /**
     * Makes the same call as a tap on the row's name.
     */
    private void simulateMealTypeClick(MealType meal, String id) {
        listener.onMealTypeClick(meal, id, false);
    }

    public void updateRows(){
        updateRows(null);
    }

    /**
     * Rebuilds everything. With null, the events are loaded for mDate's day; a given list is used
     * as it is, without filtering by date.
     */
    public void updateRows(List<MeasureEventDataHolder> events) {
        clear();
        initRows();
        if (events == null) {
            fillRows();
        } else {
            fillRows(events);
        }
    }

    /**
     * Resets only the rows. lastSnackId, refreshed, currentMeal and currentView keep their values.
     */
    public void clear() {
        snacks.clear();
        dayMeals.clear();
        snackLayout.removeAllViews();
        dayMealLayout.removeAllViews();
    }

    /**
     * Day meals come first, then snacks, each in HashMap order rather than screen order. With no
     * rows the result is Collections.emptyList(), which is immutable.
     */
    public List<MealType> getAllMealTypes() {
        List<MealType> ret;
        int size = dayMeals.size() + snacks.size();
        if (size == 0) {
            ret = Collections.emptyList();
        } else {
            ret = new ArrayList<MealType>(size);
            for (MealTypePair mtp : dayMeals.values()) {
                ret.add(mtp.getMealType());
            }
            for (MealTypePair mtp : snacks.values()) {
                ret.add(mtp.getMealType());
            }
        }
        return ret;
    }


    public MealType getCurrentMeal() {
        return currentMeal;
    }

    /**
     * view is expected to be a meal row such as getCurrentView(). Only the shown text changes to
     * HH:mm; the MealType timestamp is not updated.
     */
    public void setMealDate(View view, Date mealDate) {
        TextView timeTextView = (TextView) view.findViewById(R.id.mi_time);
        timeTextView.setText(Utils.formatDate("HH:mm", mealDate));
    }

    public View getCurrentView(){
        return currentView;
    }

    /**
     * Marks the data as reloaded, so toggles still animating end without opening a dialog.
     */
    public void notifyDataSetChanged() {
        refreshed = true;
        for (ToggleButton tb : animatingButtons) {
            tb.interruptAnimation();
        }
    }

}

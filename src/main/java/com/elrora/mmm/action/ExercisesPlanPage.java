/*
 * Screen for planning exercises per week day and a daily step goal. loadData marks which week days
 * hold exercises, fills the item selector with the chosen day's entries and shows that day's step
 * goal; choosing another day clears the selector and fills it again. Edits come from three wheels
 * (time, duration with intensity, and step goal), each built anew when opened. Every exercise
 * change is written to patientDB and followed by a notification refresh. A bound step service is
 * given the goal when it changes for today's week day.
 */
package com.elrora.mmm.action;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.elrora.configuration.FeatureRoleMatrix;
import com.elrora.configuration.SystemFeature;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.WeekDay;
import com.elrora.data.dataholders.DailyStepsEnergyDataHolder;
import com.elrora.data.dataholders.IntensityItemDataHolder;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.dataholders.MetsRegimeItemDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.Module;
import com.elrora.mmm.listener.ActivityTouchListener;
import com.elrora.mmm.listener.DinamicSingleWheelTopBorderListener;
import com.elrora.mmm.listener.DoubleWheelTopBorderListener;
import com.elrora.mmm.listener.ExercisesWeekPlanListener;
import com.elrora.mmm.listener.TimeWheelTopBorderListener;
import com.elrora.mmm.manager.IntentManager;
import com.elrora.mmm.widgets.DinamicWheelUpdater;
import com.elrora.mmm.widgets.DoubleWheelUpdater;
import com.elrora.mmm.widgets.ExercisesWeekPlanWidget;
import com.elrora.mmm.widgets.StepCounter;
import com.elrora.mmm.widgets.TimeWheelUpdater;
import com.elrora.mmm.widgets.selector.ExerciseItemSelector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExercisesPlanPage extends InputPage<MetsRegimeItemDataHolder> implements ActivityTouchListener, ExercisesWeekPlanListener {
    
    private static final Logger LOG = LoggerFactory.getLogger(ExercisesPlanPage.class);
    
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String ExercisesPlanPageCurrentMetsRegimeItemKey = "ExercisesPlanPageCurrentMetsRegimeItemKey";
    private static final String ExercisesPlanPageCurrentWeekDayKey = "ExercisesPlanPageCurrentWeekDayKey";
    
    private final int DEFAULT_MET_DURATION = 30;

    private DoubleWheelUpdater<Integer, IntensityItemDataHolder> doubleWheelUpdater;

    /**
     * Values behind the two wheels of the activity picker. The done callback gets only indices,
     * which are looked up in these lists, so they must stay the lists built when that wheel was
     * opened.
     */
    private List<Integer> times;
    private List<IntensityItemDataHolder> intensities;
    private DinamicWheelUpdater stepCounterWheelUpdater;
    private TimeWheelUpdater timeWheelUpdater;
    
    /**
     * Restored from saved state and used only to choose which loaded row to expand; matching is by
     * exercise id.
     */
    private MetsRegimeItemDataHolder currentMetsRegimeItem;
    /**
     * Starts as Monday unless restored; loadData hands it to the week plan widget, which then
     * holds the selected day.
     */
    private WeekDay currentWeekDay = WeekDay.Monday;
    
    private ExercisesWeekPlanWidget weekPlan;
    private TextView weekDayName;
    private StepCounter stepCounter;
    
    /**
     * Live service reference, set in onServiceConnected and cleared in onServiceDisconnected; null
     * until the connection is up.
     */
    private StepService pedometer = null;
    /**
     * Result of bindService, and the only flag onDestroy uses to decide whether to unbind.
     */
    private boolean pedometerBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved item and day are restored before super.onCreate, so they are already set when
        // it runs.
        if (savedInstanceState != null) {
            Serializable currentItem = savedInstanceState.getSerializable(ExercisesPlanPageCurrentMetsRegimeItemKey);
            String weekDayTagName = savedInstanceState.getString(ExercisesPlanPageCurrentWeekDayKey);
            if (currentItem != null) {
                this.currentMetsRegimeItem = (MetsRegimeItemDataHolder) currentItem;
            }
            if (weekDayTagName != null) {
                // The day comes back from its tag name, the form saved in onSaveInstanceState.
                this.currentWeekDay = WeekDay.getFirstKey(weekDayTagName);
            }
        }
        super.onCreate(savedInstanceState);
        // No bind is made while logging out, so pedometerBound stays false and onDestroy skips the
        // unbind.
        if (!isLoggingOut()) {
            pedometerBound = bindService(new Intent(this, StepService.class), pedometerConnection, BIND_AUTO_CREATE);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // pedometer is set only once the connection has come up. Unbinding is tied to whether the
        // bind was made, not to that live reference.
        if (pedometerBound) {
            unbindService(pedometerConnection);
            pedometerBound = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the item on screen now, not the restored one, so a second restore expands the row
        // the user last had open.
        outState.putSerializable(ExercisesPlanPageCurrentMetsRegimeItemKey, itemSelector.getCurrentItem());
        outState.putString(ExercisesPlanPageCurrentWeekDayKey, weekPlan.getCurrentWeekDay().getTagName());
    }

    @Override
    protected void loadViews() {
        super.loadViews();
        itemSelector = (ExerciseItemSelector) findViewById(R.id.itemSelector);
        weekPlan = (ExercisesWeekPlanWidget)findViewById(R.id.weekPlan);
        weekDayName = (TextView)findViewById(R.id.weekDayText);
        weekPlan.setWeekPlanListener(this);
        stepCounter = (StepCounter)findViewById(R.id.stepCounter);
        // Runs after itemSelector is assigned, because initItemSelector casts it and registers
        // listeners on it.
        initItemSelector();
    }
    
    @Override
    protected void loadData() {
        super.loadData();
        // Energy values in the selector use the unit of exercise energy.
        itemSelector.unit = patientDB.getMeasurementTypeUnit(MeasurementType.ExerciseEnergy);
        
        // The day must be set on the widget before loadExercises and loadSteps, which both read it
        // back from the widget.
        weekPlan.setCurrentWeekDay(currentWeekDay);
        initWeekPlan();
        loadExercises(weekPlan.getCurrentWeekDay());
        loadSteps();
    }
    
    protected void initItemSelector() {
        itemSelector.setItemSelectorListener(this);
        ((ExerciseItemSelector) itemSelector).setTimeTouchListener(this);
        itemSelector.initViews();
    }

    @Override
    protected void reloadData() {
        // no-op, not used on this page
    }

    /**
     * Shows the step goal of the selected week day and its energy expenditure.
     */
    private void loadSteps() {
        DailyStepsEnergyDataHolder steps = patientDB.selectDailySumSteps(new Date());
        stepCounter.setEnergyValue(steps.energy, patientDB.getMeasurementTypeUnit(MeasurementType.ExerciseEnergy).getDecimals());
        // The goal is stored as a double and cut to an int; it belongs to the selected week day,
        // not to today.
        int stepCount = (int) patientDB.selectMeasurementTypeGoal(MeasurementType.PedometerSteps, weekPlan.getCurrentWeekDay());
        stepCounter.setStepCount(stepCount);
        // Energy is computed from the goal step count, so it changes with the chosen day's goal.
        stepCounter.setEnergyValue(patientDB.getStepsEnergyExpenditure(stepCount), patientDB.getMeasurementTypeUnit(MeasurementType.ExerciseEnergy).getDecimals());
    }
    
    private void loadExercises(WeekDay weekDay) {
        List<MetsRegimeItemDataHolder> exercises = patientDB.selectMetsRegimeItems(weekDay);
        View last = null;
        View current = null;
        // Every row is added; with no rows, last stays null and null is passed to the selector
        // below.
        for (MetsRegimeItemDataHolder metItem : exercises) {
            last = itemSelector.addRow(metItem);
            // Compared by exercise id, not by regime id, so when a day holds the same exercise
            // twice the later row wins: rows with ids 5, 7, 5 and a saved id of 5 pick the third
            // row.
            if (currentMetsRegimeItem != null && metItem.id.equals(currentMetsRegimeItem.id)) {
                current = last;
            }
        }
        if (current != null) {
            itemSelector.setCurrentView(current);
            itemSelector.expandRow(current);
        } 
        else {
            itemSelector.setCurrentView(last);
            itemSelector.expandRow(last);
        }
    }
    
    private void initWeekPlan() {
        // One query per week day; a day is marked only when it has at least one item, and a null
        // result counts as empty.
        for (WeekDay weekDay : WeekDay.values()) {
            List<MetsRegimeItemDataHolder> exercises = patientDB.selectMetsRegimeItems(weekDay);
            boolean isEmptyList = (exercises == null || exercises.isEmpty());
            weekPlan.setMarked(weekDay, !isEmptyList);
        }
    }

    @Override
    public boolean onItemRemove(MetsRegimeItemDataHolder item) { 
        patientDB.deleteMetsRegimeItem(item.metsRegimeId);
        // A child count of one is taken to mean the day's only row is going, so the day loses its
        // mark.
        if (itemSelector.getChildCount() == 1) {
            weekPlan.setMarked(weekPlan.getCurrentWeekDay(), false);
        }
        MMMNotificationManager.clearAndUpdateAllNotofications(this);
        return true;
    }

    @Override
    public void onItemUpdate(MetsRegimeItemDataHolder currentMet) {
        // After the write, the stored row is read back and only its energy expenditure is copied
        // into the edited item, since that value comes from the database.
        patientDB.updateMetsRegimeItem(currentMet.metsRegimeId, currentMet.id, currentMet.energyIntensityId, currentMet.getDate(),
                currentMet.duration);
        MetsRegimeItemDataHolder updatedMet = patientDB.selectMetsRegimeItem(currentMet.metsRegimeId);
        currentMet.energyExpenditure = updatedMet.energyExpenditure;
        itemSelector.substituteItemInCurrentView(currentMet);
        MMMNotificationManager.clearAndUpdateAllNotofications(this);
    }
    
    @Override
    public void onRecalculationEnergy(double energy) {
        // no-op, not used on this page
    }

    @Override
    protected int getContentViewId() {
        return R.layout.exercises_plan;
    }
    
    @Override
    public Class<?> getGroupPageClass() {
        return METSGroupsPage.class;
    }

    @Override
    public void onItemSelected() {
        // no-op, not used on this page
    }

    @Override
    public void onTimeTouch() {  
        // The time wheel opens on the current item's stored date.
        MetsRegimeItemDataHolder currentMet = (MetsRegimeItemDataHolder) itemSelector.getCurrentItem();
        initTimeWheelUpdater(currentMet.getDate());
        wheelManager.showWheel(timeWheelUpdater);
    }
    
    private void initTimeWheelUpdater(Date timeToShow) {
        // A new updater and listener are built each time the wheel opens, so the callback always
        // acts on the item current when Done is pressed.
        timeWheelUpdater = new TimeWheelUpdater(ExercisesPlanPage.this, timeToShow, getResources().getString(R.string.time_wheel_title));
        timeWheelUpdater.setListener(new TimeWheelTopBorderListener() {
            @Override
            public void onDoneBtnClick(long time) {
                MetsRegimeItemDataHolder currentMet = (MetsRegimeItemDataHolder) itemSelector.getCurrentItem();
                if (currentMet != null) {
                    // The date is saved through onItemUpdate first, and only then shown in the
                    // row.
                    currentMet.setDate(new Date(time));
                    onItemUpdate(currentMet);                 
                    ((ExerciseItemSelector)itemSelector).setMetTime(itemSelector.getCurrentView(), currentMet.getDate());
                }
                wheelManager.hideWheel();
            }

            @Override
            public void onCancelBtnClick() {
                wheelManager.hideWheel();
            }

        });
    }
    
    @Override
    public void onElementTouch() {
        initActivityWheelUpdater();
        wheelManager.showWheel(doubleWheelUpdater);
    }
    
    private void initActivityWheelUpdater() {

        MetsItemDataDataHolder currentMet = (MetsItemDataDataHolder) itemSelector.getCurrentItem();
        intensities = patientDB.selectMetsItemIntensity(currentMet.id);
        // Sixty durations in steps of five minutes: index 0 gives 5, index 59 gives 300.
        times = new ArrayList<Integer>(60);
        for (int i = 0; i < 60; ++i) {
            times.add((i + 1) * 5);
        }
        doubleWheelUpdater = new DoubleWheelUpdater<Integer, IntensityItemDataHolder>(this, null, getResources().getString(R.string.met_wheel_title));
        // The duration wheel wraps around; the intensity wheel does not.
        doubleWheelUpdater.setGravity(3, 3);
        doubleWheelUpdater.setLeftCycle(true);
        doubleWheelUpdater.setRightCyclic(false);
        doubleWheelUpdater.setLeftSuffix(getResources().getString(R.string.minute));
        doubleWheelUpdater.setLeftValues(times);
        doubleWheelUpdater.setRightValues(intensities);
        // Both wheels open on the current item's own duration and intensity.
        doubleWheelUpdater.setCurLeftVal(currentMet.duration);
        doubleWheelUpdater.setCurRightVal(currentMet.getIntensityItem());
        doubleWheelUpdater.setListener(new DoubleWheelTopBorderListener() {
            @Override
            public void onDoneBtnClick(int leftIndex, int rightIndex) {
                MetsRegimeItemDataHolder currentMet = (MetsRegimeItemDataHolder) itemSelector.getCurrentItem();
                // With no current item the wheel only closes and nothing is saved.
                if (currentMet == null) {
                    wheelManager.hideWheel();
                } else {
                    // The wheel indices map straight back into the lists built for this opening.
                    currentMet.duration = times.get(leftIndex);
                    currentMet.energyIntensityId = intensities.get(rightIndex).id;
                    currentMet.setEnergyIntensityName(intensities.get(rightIndex).name);
                    wheelManager.hideWheel();
                    // The wheel is closed first; onItemUpdate then saves duration and intensity
                    // and refreshes the row.
                    onItemUpdate(currentMet);
                }
            }

            @Override
            public void onCancelBtnClick() {
                wheelManager.hideWheel();
            }
        });
    }

    @Override
    protected void initTopBorderTitle() {
        // nothing to set here
    }
    
    @Override
    public Module getModule() {
        return Module.MET;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            // Only request code 0 with RESULT_OK is handled; the picked exercise arrives in the
            // SELECTED_ITEM extra.
            if (requestCode == 0) {
                if (resultCode == RESULT_OK) {
                    MetsItemDataDataHolder metItem = (MetsItemDataDataHolder) data.getExtras().get("SELECTED_ITEM");
                    // The first intensity of the picked exercise becomes its intensity, so the
                    // list must not be empty.
                    List<IntensityItemDataHolder> list = patientDB.selectMetsItemIntensity(metItem.id);
                    if (IntentManager.isItemEditing(data)) {
                        MetsRegimeItemDataHolder currentMet = (MetsRegimeItemDataHolder) itemSelector.getCurrentItem();
                        // Replacing an exercise keeps the old entry's date and duration; the new
                        // row is inserted before the old one is deleted, and the new row is put
                        // into the current view.
                        String metRegId = patientDB.insertMetsRegime(weekPlan.getCurrentWeekDay(), metItem.id, list.get(0).id, currentMet.getDate(), currentMet.duration);
                        patientDB.deleteMetsRegimeItem(currentMet.metsRegimeId);
                        MetsRegimeItemDataHolder insertedMet = patientDB.selectMetsRegimeItem(metRegId);
                        itemSelector.substituteItemInCurrentView(insertedMet);
                    } else {
                        // A newly added exercise starts at the current hour and minute with a
                        // duration of 30 minutes.
                        Calendar now = Calendar.getInstance();
                        int hours = now.get(Calendar.HOUR_OF_DAY);
                        int minute = now.get(Calendar.MINUTE);
                        now.set(Calendar.HOUR_OF_DAY, hours);
                        now.set(Calendar.MINUTE, minute);
                        String metRegId = patientDB.insertMetsRegime(weekPlan.getCurrentWeekDay(), metItem.id, list.get(0).id, now.getTime(), 30);
                        MetsRegimeItemDataHolder insertedMet = patientDB.selectMetsRegimeItem(metRegId);
                        addToSelector(insertedMet);
                        // A child count of one after adding means this is the day's first
                        // exercise, so the day gets its mark.
                        if (itemSelector.getChildCount() == 1) {
                            weekPlan.setMarked(weekPlan.getCurrentWeekDay(), true);
                        }
                    }
                    MMMNotificationManager.clearAndUpdateAllNotofications(this);
                }
            }
    }
    
    public void onAddExerciseClick(View v) {
        onAddBtnClick(v);
    }
    
    public void initStepCounterWheelUpdater() {
        // The goal shown is the one for the selected week day.
        double value = patientDB.selectMeasurementTypeGoal(MeasurementType.PedometerSteps, weekPlan.getCurrentWeekDay());
        if (stepCounterWheelUpdater != null) {
            stepCounterWheelUpdater.setCurrentVal(value);
        }
        
        UnitDataHolder unit = patientDB.getMeasurementTypeUnit(MeasurementType.PedometerSteps);
        // The valid range is rounded inward so both ends are whole numbers inside it: 0.5 to
        // 30000.7 gives 1 to 30000.
        int limitLow = (int) Math.ceil(Utils.getValidMeasurementTypeRange(MeasurementType.PedometerSteps, unit.getUnit()).getMin());
        int limitHigh = (int) Math.floor(Utils.getValidMeasurementTypeRange(MeasurementType.PedometerSteps, unit.getUnit()).getMax());
        // The wheel moves in steps of 100 steps.
        int step = 100;
        unit = patientDB.getMeasurementTypeUnit(MeasurementType.PedometerSteps);
        stepCounterWheelUpdater = new DinamicWheelUpdater(this, null, getResources().getString(R.string.met_steps_wheel_title));
        stepCounterWheelUpdater.setSuffix(getResources().getString(R.string.steps));
        stepCounterWheelUpdater.initWheel(limitLow, limitHigh, step, unit.getDecimals());
        stepCounterWheelUpdater.setCurrentVal(value);
        // Done cuts the value to an int before saving it as the goal.
        stepCounterWheelUpdater.setListener(new DinamicSingleWheelTopBorderListener() {
            @Override
            public void onDoneBtnClick(double value) {
                LOG.trace("Updating step goal to {}.", value);
                updateStepsGoal((int) value);
                wheelManager.hideWheel();
            }
            @Override
            public void onCancelBtnClick() {
                wheelManager.hideWheel();
            }
        });
    }

    @Override
    public void onWeekDayClick(WeekDay weekDay) {
        weekDayName.setText(getResources().getString(weekDay.getResourceId()));
        // Rows of the previous day are cleared before the new day's rows and step goal are loaded.
        itemSelector.removeAll();
        itemSelector.invalidate();
        loadExercises(weekDay);
        loadSteps();
    }
    
    public void onWeekDayClick(View v) {
        // The click is handed to the widget, which owns the day selection.
        weekPlan.onWeekDayClick(v);
    }
    
    @Override
    protected boolean showAdditional() {
        return false;
    }
    
    public void onStepCounterClick(View v) {
        // The wheel is built again on each click so it opens on the chosen day's stored goal.
        initStepCounterWheelUpdater();
        wheelManager.showWheel(stepCounterWheelUpdater);
    }
    
    protected void updateStepsGoal(int stepsGoal) {
   
        // The display is updated first, then the goal is saved for the selected week day.
        stepCounter.setEnergyValue(patientDB.getStepsEnergyExpenditure(stepsGoal), patientDB.getMeasurementTypeUnit(MeasurementType.ExerciseEnergy).getDecimals());
        stepCounter.setStepCount(stepsGoal);
        patientDB.updateMeasurementTypeGoal(MeasurementType.PedometerSteps, stepsGoal, weekPlan.getCurrentWeekDay());

        // The running service is told of the goal only when the role is allowed the pedometer
        // feature, the chosen day is today's week day, and the service is connected; otherwise the
        // goal is only saved, and the service reads it from the database on its next connect.
        if (FeatureRoleMatrix.getInstance().isAuthorized(SystemFeature.Pedometer, MMMApplication.getConfiguration().getCurrentRole(getApplicationContext()))) {
            if (DataUtils.getWeekDay(((MMMApplication) getApplicationContext()).getTodayDate()) == weekPlan.getCurrentWeekDay()) {
                if (pedometer != null) {
                    pedometer.setStepGoal(stepsGoal);
                } else {
                    LOG.error("Unable to change step goal in step service. Service has not been bound.");
                }
            } else {
                LOG.trace("Step goal has been set for another day than the current day. No need to update step service.");
            }
        } else {
            LOG.info("User is unauthorized to use the pedometer.");
        }
    }
    
    /**
     * Shared by bindService and unbindService, so the same instance must be kept for the life of
     * the activity.
     */
    private final ServiceConnection pedometerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            StepService.StepServiceBinder binder = (StepService.StepServiceBinder) service;
            pedometer = binder.getService();
            // On connect the service gets today's week day goal, which may differ from the day
            // shown on screen.
            pedometer.setStepGoal((int)patientDB.selectMeasurementTypeGoal(MeasurementType.PedometerSteps,
                    DataUtils.getWeekDay(((MMMApplication) getApplicationContext()).getTodayDate())));
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the live reference is cleared; pedometerBound stays set, so onDestroy still
            // unbinds.
            pedometer = null;
        }
    };
}

/*
 * Builds the data for the exercise page's energy-history area on a background thread. It picks a
 * window of daysToLoad days from the current and today dates, then fetches or reuses the daily
 * energy sums for that window and takes the last window day's step energy out of its sum. From
 * these it derives the chart's value range and the current date's position in the window, and it
 * also loads notification data and, if asked, the remaining regime items. A cancellation check
 * between database steps returns null, and onPostExecute pushes only a non-null result into the
 * page.
 */
package com.elrora.mmm.dataloaders;

import android.util.Pair;
import android.widget.ProgressBar;

import com.elrora.data.DataUtils;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.MetsRegimeItemDataHolder;
import com.elrora.data.dataholders.NotificationDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.mmm.Utils;
import com.elrora.mmm.action.ExerciseInputPage;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class ExerciseInputPageInfoAreaDataLoader extends DataLoader<ExerciseInputPageInfoAreaDataLoader.LoaderInputData, Void, ExerciseInputPageInfoAreaDataLoader.LoaderOutputData> {

    /**
     * Non-static inner class, so it is created through a loader instance (loader.new
     * LoaderInputData(...)). A null dailySumEnergyExpenditure forces a fresh query; otherwise
     * action decides whether that list is reused.
     */
    public final class LoaderInputData extends DataLoader<ExerciseInputPageInfoAreaDataLoader.LoaderInputData, Void, LoaderOutputData>.LoaderInputData {
        public final Date todayDate;
        public final int daysToLoad;
        public final boolean loadRemainingExercises;
        public final int currentStepCount;
        public final List<ValueDataHolder> dailySumEnergyExpenditure;
        public final DataLoader.EnergyHistoryAction action;

        public LoaderInputData(Date currentDate, Date todayDate, int daysToLoad, boolean loadRemainingExercises, int currentStepCount, List<ValueDataHolder> dailySumEnergyExpenditure, DataLoader.EnergyHistoryAction action) {
            super(currentDate);
            this.todayDate = todayDate;
            this.daysToLoad = daysToLoad;
            this.loadRemainingExercises = loadRemainingExercises;
            this.currentStepCount = currentStepCount;
            this.dailySumEnergyExpenditure = dailySumEnergyExpenditure;
            this.action = action;
        }
    }

    /**
     * minAndMax always starts at 0, currentDay is the current date's day offset from the window
     * start, and lastDayStepsEnergy is the step energy removed from or shown for the window's last
     * day.
     */
    public final class LoaderOutputData {
        public final List<ValueDataHolder> dailySumEnergyExpenditure;
        public final NotificationDataHolder notificationData;
        public final Pair<Double, Double> minAndMax;
        public final List<MetsRegimeItemDataHolder> remainingExercises;
        public final int currentDay;
        public final double lastDayStepsEnergy;

        public LoaderOutputData(List<ValueDataHolder> dailySumEnergyExpenditure, Pair<Double, Double> minAndMax, NotificationDataHolder notificationData, int currentDay, List<MetsRegimeItemDataHolder> remainingExercices, double lastDayStepsEnergy) {
            this.dailySumEnergyExpenditure = dailySumEnergyExpenditure;
            this.minAndMax = minAndMax;
            this.notificationData = notificationData;
            this.currentDay = currentDay;
            this.remainingExercises = remainingExercices;
            this.lastDayStepsEnergy = lastDayStepsEnergy;
        }
    }

    private final ExerciseInputPage page;

    public ExerciseInputPageInfoAreaDataLoader(ExerciseInputPage page, PatientDBHelper patientDB, ProgressBar... progressBars) {
        super(patientDB, progressBars);
        this.page = page;
    }

    @Override
    protected LoaderOutputData doInBackground(ExerciseInputPageInfoAreaDataLoader.LoaderInputData... params) {
        Date currentDate = params[0].currentDate;
        Date todayDate = params[0].todayDate;

        List<ValueDataHolder> dailySumEnergyExpenditure = params[0].dailySumEnergyExpenditure;
        EnergyHistoryAction action = params[0].action;
        // Its magnitude picks the window branch below, and in the first branch it also moves the
        // window end away from today.
        int diff = Utils.daysBetween(currentDate, todayDate);
        int daysToLoad = params[0].daysToLoad;

        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();

        List<MetsRegimeItemDataHolder> remainingExercises = null;
        double stepsEnergy;
        boolean lastDayIsToday;

        int todayStepCount = params[0].currentStepCount;

        endDate.setTime(DataUtils.getEndDayTime(todayDate));

        // Example with daysToLoad 7. With diff 10, the window starts at currentDate and its end
        // moves 4 days back from the end of today. With diff 2, it runs from the start of today
        // minus 6 days to the end of today, which is seven days.
        if (Math.abs(diff) >= daysToLoad) {
            lastDayIsToday = false;
            endDate.add(Calendar.DAY_OF_YEAR, daysToLoad - 1 - diff);
            startDate.setTime(DataUtils.getStartDayTime(currentDate));
        } else {
            lastDayIsToday = true;
            startDate.setTime(DataUtils.getStartDayTime(todayDate));
            startDate.add(Calendar.DAY_OF_YEAR, -(daysToLoad - 1));
        }

        List<ValueDataHolder> newDailySumEnergyExpenditure;

        if (dailySumEnergyExpenditure == null) {
            newDailySumEnergyExpenditure = patientDB.selectDailySumEnergyExpenditure(DataUtils.getStartDayTime(startDate.getTime()), DataUtils.getEndDayTime(endDate.getTime()));
        } else {
            switch (action) {
                case MoveBackward:
                    // In the else case the window depends only on todayDate and daysToLoad, so it
                    // matches the previous run and the given list is kept instead of queried.
                    if (Math.abs(diff) >= daysToLoad) {
                        newDailySumEnergyExpenditure = patientDB.selectDailySumEnergyExpenditure(DataUtils.getStartDayTime(startDate.getTime()), DataUtils.getEndDayTime(endDate.getTime()));
                    } else {
                        newDailySumEnergyExpenditure = dailySumEnergyExpenditure;
                        // The reused list already had the last day's step energy subtracted by the
                        // step below in the previous run; adding it back here keeps that
                        // subtraction from being applied twice. This changes the caller's list in
                        // place.
                        newDailySumEnergyExpenditure.get(newDailySumEnergyExpenditure.size() - 2).value += patientDB.selectDailySumSteps(DataUtils.getEndDayTime(endDate.getTime())).energy;
                    }
                    break;
                case MoveForward:
                default:
                    newDailySumEnergyExpenditure = patientDB.selectDailySumEnergyExpenditure(DataUtils.getStartDayTime(startDate.getTime()), DataUtils.getEndDayTime(endDate.getTime()));
                    break;
            }
        }

        // Takes the stored step energy of the window's end day out of the entry at size() - 2, so
        // the list needs at least two entries. For example, a value of 500 with 120 step energy
        // becomes 380.
        stepsEnergy = patientDB.selectDailySumSteps(DataUtils.getEndDayTime(endDate.getTime())).energy;
        newDailySumEnergyExpenditure.get(newDailySumEnergyExpenditure.size() - 2).value -= stepsEnergy;

        if (isCancelled()) {
            return null;
        }

        NotificationDataHolder nData = patientDB.getNotificationData(currentDate);

        if (isCancelled()) {
            return null;
        }

        float max = 0, tmp;

        // The peak skips the last two entries; the entry at size() - 2 joins the maximum
        // separately below, with its step energy added back.
        for (int i = 0, N = newDailySumEnergyExpenditure.size() - 2; i < N; i++) {
            tmp = (float) newDailySumEnergyExpenditure.get(i).value;
            if (tmp > max) {
                max = tmp;
            }

            if (isCancelled()) {
                return null;
            }
        }

        if (lastDayIsToday) {
            // For a window ending today, the step count from the input replaces the stored day
            // sum, so the chart reflects the count at load time.
            stepsEnergy = patientDB.getStepsEnergyExpenditure(todayStepCount);
        }

        if (params[0].loadRemainingExercises) {
            Calendar tmp1 = Calendar.getInstance();
            tmp1.setTime(currentDate);
            remainingExercises = patientDB.selectRemainingMetsRegimeItems(tmp1);
            if (isCancelled()) {
                return null;
            }
        }

        // With the numbers above and stepsEnergy 120, the upper bound is the larger of the earlier
        // peak and 380 + 120 = 500. currentDay is 0 whenever the window starts at currentDate.
        return new LoaderOutputData(newDailySumEnergyExpenditure, new Pair<>(Double.valueOf(0d), Double.valueOf(Math.max(max, newDailySumEnergyExpenditure.get(newDailySumEnergyExpenditure.size() - 2).value + stepsEnergy))), nData, Utils.daysBetween(startDate.getTime(), DataUtils.getStartDayTime(currentDate)), remainingExercises, stepsEnergy);
    }

    @Override
    protected void onPostExecute(LoaderOutputData result) {
        super.onPostExecute(result);
        // A null result comes from a cancellation check above and leaves the page untouched.
        // Otherwise the page refreshes history, notification info, energy distribution and
        // remaining exercises, in that order.
        if (result != null) {
            page.updateHistoryData(result.dailySumEnergyExpenditure, result.minAndMax, result.currentDay, result.lastDayStepsEnergy);
            page.updateRegsInfo(result.notificationData);
            page.updateEnergyDistribution();
            page.updateRemainingExercises(result.remainingExercises);
        }
    }
}

/*
 * Loads the step data and MET activity entries of one day for the exercise input page in the
 * background, then hands both to the page, METs first. For today it uses the step count passed in;
 * for other days it uses the stored daily sum.
 */
package com.elrora.mmm.dataloaders;

import android.widget.Button;
import android.widget.ProgressBar;

import com.elrora.data.DataUtils;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.DailyStepsEnergyDataHolder;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.mmm.action.ExerciseInputPage;

import java.util.Date;
import java.util.List;

public final class ExerciseInputPageMetsDataLoader extends InputPageDataLoader<ExerciseInputPageMetsDataLoader.LoaderInputData, ExerciseInputPageMetsDataLoader.LoaderOutputData> {

    /**
     * Non-static inner class; todayDate is compared with currentDate to decide whether the passed
     * step count applies.
     */
    public final class LoaderInputData extends DataLoader<ExerciseInputPageMetsDataLoader.LoaderInputData, Void, LoaderOutputData>.LoaderInputData {
        public final Date todayDate;
        public final int currentStepCount;

        public LoaderInputData(Date currentDate, Date todayDate, int currentStepCount) {
            super(currentDate);
            this.todayDate = todayDate;
            this.currentStepCount = currentStepCount;
        }
    }

    public final class LoaderOutputData {
        public final DailyStepsEnergyDataHolder steps;
        public final List<MetsItemDataDataHolder> mets;

        public LoaderOutputData(DailyStepsEnergyDataHolder steps, List<MetsItemDataDataHolder> mets) {
            this.steps = steps;
            this.mets = mets;
        }
    }

    private final ExerciseInputPage page;

    public ExerciseInputPageMetsDataLoader(ExerciseInputPage page, Button addButton, PatientDBHelper patientDB, ProgressBar... progressBars) {
        super(addButton, patientDB, progressBars);
        this.page = page;
    }

    @Override
    protected LoaderOutputData doInBackground(LoaderInputData... params) {
        Date currentDate = params[0].currentDate;
        Date todayDate = params[0].todayDate;

        // Both the steps lookup and the METs query use this same span, from the start to the end
        // of currentDate.
        Date currentDateStartDayTime = DataUtils.getStartDayTime(currentDate);
        Date currentDateEndDayTime = DataUtils.getEndDayTime(currentDate);

        int todayStepCount = params[0].currentStepCount;

        if (isCancelled()) {
            return null;
        }

        DailyStepsEnergyDataHolder steps;

        // Date.equals compares exact milliseconds, so the passed count is used only when both
        // dates hold the same instant.
        if (currentDate.equals(todayDate)) {
            // Energy is computed from the passed count, while measureEventID is still read from
            // the stored row for the day's end time.
            steps = new DailyStepsEnergyDataHolder(todayStepCount, patientDB.getStepsEnergyExpenditure(todayStepCount), patientDB.selectDailySumSteps(currentDateEndDayTime).measureEventID, currentDateEndDayTime);
        } else {
            steps = patientDB.selectDailySumSteps(currentDateEndDayTime);
        }

        if (isCancelled()) {
            return null;
        }

        List<MetsItemDataDataHolder> mets = patientDB.selectMyMetsData(currentDateStartDayTime, currentDateEndDayTime);

        if (isCancelled()) {
            return null;
        }

        return new LoaderOutputData(steps, mets);
    }

    @Override
    protected void onPostExecute(LoaderOutputData result) {
        super.onPostExecute(result);
        // Null means a cancellation check returned early, so no update is made.
        if (result != null) {
            page.updateMets(result.mets);
            page.updateSteps(result.steps);
        }
    }
}

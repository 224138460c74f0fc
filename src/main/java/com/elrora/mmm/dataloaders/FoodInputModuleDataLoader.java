/*
 * Loads one day's meal data in the background for the food input module: measure events in the day
 * span, an energy map keyed by String for the same span, and the maximum allowed calorie intake
 * for the date. The whole result object is then passed to the module's updateMealSelector.
 */
package com.elrora.mmm.dataloaders;

import android.widget.ProgressBar;

import com.elrora.data.DataUtils;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.MealEnergyDataHolder;
import com.elrora.data.dataholders.MeasureEventDataHolder;
import com.elrora.mmm.action.FoodInputModule;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FoodInputModuleDataLoader extends DataLoader<FoodInputModuleDataLoader.LoaderInputData, Void, FoodInputModuleDataLoader.LoaderOutputData>{

    /**
     * Carries only the current date; as a non-static inner class it is created through a loader
     * instance.
     */
    public class LoaderInputData extends DataLoader<FoodInputModuleDataLoader.LoaderInputData, Void, LoaderOutputData>.LoaderInputData {
        public LoaderInputData(Date currentDate) {
            super(currentDate);
        }
    }

    public final class LoaderOutputData {
        public final List<MeasureEventDataHolder> mealEvents;
        public final HashMap<String, MealEnergyDataHolder> energyList;
        public final double maxAllowedCalorieIntake;

        public LoaderOutputData(double maxAllowedCalorieIntake, List<MeasureEventDataHolder> mealEvents, HashMap<String, MealEnergyDataHolder> energyList) {
            this.mealEvents = mealEvents;
            this.energyList = energyList;
            this.maxAllowedCalorieIntake = maxAllowedCalorieIntake;
        }
    }

    private final FoodInputModule page;

    public FoodInputModuleDataLoader(FoodInputModule page, PatientDBHelper patientDB, ProgressBar... progressBars) {
        super(patientDB, progressBars);
        this.page = page;
    }

    @Override
    protected LoaderOutputData doInBackground(LoaderInputData... params) {
        Date currentDate = params[0].currentDate;

        // The two calendars hold the start and end instants of currentDate and bound both range
        // queries below.
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();

        startCal.setTimeInMillis(DataUtils.getStartDayTime(currentDate).getTime());

        // Each cancellation check returns null, so onPostExecute makes no update for a cancelled
        // run.
        if (isCancelled()) {
            return null;
        }

        endCal.setTimeInMillis(DataUtils.getEndDayTime(currentDate).getTime());

        if (isCancelled()) {
            return null;
        }

        List<MeasureEventDataHolder> mealEvents = patientDB.selectMeasureEvent(startCal.getTime(), endCal.getTime());

        if (isCancelled()) {
            return null;
        }

        HashMap<String, MealEnergyDataHolder> energyList = patientDB.getEnergyList(startCal.getTime(), endCal.getTime());

        if (isCancelled()) {
            return null;
        }

        // Unlike the two range queries, this lookup takes the raw current date rather than its day
        // bounds.
        double maxAllowedCalorieIntake = patientDB.selectMaxAllowedCalorieIntake(currentDate);

        if (isCancelled()) {
            return null;
        }

        return new LoaderOutputData(maxAllowedCalorieIntake, mealEvents, energyList);
    }

    @Override
    protected void onPostExecute(LoaderOutputData result) {
        super.onPostExecute(result);
        // The module gets the whole result rather than its separate fields.
        if (result != null) {
            page.updateMealSelector(result);
        }
    }
}

package com.elrora.mmm.listener;

import com.elrora.data.WeekDay;

/**
 * Receives the week day the user picked in the week plan.
 */
public interface ExercisesWeekPlanListener {
    /**
     * Implements for the listener of week plan
     * @param day - the selected week day
     */
    public void onWeekDayClick(WeekDay day);
}

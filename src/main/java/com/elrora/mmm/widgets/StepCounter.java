package com.elrora.mmm.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrora.mmm.R;
import com.elrora.mmm.Utils;

/**
 * Vertical layout that shows a step count and an energy value from the step_counter layout.
 */
public class StepCounter extends LinearLayout {

    /**
     * The matching measure event id.
     */
    public String measureEventId = "";
    private TextView stepCountText;
    private TextView calorieText;

    /**
     * Inflates nothing, so both text views stay null. The setters work only after the AttributeSet
     * constructor.
     */
    public StepCounter(Context context) {
        super(context);
    }

    public StepCounter(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.step_counter, this, true);
        load();
    }

    /**
     * Sets the input stepCount to the text part of the stepcounter.
     * Uses R.string.step as resource string.
     *
     * @param stepCount The number of steps taken.
     */
    public void setStepCount(int stepCount) {
        // R.string.step is used as a format string whose single argument is the formatted count.
        stepCountText.setText(String.format(getContext().getResources().getString(R.string.step), Utils.formatInteger(stepCount)));
    }

    public void setEnergyValue(double energyValue, int numDecimals) {
        calorieText.setText(Utils.formatValue(energyValue, numDecimals));
    }

    /**
     * Looks up the text views from the inflated layout.
     */
    private void load() {
        stepCountText = (TextView) findViewById(R.id.sc_steps_count);
        calorieText = (TextView) findViewById(R.id.sc_energy_value);
    }
}

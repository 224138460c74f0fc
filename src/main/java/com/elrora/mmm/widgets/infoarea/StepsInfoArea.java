/*
 * Displays step progress: a remaining-steps message, an energy bar drawn as steps done out of
 * steps needed, and the steps done count, plus a nested registrations area fed through
 * updateRegsInfo. Both constructors inflate steps_info_area and cache its child views and the two
 * message texts.
 */
package com.elrora.mmm.widgets.infoarea;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.widgets.CustomTextView;
import com.elrora.mmm.widgets.IntakeEnergyBar;

public class StepsInfoArea extends LinearLayout {

	private IntakeEnergyBar progressBar;
	private CustomTextView steps;
	private TextView stepsRemaining;

	private CharSequence left, toFar;

	private HomePageRegsArea regsArea;

	public StepsInfoArea(Context context) {
		super(context);
		initView();
	}

	public StepsInfoArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.steps_info_area, this);
		progressBar = (IntakeEnergyBar) findViewById(R.id.sia_energy_bar);
		steps = (CustomTextView) findViewById(R.id.stepsPassed);
		stepsRemaining = (TextView) findViewById(R.id.stepsRemainingText);
		// Read once here so each update only formats them.
		left = getResources().getText(R.string.step_counter_left);
		toFar = getResources().getText(R.string.step_counter_to_far);
		regsArea = (HomePageRegsArea) findViewById(R.id.regs_area);
	}

	public void updateStepsData(int stepsNeeded, int stepsDone) {
		int delta = stepsNeeded - stepsDone;
		// At or past the goal (10000 needed, 10200 done, delta -200) the fixed message is shown;
		// otherwise 7500 done gives 2500, formatted into the template's placeholder.
		if (delta <= 0) {
			stepsRemaining.setText(toFar);
		} else {
			stepsRemaining
					.setText(TextUtils.expandTemplate(left,
							Utils.formatInteger(delta)));
		}
		// Cleared before the new maximum and current value are set, then the bar's area is redrawn
		// using this layout's height.
		progressBar.clear();
		progressBar.setMaxEnergy(stepsNeeded);
		progressBar.setCurrentEnergy(stepsDone);
		progressBar.invalidate(0, 0, progressBar.getWidth(),
				getHeight());
		steps.setText(Utils.formatInteger(stepsDone));
	}

	public void updateRegsInfo(int nextStarleftRegs, int regsCount,
			int lightStarsCount) {
		regsArea.updateRegsInfo(nextStarleftRegs, regsCount, lightStarsCount);
	}

}

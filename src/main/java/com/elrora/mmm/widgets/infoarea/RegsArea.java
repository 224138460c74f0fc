/*
 * Shows registration progress: a group of completion views when no registrations are left,
 * otherwise a remaining count, plus today's remaining count and a Stars row. Each constructor
 * inflates regs_area into this layout and then wraps the inflated stars container, so callers only
 * need updateRegsInfo and setLeftRegsText.
 */
package com.elrora.mmm.widgets.infoarea;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.business.Stars;

public class RegsArea extends RelativeLayout {

	private Stars stars;

	public RegsArea(Context context) {
		super(context);
		initInflance(context);
		loadViews();
	}

	public RegsArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		initInflance(context);
		loadViews();
	}

	public RegsArea(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initInflance(context);
		loadViews();
	}

	/**
	 * Runs after inflation so R.id.stars can be found; in the layout editor's edit mode stars
	 * stays null.
	 */
	private void loadViews() {
		if (!isInEditMode()) {
			stars = new Stars(((LinearLayout) findViewById(R.id.stars)));
		}
	}

	protected void initInflance(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.regs_area, this);
	}

	/**
	 * leftRegs 0 shows the three completion views and hides the left label and count; leftRegs 3
	 * does the reverse and shows the formatted 3; a negative value hides both groups.
	 * todayLeftRegs is always written, and stars always receives the lit count.
	 */
	public void updateRegsInfo(int leftRegs, int todayLeftRegs,
			int lightStarsCount) {
		int completeStarVisibility;
		if (leftRegs == 0) {
			completeStarVisibility = View.VISIBLE;
		} else {
			completeStarVisibility = View.GONE;
		}
		findViewById(R.id.fia_complete_star).setVisibility(
				completeStarVisibility);
		findViewById(R.id.fia_complete_light_text).setVisibility(
				completeStarVisibility);
		findViewById(R.id.fia_complete_dark_text).setVisibility(
				completeStarVisibility);
		int i;
		if (leftRegs > 0) {
			i = View.VISIBLE;
		} else {
			i = View.GONE;
		}
		findViewById(R.id.food_left_text).setVisibility(i);
		TextView foodRegsText = (TextView) findViewById(R.id.fia_food_left_regs_count);
		foodRegsText.setVisibility(i);
		foodRegsText.setText(Utils.formatInteger(leftRegs));
		TextView leftRegsText = (TextView) findViewById(R.id.fia_today_left_regs_count);
		leftRegsText.setText(Utils.formatInteger(todayLeftRegs));
		stars.setLightStarsCount(lightStarsCount);
	}
	
	/**
	 * Replaces the label beside the remaining count, which updateRegsInfo only shows or hides.
	 */
	public void setLeftRegsText(CharSequence text){
		((TextView) findViewById(R.id.food_left_text)).setText(text);
	}

}

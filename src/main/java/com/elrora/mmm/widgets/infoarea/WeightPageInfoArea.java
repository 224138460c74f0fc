/*
 * Weight-page header: inflates weightpage_info_area, sets up the inherited plan chart, and
 * forwards registration updates to an embedded RegsArea whose label is replaced with the weight
 * text.
 */
package com.elrora.mmm.widgets.infoarea;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrora.mmm.R;

public class WeightPageInfoArea extends HomePageInfoArea {

	public ProgressBar progressBar;

	private RegsArea regsArea;

	private TextView chartTitle;
	
	public WeightPageInfoArea(Context context) {
		super(context);
		initView();
	}

	public WeightPageInfoArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * Overrides the inherited setup; each constructor here calls it after super.
	 */
	@Override
	protected void initView() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.weightpage_info_area, this);
		initPlanChart();
		regsArea = (RegsArea) findViewById(R.id.regs_area_weight);
		regsArea.setLeftRegsText(getResources().getText(R.string.weight_reg_left));
		progressBar = (ProgressBar) findViewById(R.id.wia_progress_bar);
		chartTitle = (TextView) findViewById(R.id.wia_chart_title);
	}

	@Override
	public void updateRegsInfo(int leftRegs, int todayLeftRegs,
			int lightStarsCount) {
		regsArea.updateRegsInfo(leftRegs, todayLeftRegs, lightStarsCount);
	}

	/**
	 * Null clears the title; nothing happens if the layout has no title view.
	 */
	public void setChartTitle(String title) {
		if (chartTitle != null) {
			if (title == null) {
				chartTitle.setText("");
			} else {
				chartTitle.setText(title);
			}
		}
	}
}

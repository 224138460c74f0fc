/*
 * A compound view for energy data that inflates its layout with a bar chart, a pie chart, a
 * registrations area, an energy value and two public progress bars. The bar chart and pie chart
 * sit in a RealViewSwitcher of swipeable screens, and a PageIndicator tracks which screen is
 * shown. This class listens for screen switches so the indicator follows swipes. The provider
 * setters feed only the bar chart; callers reach the pie chart through getPieChart.
 */
package com.elrora.mmm.widgets.infoarea;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.provider.DataChartProvider;
import com.elrora.mmm.provider.InfoCloudDataProvider;
import com.elrora.mmm.widgets.PageIndicator;
import com.elrora.mmm.widgets.PieChart;
import com.elrora.mmm.widgets.RealViewSwitcher;
import com.elrora.mmm.widgets.chart.BarChart;

public class METInfoArea extends LinearLayout implements RealViewSwitcher.OnScreenSwitchListener {
  private BarChart barChart;
  private PieChart pieChart;
  private RegsArea regsArea;
  private RealViewSwitcher rvs;
  private PageIndicator pageIndicator;
  private TextView energyValue;
  public ProgressBar progressBar;
  private TextView chartTitleText;
  public ProgressBar progressBar2;

  public METInfoArea(Context context) {
    super(context);
    loadViews();
  }

  public METInfoArea(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadViews();
  }

  private void loadViews() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    inflater.inflate(R.layout.met_info_area, this);
    barChart = (BarChart) findViewById(R.id.mia_chart);
    pieChart = (PieChart) findViewById(R.id.fip_area_pie_chart);
    // The outer circle is off for this pie.
    pieChart.setShowOuterCircle(false);
    progressBar = (ProgressBar) findViewById(R.id.mia_progress_bar);
    progressBar2 = (ProgressBar) findViewById(R.id.mia_progress_bar_distr);
    
    
    // The pie's carb slice takes the step colours and its protein slice the MET colours.
    pieChart.setCarbPenColor(getResources().getColor(R.color.piechart_steps_pen_color));
    pieChart.setCarbFillColor(getResources().getColor(R.color.piechart_steps_fill_color));
    pieChart.setCarbShadeFillColor(getResources().getColor(R.color.piechart_steps_shade_fill_color));
    pieChart.setProtPenColor(getResources().getColor(R.color.piechart_mets_pen_color));
    pieChart.setProtFillColor(getResources().getColor(R.color.piechart_mets_fill_color));
    pieChart.setProtShadeFillColor(getResources().getColor(R.color.piechart_mets_shade_fill_color));    
    // The fat slice gets only a pen colour, which is the same MET pen colour as the protein slice;
    // its fill colours are left unset.
    pieChart.setFatPenColor(getResources().getColor(R.color.piechart_mets_pen_color));   
    regsArea = (RegsArea) findViewById(R.id.regs_area);
    // The regs area shows the MET-specific "left" wording instead of its own.
    regsArea.setLeftRegsText(getResources().getText(R.string.met_reg_left));
    energyValue = (TextView) findViewById(R.id.mia_calories_value);
    rvs = (RealViewSwitcher) findViewById(R.id.mia_rvs);
    rvs.setOnScreenSwitchListener(this);
    pageIndicator = (PageIndicator) findViewById(R.id.area_switcher);
    // The page count is taken from the switcher's children once, at inflation, and the indicator
    // starts on the first page.
    pageIndicator.setPageCount(rvs.getChildCount());
    pageIndicator.setCurrentpage(0);
    chartTitleText = (TextView) findViewById(R.id.mia_chart_title);
  }

  public METInfoArea(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    loadViews();
  }

  public void setProvider(DataChartProvider provider) {
    barChart.setProvider(provider);
    if (provider != null) {
      chartTitleText.setText(provider.getChartTitle());
    }
  }

  public void setCloudDataProvider(InfoCloudDataProvider provider) {
    barChart.setCloudDataProvider(provider);
  }

  public BarChart getDataChart() {
    return barChart;
  }

  public PieChart getPieChart() {
    return pieChart;
  }

  public void updateRegsInfo(int leftRegs, int todayLeftRegs, int lightStarsCount) {
    // All three counts are forwarded unchanged in the same order to RegsArea.
    regsArea.updateRegsInfo(leftRegs, todayLeftRegs, lightStarsCount);
  }

  public void setEnergyValue(double energy, int numDecimals) {
    energyValue.setText(Utils.formatValue(energy, numDecimals));
  }

  /**
   * Called by the switcher after a swipe; it only updates the indicator when the page actually
   * changed.
   */
  public void onScreenSwitched(int screenIndex) {
    if (screenIndex != pageIndicator.getCurrentPage())
      pageIndicator.setCurrentpage(screenIndex);
  }
}

/*
 * A compound view that inflates the insulin layout and holds a bar chart, a total value, a unit
 * label, a chart title and a progress bar. setProvider both stores the provider and hands it to
 * the chart, and also sets the title from it. setInsulinValue and updateUnitText read decimals and
 * the unit from the stored provider without a null check, so setProvider must be called with a
 * non-null provider before either of them. progressBar is public so callers can show or hide it
 * directly.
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
import com.elrora.mmm.widgets.chart.BarChart;

public class InsulinInfoArea extends LinearLayout {
  private BarChart barChart;
  private TextView units;
  private TextView insulinUnitText;
  private TextView chartTitleText;
  public ProgressBar progressBar;
  /**
   * Kept so later value and unit updates can format with the provider's decimals and unit name.
   */
  private DataChartProvider provider;

  public InsulinInfoArea(Context context) {
    super(context);
    loadViews();
  }

  private void loadViews() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    inflater.inflate(R.layout.insulin_info_area, this);
    barChart = (BarChart) findViewById(R.id.ins_chart);
    progressBar = (ProgressBar) findViewById(R.id.iia_progress_bar);

    units = (TextView) findViewById(R.id.ins_total);
    insulinUnitText = (TextView) findViewById(R.id.bolus_insulin_unit_text);
    chartTitleText = (TextView) findViewById(R.id.ins_chart_title);
  }

  public InsulinInfoArea(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadViews();
  }

  public void setProvider(DataChartProvider provider) {
    this.provider = provider;
    barChart.setProvider(provider);
    if (this.provider != null) {
      // The title is read once, here; a later change in the provider's title is not picked up
      // until setProvider is called again.
      chartTitleText.setText(this.provider.getChartTitle());
    }
  }

  public void setCloudDataProvider(InfoCloudDataProvider provider) {
    barChart.setCloudDataProvider(provider);
  }

  public BarChart getDataChart() {
    return barChart;
  }

  public void setInsulinValue(double unitsVal) {
    // The decimal count comes from the provider, so the total matches the chart's number format.
    units.setText(Utils.formatValue(unitsVal, provider.unitDecimals()));
  }

  public void updateUnitText() {
    insulinUnitText.setText(provider.unitString());
  }

  public InsulinInfoArea(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    loadViews();
  }
}

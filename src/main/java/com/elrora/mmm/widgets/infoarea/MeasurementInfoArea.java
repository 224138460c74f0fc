/*
 * A compound view for a measurement chart that inflates a layout chosen by getLayoutId. That
 * layout holds a burndown chart, a title, a progress bar and a registrations area. The constructor
 * that takes a provider also reads styled colour attributes and stores the provider before
 * inflation, so the chart gets that provider straight away. The one-argument constructor leaves
 * the provider null until setProvider is called. The other methods forward the day count, current
 * day, name and info-cloud provider to the chart, and invalidateChart forces it to rebuild and
 * redraw.
 */
package com.elrora.mmm.widgets.infoarea;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.provider.DataChartProvider;
import com.elrora.mmm.provider.InfoCloudDataProvider;
import com.elrora.mmm.widgets.chart.BurndownChart;
import com.elrora.mmm.widgets.chart.DataChart;

public class MeasurementInfoArea extends LinearLayout {
  private DataChart dataChart;
  private TextView titleView;
  private RegsArea regsArea;
  /**
   * Opaque ARGB defaults that stay in effect when the matching style attribute is absent.
   */
  private int typeDefaultColor = 0xffd0d0f0;
  private int typeDefaultStrokeColor = 0xff8898b8;
  private int typeSelectedColor = 0xff8898b8;
  private int typeSelectedStrokeColor = 0xff9090b0;
  public ProgressBar progressBar;
  private InfoCloudDataProvider infoCloudDataProvider;
  private DataChartProvider provider;

  public MeasurementInfoArea(Context context) {
    super(context);
    initViews();
  }

  /**
   * The provider is assigned before initViews, because initViews hands this field to the chart.
   */
  public MeasurementInfoArea(Context context, AttributeSet attrs, DataChartProvider provider) {
    super(context, attrs);
    this.provider = provider;
    initAttributes(context, attrs);
    initViews();
  }

  private void initAttributes(Context context, AttributeSet attrs)
  {

    // Only the attributes actually present in attrs are visited, so unset ones keep their field
    // defaults.
    TypedArray typedArray=context.obtainStyledAttributes(attrs, R.styleable.dataChartWidget);
    int attrCount=typedArray.getIndexCount();
    for (int i = 0; i < attrCount; i++) {
      int attr=typedArray.getIndex(i);
      switch (attr){
        case R.styleable.dataChartWidget_typeDefaultColor:
          setTypeDefaultColor(typedArray.getColor(attr, 0xd0d0f0));
          break;
        case R.styleable.dataChartWidget_typeDefaultStrokeColor:
          setTypeDefaultStrokeColor(typedArray.getColor(attr, 0xd8e8f8));
          break;
        case R.styleable.dataChartWidget_typeSelectedColor:
          setTypeSelectedColor(typedArray.getColor(attr, 0x8898b8));
          break;
        case R.styleable.dataChartWidget_typeSelectedStrokeColor:
          setTypeSelectedStrokeColor(typedArray.getColor(attr, 0x9090b0));
          break;

      }
    }
    // Returns the TypedArray to the framework once all values are read.
    typedArray.recycle();
  }

  public void initViews() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    // A subclass can override getLayoutId to swap the layout, but that layout must still contain
    // data_chart as a BurndownChart, plus the title, progress bar and regs_area ids.
    inflater.inflate(getLayoutId(), this);
    dataChart = (BurndownChart) findViewById(R.id.data_chart);
    dataChart.setProvider(provider);
    progressBar = (ProgressBar) findViewById(R.id.ma_progress_bar);
    titleView = (TextView) findViewById(R.id.bgic_title);

    regsArea = (RegsArea) findViewById(R.id.regs_area);
  }

  protected int getLayoutId() {
    return R.layout.measurement_area;
  }

  public void updateRegsInfo(int leftRegs, int todayLeftRegs, int lightStarsCount) {
    regsArea.updateRegsInfo(leftRegs,  todayLeftRegs,  lightStarsCount);
  }

  public void setLeftRegsText(CharSequence text) {
    regsArea.setLeftRegsText(text);
  }

  public void initRoundWidgets(int roundWidgetsCount) {
    int margin = Utils.toPixels(8.0F, getResources());
    int size = margin;
    LayoutParams lp = new LinearLayout.LayoutParams(size, size);
    lp.setMargins(margin, 0, 0, 0);
  }

  public String getTitle() {
    // Casts the title's text to String, so the TextView must hold plain text.
    return (String) titleView.getText();
  }

  public int getTypeDefaultColor() {
    return typeDefaultColor;
  }

  public void setTypeDefaultColor(int typeDefaultColor) {
    this.typeDefaultColor = typeDefaultColor;
  }

  public int getTypeDefaultStrokeColor() {
    return typeDefaultStrokeColor;
  }

  public void setTypeDefaultStrokeColor(int typeDefaultStrokeColor) {
    this.typeDefaultStrokeColor = typeDefaultStrokeColor;
  }

  public int getTypeSelectedColor() {
    return typeSelectedColor;
  }

  public void setTypeSelectedColor(int typeSelectedColor) {
    this.typeSelectedColor = typeSelectedColor;
  }

  public int getTypeSelectedStrokeColor() {
    return typeSelectedStrokeColor;
  }

  public void setTypeSelectedStrokeColor(int typeSelectedStrokeColor) {
    this.typeSelectedStrokeColor = typeSelectedStrokeColor;
  }

  public InfoCloudDataProvider getInfoCloudDataProvider() {
    return infoCloudDataProvider;
  }

  public void setInfoCloudDataProvider(InfoCloudDataProvider infoCloudDataProvider) {
    // Kept both here and on the chart so callers can read it back through the getter.
    this.infoCloudDataProvider = infoCloudDataProvider;
    dataChart.setCloudDataProvider(infoCloudDataProvider);
  }

  public void setProvider(DataChartProvider provider) {
    // Unlike the constructor, this does not replace the stored provider field; it only updates the
    // chart and the title.
    dataChart.setProvider(provider);
    if (provider != null)
      titleView.setText(provider.getChartTitle());
  }

  public void setCurrentDayNumber(int currentDayNumber) {
    dataChart.setCurrentDay(currentDayNumber);
  }

  public void setDaysNumber(int daysNumber) {
    dataChart.setDaysNumber(daysNumber);
  }

  public void setName(String name) {
    // Sets the chart's public name field directly; it takes effect on the chart's next redraw.
    dataChart.name = name;
  }

  public void invalidateChart() {
    // Forces a layout pass, then a widget rebuild, then a repaint of the whole chart, so new
    // settings show at once.
    dataChart.forceLayout();
    dataChart.forceWidget();
    dataChart.invalidate(0, 0, dataChart.getWidth(), dataChart.getHeight());

  }
}

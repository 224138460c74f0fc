/*
 * Extends GoalManagementArea with a food panel: a bar chart with its own info cloud, a regs area,
 * macronutrient gram totals, and a screen switcher tracked by a page indicator. The views come
 * from the layout inflated in initInflance and are looked up in loadViews after the superclass
 * constructor returns. Chart data comes from whatever provider setDataChartProvider installs. The
 * updateChartState overloads set the day range or force a redraw.
 */
package com.elrora.mmm.widgets.infoarea;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrora.data.dataholders.FoodCompositionDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.provider.DataChartProvider;
import com.elrora.mmm.provider.InfoCloudDataProvider;
import com.elrora.mmm.widgets.GoalManagementArea;
import com.elrora.mmm.widgets.PageIndicator;
import com.elrora.mmm.widgets.RealViewSwitcher;
import com.elrora.mmm.widgets.chart.BarChart;

public class FoodModuleInfoArea extends GoalManagementArea implements RealViewSwitcher.OnScreenSwitchListener {

	private RegsArea regsArea;
	public ProgressBar foodModuleInfoAreaProgressBar;

	private BarChart barChart;
	private RealViewSwitcher rvs;
	private PageIndicator pageIndicator;
	private TextView chartTitleText;
	private TextView totalGramCarbText;
	private TextView totalGramProtText;
	private TextView totalGramFatText;

	public FoodModuleInfoArea(Context context) {
		super(context);
		loadViews();
	}

	public FoodModuleInfoArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadViews();
	}

	public FoodModuleInfoArea(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadViews();
	}

	/**
	 * Every lookup here is used without a null check, so foodmodule_info_area must already be
	 * inflated and must contain each id.
	 */
	private void loadViews() {

		barChart = (BarChart) findViewById(R.id.fia_chart);
		barChart.setCloudDataProvider(new InfoCloudDataProvider() {

			@Override
			public CharSequence[] getDataForCloud(String... inputs) {
				String value = inputs[0];
				// Drops everything from the first dot onward: "123.45" becomes "123", while "80"
				// stays "80".
				if (value.contains(".")) {
					value = value.substring(0, value.indexOf("."));
				}
				CharSequence[] ret = new CharSequence[2];
				ret[0] = TextUtils.expandTemplate(FoodModuleInfoArea.this.getResources().getText(R.string.bc_info_cloud_vale),
						value);
				// inputs[1] is the unit, so the chart must pass at least two strings.
				ret[1] = TextUtils.expandTemplate(FoodModuleInfoArea.this.getResources().getText(R.string.bc_info_cloud_unit),
						inputs[1]);
				return ret;
			}
		});
		regsArea = (RegsArea) findViewById(R.id.regs_area);
		regsArea.setLeftRegsText(getResources().getText(R.string.fp_reg_left));

		foodModuleInfoAreaProgressBar = (ProgressBar) findViewById(R.id.fmia_progress_bar);

		((TextView) findViewById(R.id.fia_wimf_title_gram)).setText(String.format(
				getResources().getString(R.string.fp_wats_in_my_meal), getResources().getString(R.string.fp_my_food)));

		setMealTypeToAreaTitle(getResources().getString(R.string.fp_my_food));
		rvs = (RealViewSwitcher) findViewById(R.id.fim_rvs);
		rvs.setOnScreenSwitchListener(this);

		pageIndicator = (PageIndicator) findViewById(R.id.area_switcher);
		// The page count equals the number of switcher children at load time, and page 1 is shown
		// first.
		pageIndicator.setPageCount(rvs.getChildCount());
		pageIndicator.setCurrentpage(1);

		chartTitleText = (TextView) findViewById(R.id.fia_chart_title);

		totalGramCarbText = (TextView) findViewById(R.id.fia_wimf_gram_carb_value);
		totalGramProtText = (TextView) findViewById(R.id.fia_wimf_gram_prot_value);
		totalGramFatText = (TextView) findViewById(R.id.fia_wimf_gram_fat_value);
	}

	public void setGramDistribution(FoodCompositionDataHolder composition, UnitDataHolder gramUnit) {
		// Each total is the gram value formatted with the unit's decimals, followed by a space and
		// the unit name; composition and gramUnit must be non-null.
		totalGramCarbText.setText(Utils.formatValue(composition.getCarbGram(), gramUnit.getDecimals()) + " " + gramUnit.getName());
		totalGramProtText.setText(Utils.formatValue(composition.getProtGram(), gramUnit.getDecimals()) + " " + gramUnit.getName());
		totalGramFatText.setText(Utils.formatValue(composition.getFatGram(), gramUnit.getDecimals()) + " " + gramUnit.getName());
	}

	/**
	 * Just add the energy value to the energy section and the intake goal bar.
	 * 
	 * @param energyValue
	 * @param energyUnit
	 */

	public void addMealIntake(double energyValue, UnitDataHolder energyUnit) {
		// The goal energy is passed back unchanged, so only the intake side changes.
		setGoalEnergy(getGoalEnergy(), energyValue);
		setEnergySectionValue(energyValue, energyUnit);
	}

	public void clear() {
		intakeEnergyBar.clear();
		rvs.setCurrentScreen(1);
		// onScreenSwitched is called directly so that the indicator moves to page 1 together with
		// the switcher.
		onScreenSwitched(1);
	}

	@Override
	protected void initInflance(Context context) {

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.foodmodule_info_area, this);
	}

	public void updateRegsInfo(int foodLeftRegs, int todayLeftRegs, int lightStarsCount) {
		regsArea.updateRegsInfo(foodLeftRegs, todayLeftRegs, lightStarsCount);
	}

	public void setDataChartProvider(DataChartProvider provider) {
		barChart.setProvider(provider);
		// A null provider is still passed to the chart, but the title text keeps its previous
		// value.
		if (provider != null) {
			chartTitleText.setText(provider.getChartTitle());
		}
	}

	public void updateChartState() {
		barChart.forceWidget();
		// Invalidates the chart's full bounds after forceWidget so that the new state is drawn.
		barChart.invalidate(0, 0, barChart.getWidth(), barChart.getHeight());
	}

	public void updateChartState(int days, int currentDay) {
		// No redraw is requested here, unlike in the no-argument overload.
		barChart.setDaysNumber(days);
		barChart.setCurrentDay(currentDay);

	}

	@Override
	public void onScreenSwitched(int screenIndex) {
		// The indicator is set only when its page differs from the switched screen index.
		if (screenIndex != pageIndicator.getCurrentPage()) {
			pageIndicator.setCurrentpage(screenIndex);
		}
	}
}

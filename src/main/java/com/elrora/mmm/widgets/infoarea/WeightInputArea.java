/*
 * Weight variant of MeasurementInfoArea that only changes the inflated layout, returning
 * weight_info_area from getLayoutId; construction and data handling stay in the superclass.
 */
package com.elrora.mmm.widgets.infoarea;

import android.content.Context;
import android.util.AttributeSet;

import com.elrora.mmm.R;
import com.elrora.mmm.provider.DataChartProvider;

public class WeightInputArea extends MeasurementInfoArea {

	public WeightInputArea(Context context) {
		super(context);
	}

	public WeightInputArea(Context context, AttributeSet attrs, DataChartProvider provider) {
		super(context, attrs, provider);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.weight_info_area;
	}
}

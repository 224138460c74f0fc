/*
 * Renders a BarChart into a 340×200 bitmap using real Robolectric graphics, then checks bar
 * colours at sample pixels and where the info cloud landed on the chart's first layer. Data comes
 * from WeekProvider and an anonymous cloud provider. It passes through measure, layout and two
 * onPreDraw/draw passes before the bitmap and the layer's child view are inspected.
 */
package com.elrora.mmm.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Pair;
import android.view.View;

import com.elrora.mmm.provider.DataChartProvider;
import com.elrora.mmm.provider.InfoCloudDataProvider;
import com.elrora.mmm.widgets.chart.BarChart;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarChartTest {

	/**
	 * One value per day, days 1 to 7; the -1 of day 3 is the value the test treats as "no data".
	 */
	private static final double[] WEEK = { 3, 5, -1, 4, 6, 2, 5 };

	private static class WeekProvider implements DataChartProvider {
		public String getChartTitle() { return "Week"; }
		/**
		 * Day numbers are 1-based: day 1 reads WEEK[0] = 3 and day 7 reads WEEK[6] = 5, while day
		 * 0 or 8 would throw ArrayIndexOutOfBoundsException.
		 */
		public double dataByDayNumber(int x) { return WEEK[x - 1]; }
		public String dateByDayNumber(int x) { return "day " + x; }
		public Pair<Double, Double> goalsBounds() { return new Pair<Double, Double>(2.0, 4.0); }
		/**
		 * The WEEK values in order with day 3's -1 left out, six in all.
		 */
		public List<Double> filteredData() { return Arrays.asList(3.0, 5.0, 4.0, 6.0, 2.0, 5.0); }
		public boolean dataAvailable() { return true; }
		public int unitDecimals() { return 0; }
		public String unitString() { return "kg"; }
		/**
		 * The range 0 to 6 spans the largest value, 6 on day 5, so no bar is taller than the
		 * range.
		 */
		public Pair<Double, Double> getMinAndMaxValues() { return new Pair<Double, Double>(0.0, 6.0); }
	}

	@Test
	public void barChartDrawsItsBarsAndPlacesTheCloudOfTheCurrentDayOnItsLayer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BarChart chart = new BarChart(activity);
		chart.setProvider(new WeekProvider());
		chart.setCloudDataProvider(new InfoCloudDataProvider() {
			public CharSequence[] getDataForCloud(String... unitStrings) {
				// Joins the first two unit strings it is given, so the chart must pass at least
				// two or this throws ArrayIndexOutOfBoundsException.
				return new CharSequence[] { unitStrings[0] + " " + unitStrings[1] };
			}
		});
		chart.setDaysNumber(7);
		chart.setCurrentDay(7);
		// EXACTLY specs pin the chart to the bitmap's 340×200 size, so pixel coordinates in the
		// asserts are chart coordinates.
		chart.measure(View.MeasureSpec.makeMeasureSpec(340, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		chart.layout(0, 0, 340, 200);

		Bitmap bitmap = Bitmap.createBitmap(340, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The cloud's layer is laid out again on the next frame.
		for (int frame = 0; frame < 2; frame++) {
			chart.onPreDraw();
			chart.draw(canvas);
		}

		// Day 7 is the current day: its bar, at the bottom of the last slot, has the current-day colour.
		assertEquals(0xFF41A1DD, bitmap.getPixel(320 - 20, 198));
		// Day 1 has a plain bar, day 3 (no data) none.
		assertEquals(0xFF164A76, bitmap.getPixel(20 + 20, 198));
		// Layer 0's first child is taken as the cloud; the cast to AbstractWidget below relies on
		// that.
		View cloud = chart.layers.get(0).getChildAt(0);
		assertTrue(cloud.getWidth() > 0);
		// The cloud's left edge must equal its x position truncated to int, and its right edge may
		// not pass the 340-pixel chart width.
		assertEquals((int) ((AbstractWidget) cloud).getxPosition(), cloud.getLeft());
		assertTrue(cloud.getRight() <= 340);
	}
}

/*
 * Checks the DataUtils date and unit helpers under Robolectric. Date text must round-trip through
 * parsing and formatting in the yyyy-MM-dd HH:mm:ss layout, sort in time order as plain text, and
 * give the right day bounds and weekdays. Values must also convert between the units the pages
 * offer.
 */
package com.elrora.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataUtilsTest {

	@Test
	public void dateTextRoundTripsSortsAndBoundsTheDay() {
		String text = "2026-03-05 07:08:09";
		Date date = DataUtils.stringToDate(text);
		// formatDate must write exactly the layout stringToDate reads, or stored text would not
		// parse back to the same instant.
		assertEquals(text, DataUtils.formatDate(date));
		assertEquals(date, DataUtils.stringToDate("yyyy-MM-dd HH:mm:ss", text));
		assertEquals(date.getTime(), DataUtils.stringToCalendar(text).getTimeInMillis());
		// SQL compares the stored text, so later times must sort later.
		assertTrue(text.compareTo(DataUtils.formatDate(DataUtils.stringToDate("2026-03-05 10:00:00"))) < 0);

		assertEquals("2026-03-05 00:00:00", DataUtils.formatDate(DataUtils.getStartDayTime(date)));
		// The formatted end bound shows only whole seconds, so the assertion below checks that the
		// hidden milliseconds reach the last instant before midnight.
		assertEquals("2026-03-05 23:59:59", DataUtils.formatDate(DataUtils.getEndDayTime(date)));
		// The end bound takes in every instant of the day.
		assertEquals(DataUtils.stringToDate("2026-03-06 00:00:00").getTime() - 1, DataUtils.getEndDayTime(date).getTime());

		// getWeekDay has overloads for a Date and for a Calendar, and both are checked; the
		// Calendar one is checked on the Sunday three days later.
		assertEquals(WeekDay.Thursday, DataUtils.getWeekDay(date));
		Calendar sunday = Calendar.getInstance();
		sunday.setTime(DataUtils.stringToDate("2026-03-08 12:00:00"));
		assertEquals(WeekDay.Sunday, DataUtils.getWeekDay(sunday));
	}

	@Test(expected = IllegalArgumentException.class)
	public void malformedDateTextIsRejected() {
		DataUtils.stringToDate("5 March 2026");
	}

	@Test
	public void valuesConvertBetweenTheUnitsThePagesOffer() {
		// Glucose converts by a factor of 18, so 5.5 mmol/L × 18 = 99 mg/dL.
		assertEquals(99d, DataUtils.convertValue(5.5, Units.MillimolPerLiter, Units.MilligramsPerDeciliter), 1e-9);
		// Blood pressure is stored in pascal: 95 mmHg is the stored systolic limit 12665.625 Pa.
		assertEquals(12665.625, DataUtils.convertValue(95d, Units.MillimeterHg, Units.Pascal), 1e-6);
		// Mass, length and distance scale by powers of ten: 1.75 kg is 1750 g, 1.75 m is 175 cm
		// and 3200 m is 3.2 km.
		assertEquals(1750d, DataUtils.convertValue(1.75, Units.Kilogram, Units.Gram), 1e-9);
		assertEquals(175d, DataUtils.convertValue(1.75, Units.Meter, Units.Centimeter), 1e-9);
		assertEquals(3.2, DataUtils.convertValue(3200d, Units.Meter, Units.Kilometer), 1e-9);
		// Default values follow the unit they are asked in.
		assertEquals(MeasurementType.FastingBG.getDefaultValue(Units.MillimolPerLiter) * 18d,
				MeasurementType.FastingBG.getDefaultValue(Units.MilligramsPerDeciliter), 1e-9);
	}
}

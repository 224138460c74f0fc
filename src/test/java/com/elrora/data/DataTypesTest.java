/*
 * Checks that stored tags and values map back to the same enum constants, that unknown tags throw
 * IllegalArgumentException, and which default unit each country uses for fasting glucose. The last
 * test runs Signal's filter on a level signal with alternating swings and on a constant one, and
 * fits a straight line with polyfit.
 */
package com.elrora.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.elrora.data.signal.Signal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTypesTest {

	@Test
	public void storedTagsAndNumbersMapBackToTheirConstants() {
		for (MeasurementType type : MeasurementType.values()) {
			// Each constant's tag must lead back to the very same instance, so tags must be unique
			// within the enum.
			assertSame(type, MeasurementType.getTypeByTagName(type.getTagName()));
		}
		for (Units unit : Units.values()) {
			assertSame(unit, Units.getFirstKey(unit.getTagName()));
		}
		// Tags the seeded limits and the blood pressure layouts use.
		assertSame(MeasurementType.FastingBG, MeasurementType.getTypeByTagName("BGFASTING"));
		assertSame(MeasurementType.AllBloodGlucose, MeasurementType.getTypeByTagName("BGALL"));
		assertSame(MeasurementType.SystolicBp, MeasurementType.getTypeByTagName("BPSYS"));
		assertSame(MeasurementType.Pulse, MeasurementType.getTypeByTagName("PULSE"));

		assertSame(WeekDay.Monday, WeekDay.getFirstKey("MONDAY"));
		assertSame(PedometerSensitivity.Medium, PedometerSensitivity.getTypeByValue(15d));
		assertSame(MedicineItemClasses.Insulin, MedicineItemClasses.getFirstKey(1));
		for (CountryDatabaseSelection country : CountryDatabaseSelection.values()) {
			assertSame(country, CountryDatabaseSelection.getFirstKey(country.getValue()));
		}
		assertSame(DayDefinitions.Snack, DayDefinitions.getTypeByTagName("DAYDEFINITION_SNACK"));
		// DayDefinitions falls back to Unknown for a tag it does not know, while MeasurementType
		// and Units throw.
		assertSame(DayDefinitions.Unknown, DayDefinitions.getTypeByTagName("SOMETHING_ELSE"));

		assertSame(Units.MilligramsPerDeciliter,
				DefaultUnits.MeasurementTypeUnits.get(CountryDatabaseSelection.Poland).get(MeasurementType.FastingBG));
		assertSame(Units.MillimolPerLiter,
				DefaultUnits.MeasurementTypeUnits.get(CountryDatabaseSelection.Sweden).get(MeasurementType.FastingBG));
	}

	@Test
	public void unknownTagsAreRejected() {
		try {
			MeasurementType.getTypeByTagName("NOSUCHTAG");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			Units.getFirstKey("NOSUCHUNIT");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void filterKeepsTheLevelAndDropsFastSwingsAndFitFindsTheLine() throws Exception {
		double[] x = new double[40];
		for (int i = 0; i < x.length; i++) {
			// Alternates 81, 79, 81, … around a level of 80.
			x[i] = 80 + (i % 2 == 0 ? 1 : -1);
		}
		double[] filtered = Signal.ButterFiltFilt(x, x.length, 1d / 6, 3);
		// The first and last five samples are skipped, so the edges may stray; inside, the swing
		// must shrink to within 0.05 of 80.
		for (int i = 5; i < 35; i++) {
			assertEquals(80d, filtered[i], 0.05);
		}
		double[] flat = new double[] { 5, 5, 5, 5, 5 };
		// A constant input must come back unchanged.
		assertArrayEquals(flat, Signal.ButterFiltFilt(flat, flat.length, 1d / 6, 3), 1e-9);

		// Times in milliseconds, as the charts pass them.
		double[] t = new double[] { 0, 86400000d, 172800000d, 259200000d };
		double[] y = new double[t.length];
		for (int i = 0; i < t.length; i++) {
			// Falls 0.5 per day: 90, 89.5, 89, 88.5.
			y[i] = 90 - 0.5 * t[i] / 86400000d;
		}
		double[] coeff = new double[2];
		// As the assertions show, coeff[0] holds the intercept and coeff[1] the slope per
		// millisecond.
		Signal.polyfit(t, y, t.length, coeff, 2);
		assertEquals(90d, coeff[0], 1e-9);
		// The slope is about -5.8e-9 per millisecond, so the tolerance is scaled down to 1e-18.
		assertEquals(-0.5 / 86400000d, coeff[1], 1e-18);
	}
}

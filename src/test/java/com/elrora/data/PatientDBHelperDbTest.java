/*
 * Exercises PatientDBHelper against a real SQLite database under Robolectric. Each test gets a new
 * helper and a freshly seeded default patient, then writes through the helper's insert methods and
 * reads the rows back through its select and summary methods. Because the helper lives in a static
 * field, setUp and tearDown clear that field around every test. SynchronizationTest reuses the
 * same two static methods for its own setup.
 */
package com.elrora.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Pair;

import com.elrora.configuration.Configuration;
import com.elrora.configuration.SystemConfigurations;
import com.elrora.configuration.SystemRoles;
import com.elrora.data.dataholders.DayDefinitionDataHolder;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.IntensityItemDataHolder;
import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.dataholders.NonRegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.PrimaryKeyDataHolder;
import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The database jobs through PatientDBHelper, on a new database with a new default patient.
 */
@RunWith(RobolectricTestRunner.class)
public class PatientDBHelperDbTest {

	/**
	 * A Debug configuration for the tests; it contacts no server.
	 */
	static class TestConfiguration extends Configuration {
		TestConfiguration(Context context) {
			// Only the configuration kind, the role and the properties file name carry values;
			// every other string argument is empty.
			super(Configurations.Debug, SystemRoles.LimitedPatient, "", "", "", "", "", "dbtest.properties", "", "", "", "", "", context);
		}

		@Override
		public SystemConfigurations getSystemConfiguration() {
			return SystemConfigurations.Standard;
		}

		@Override
		protected String getRoleFromServer(Context context) {
			// Returns an empty role at once in place of asking a server.
			return "";
		}

		@Override
		protected Logger getLogger() {
			return LoggerFactory.getLogger(TestConfiguration.class);
		}
	}

	/**
	 * A helper on a new database, with the default patient. The helper is a singleton, so the one
	 * of an earlier test is dropped first.
	 */
	static PatientDBHelper newHelperWithPatient() throws Exception {
		// Runs before getInstance so that getInstance builds a new helper over this test's
		// application, rather than returning the one an earlier test left in the static field.
		dropHelper();
		Context context = RuntimeEnvironment.getApplication();
		PatientDBHelper helper = PatientDBHelper.getInstance(context, new TestConfiguration(context));
		// Seeds the default patient; every test below reads values this call sets.
		helper.insertDefaultPatient();
		return helper;
	}

	static void dropHelper() throws Exception {
		// Reaches the private static instance field by reflection. The name must match the field
		// in PatientDBHelper, or getDeclaredField throws NoSuchFieldException.
		Field instance = PatientDBHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		PatientDBHelper helper = (PatientDBHelper) instance.get(null);
		// Closing first releases the earlier database, and clearing the field afterwards makes the
		// next getInstance construct a new helper.
		if (helper != null)
			helper.close();
		instance.set(null, null);
	}

	private PatientDBHelper db;

	@Before
	public void setUp() throws Exception {
		db = newHelperWithPatient();
	}

	@After
	public void tearDown() throws Exception {
		dropHelper();
	}

	@Test
	public void newDefaultPatientHasItsSettingsLimitsAndGoals() {
		// loadCurrentPatientId must report that the seeded patient is found as the current one.
		assertTrue(db.loadCurrentPatientId());
		// Seeded values that differ from the setting types' defaults.
		assertEquals(3.0, db.selectSetting(SettingType.PreprandialBloodGlucoseReadingFrequency), 1e-9);
		assertEquals(45.0, db.selectSetting(SettingType.MacronutrientDistributionPercentageCarboHydrates), 1e-9);
		assertEquals(CountryDatabaseSelection.Sweden.getValue(), (int) db.selectSetting(SettingType.CountryDatabaseSelection));
		db.updateSetting(SettingType.Stridelength, 0.8);
		assertEquals(0.8, db.selectSetting(SettingType.Stridelength), 1e-9);

		assertTrue(db.getWeightGoal().goalEnabled);
		assertEquals(80.0, db.getWeightGoal().goalValue, 1e-9);
		assertEquals(80.0, db.selectInitialWeight(Units.Kilogram), 1e-9);
		// Limits are stored in mmol/L and read in the unit asked for.
		MeasurementLimitDataHolder fasting = db.selectLimits(MeasurementType.FastingBG, Units.MilligramsPerDeciliter, LimitState.Normal);
		assertEquals(70.0, fasting.lowerLimit, 1e-6);
		assertEquals(110.0, fasting.upperLimit, 1e-6);
		// NonspecifiedBG has no seeded lower normal limit, so lowerLimitExists is false instead of
		// a number being given.
		assertFalse(db.selectLimits(MeasurementType.NonspecifiedBG, Units.MillimolPerLiter, LimitState.Normal).lowerLimitExists());
		assertEquals(Units.MillimolPerLiter, db.getMeasurementTypeUnit(MeasurementType.FastingBG).getUnit());
		// Five day definitions are seeded, and dayDefinitionId relies on one of them being tagged
		// DAYDEFINITION_LUNCH.
		assertEquals(5, db.getAllDayDefinitions().size());

		// The plan's step goal is unset (NaN) until the exercise plan is initialized.
		assertTrue(Double.isNaN(db.selectPedometerStepGoal(WeekDay.Monday)));
		// initializeExercisePlan returns 7, one step goal per weekday, after which Sunday's goal
		// reads 5000 steps instead of NaN.
		assertEquals(7, db.initializeExercisePlan());
		assertEquals(5000.0, db.selectPedometerStepGoal(WeekDay.Sunday), 1e-9);
		assertEquals(7, db.selectTotalNumberOfWeeklyStepGoals());
	}

	@Test
	public void measurementLoggedForADayIsReadBackInTheDaysListAndChart() {
		Date now = new Date();
		// insertVarData returns the measure event id; the day's list later carries it back, and
		// deleteMeasureEvent takes it.
		String id = db.insertVarData(MeasurementType.Weight, Units.Kilogram, now, 81.5);
		db.insertVarData(MeasurementType.SystolicBp, Units.MillimeterHg, now, 120);

		// Reading in grams checks the conversion on the way out: the 81.5 kg entered comes back as
		// 81500 g.
		List<ValueDataHolder> day = db.selectVarData(MeasurementType.Weight, Units.Gram, DataUtils.getStartDayTime(now), DataUtils.getEndDayTime(now));
		assertEquals(1, day.size());
		assertEquals(id, day.get(0).getMeasureEventId());
		assertEquals(81500.0, day.get(0).value, 1e-6);
		// Blood pressure is stored in pascal and read back in mmHg.
		assertEquals(120.0, db.selectLastValue(MeasurementType.SystolicBp, Units.MillimeterHg).value, 1e-6);
		// The chart must end with the weight just logged, not the seeded 80 kg initial weight.
		List<ValueDataHolder> chart = db.getWeightChartData();
		assertEquals(81.5, chart.get(chart.size() - 1).value, 1e-9);

		db.deleteMeasureEvent(id);
		// After the delete, the same day's range read in kilograms must be empty.
		assertTrue(db.selectVarData(MeasurementType.Weight, Units.Kilogram, DataUtils.getStartDayTime(now), DataUtils.getEndDayTime(now)).isEmpty());
	}

	@Test
	public void foodAddedToAMealGivesTheMealsEnergy() {
		Date now = new Date();
		// In the returned pair, first is the measure event id that getEnergyList is keyed by, and
		// second is the meal id that food rows attach to.
		Pair<String, String> meal = db.insertMealDefinition(now, dayDefinitionId("DAYDEFINITION_LUNCH"));
		FoodItemDishMealDataHolder banana = db.getAllFoodItems("Banana", null).get(0);
		FoodItemDishMealDataHolder apple = db.getAllFoodItems("Apple", null).get(0);
		// A bare number is an amount in grams; the overload with a unit string below counts pieces
		// instead.
		db.insertFoodData(banana.id, meal.second, 150.0);
		// Two apples of 150 g each.
		db.insertFoodData(apple.id, meal.second, 2.0, "PIECE");

		// Energy per 100 g times grams over 100: the banana gives 89 × 1.5 for 150 g, and the
		// apples give 52 × 3.0 for two 150 g pieces.
		double energy = 89 * 1.5 + 52 * 3.0;
		// The same total must come out three ways: per meal event, per day, and summed over the
		// meal's items.
		assertEquals(energy, db.getEnergyList(DataUtils.getStartDayTime(now), DataUtils.getEndDayTime(now)).get(meal.first).energy, 1e-3);
		assertEquals(energy, db.getTotalFoodEnergy(DataUtils.getStartDayTime(now), DataUtils.getEndDayTime(now)), 1e-3);
		double itemsEnergy = 0;
		for (FoodItemDishMealDataHolder item : db.getFoodItemsForMeasureEvent(meal.first))
			itemsEnergy += item.getTotalEnergy();
		assertEquals(energy, itemsEnergy, 1e-3);

		assertEquals(4, db.getMacronutrientFoodItems().size());
		assertFalse(db.getAllFoodGroups().isEmpty());
	}

	@Test
	public void unknownDayDefinitionMealOrVarTagIsRefused() {
		try {
			// The helper wraps the IllegalArgumentException for an unknown id in a
			// RuntimeException, so the test checks the cause.
			db.insertMealDefinition(new Date(), "no-such-day-definition");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
		FoodItemDishMealDataHolder banana = db.getAllFoodItems("Banana", null).get(0);
		try {
			db.insertFoodData(banana.id, "no-such-meal", 100.0);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
		// Deleting the Var row tagged for pulse makes the next pulse insert fail, and the cause's
		// message names the missing tag.
		db.getWritableDatabase().delete("Var", "TagName=?", new String[] { MeasurementType.Pulse.getTagName() });
		try {
			db.insertVarData(MeasurementType.Pulse, Units.BeatsPerMinute, new Date(), 70);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause().getMessage().contains("PULSE"));
		}
		// None of the three refused inserts may leave a registration behind for today.
		assertEquals(0, db.selectNumberOfRegs(DataUtils.getStartDayTime(new Date()), DataUtils.getEndDayTime(new Date())));
	}

	@Test
	public void exerciseGivesItsEnergyFromMetsWeightAndDuration() {
		Date now = new Date();
		// Weight is logged first because the expected exercise energy is worked out from it.
		db.insertVarData(MeasurementType.Weight, Units.Kilogram, now, 90);
		String groupId = null;
		for (PrimaryKeyDataHolder group : db.selectActivityGroups())
			if (group.tagName.equals("WALKING_RUNNING"))
				groupId = group.id;
		MetsItemDataDataHolder running = null;
		for (MetsItemDataDataHolder item : db.selectMetsItems(groupId))
			if (item.tagName.equals("RUNNING"))
				running = item;
		// Uses the first intensity listed for running; its METs value feeds the expected energy.
		IntensityItemDataHolder lightest = db.selectMetsItemIntensity(running.id).get(0);

		String id = db.insertMyMetsData(now, 30, running.id, lightest.id);

		// Energy is METs × kg × hours. Thirty minutes is 0.5 h, so at 90 kg the expected value is
		// metsValue × 45.
		double energy = lightest.metsValue * 90 * 0.5;
		assertEquals(energy, db.selectMyMetsData(id).energyExpenditure, 1e-9);
		List<ValueDataHolder> daily = db.selectDailySumEnergyExpenditure(DataUtils.getStartDayTime(now), DataUtils.getEndDayTime(now));
		// The day, and the day after that callers expect at the end.
		assertEquals(2, daily.size());
		assertEquals(energy, daily.get(0).value, 1e-9);
		// The one exercise just logged must make running the most frequently used item.
		assertEquals(running.id, db.selectFrequentlyUsedMetsItems().get(0).id);
	}

	@Test
	public void regimeMedicineTakenIsListedForTheDay() {
		Date now = new Date();
		List<RegimeMedicineItemDataHolder> regime = db.selectRegimeMedicineItems(now);
		assertFalse(regime.isEmpty());
		RegimeMedicineItemDataHolder first = regime.get(0);
		// Taking the first scheduled medicine returns an event id, which the day's regime list
		// must then show as performed.
		String id = db.insertMyMedicineData(first.getMedicineRegimeStructureId(), now);

		boolean listed = false;
		for (RegimeMedicineItemDataHolder item : db.selectRegimeMedicineItems(now))
			listed |= id.equals(item.getPerformedRegisteredMeasureEventId());
		assertTrue(listed);
		// getNotificationData must also count the taken item, looked up by its regime structure
		// id.
		assertTrue(db.getNotificationData(now).getRegisteredMedicineItems().contains(first.getMedicineRegimeStructureId()));

		// The two example medicines without a schedule are insulins taken when needed.
		List<NonRegimeMedicineItemDataHolder> insulins = db.selectNonRegimeMedicineItems(now, MedicineItemClasses.Insulin);
		assertEquals(2, insulins.size());
		// A dose of 4.0 for the first insulin makes today's insulin total 4.0 and makes that
		// insulin the most recent one.
		db.insertNonRegimeMyMedicineData(insulins.get(0).id, 4.0, now);
		assertEquals(4.0, db.getTotalNonRegimeMedicineData(now, MedicineItemClasses.Insulin), 1e-9);
		assertEquals(insulins.get(0).id, db.getMostRecentNonRegimeMedicine(now, MedicineItemClasses.Insulin).id);
	}

	/**
	 * Finds a seeded day definition's id by tag name; an unknown tag fails the test with an
	 * AssertionError naming it.
	 */
	private String dayDefinitionId(String tagName) {
		for (DayDefinitionDataHolder dayDefinition : db.getAllDayDefinitions())
			if (dayDefinition.tagName.equals(tagName))
				return dayDefinition.id;
		throw new AssertionError(tagName);
	}
}

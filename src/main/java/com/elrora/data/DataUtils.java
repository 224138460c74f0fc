package com.elrora.data;

import com.elrora.data.dataholders.FoodCompositionDataHolder;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.NutritionDataHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Date, unit and energy helpers shared by the database and the pages.
 */
public final class DataUtils {
	/**
	 * The form dates are stored in. Zero padded, so the text sorts in time order.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final double EPSILON = 1e-8;

	private static final double PASCAL_PER_MMHG = 101325d / 760d;

	private static final double MGDL_PER_MMOLL = 18d;

	/**
	 * Net energy of walking, in kcal per kg body weight and km.
	 */
	private static final double WALKING_KCAL_PER_KG_KM = 0.5;

	private DataUtils() {
	}

	/**
	 * Formats in the default time zone.
	 */
	public static String formatDate(Date date) {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
	}

	public static Date stringToDate(String value) {
		return stringToDate(DATE_FORMAT, value);
	}

	/**
	 * Parses in the default time zone. Text that does not match the pattern throws
	 * IllegalArgumentException.
	 */
	public static Date stringToDate(String pattern, String value) {
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(value);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Unable to parse date '" + value + "'.", e);
		}
	}

	public static Calendar stringToCalendar(String value) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(stringToDate(value));
		return calendar;
	}

	/**
	 * The same day at 00:00:00.000.
	 */
	public static Date getStartDayTime(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * The same day at 23:59:59.999.
	 */
	public static Date getEndDayTime(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}

	public static WeekDay getWeekDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return getWeekDay(calendar);
	}

	public static WeekDay getWeekDay(Calendar calendar) {
		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.MONDAY:
			return WeekDay.Monday;
		case Calendar.TUESDAY:
			return WeekDay.Tuesday;
		case Calendar.WEDNESDAY:
			return WeekDay.Wednesday;
		case Calendar.THURSDAY:
			return WeekDay.Thursday;
		case Calendar.FRIDAY:
			return WeekDay.Friday;
		case Calendar.SATURDAY:
			return WeekDay.Saturday;
		default:
			return WeekDay.Sunday;
		}
	}

	public static boolean doubleEquals(double a, double b) {
		return Math.abs(a - b) < EPSILON;
	}

	/**
	 * The factor from the unit the database stores a quantity in to the given unit:
	 * value in unit = stored value * factor. The database stores weight and food amounts in kg,
	 * lengths in m, blood glucose in mmol/L, blood pressure in Pa and energy in kcal. Units without
	 * a dimension have the factor 1.
	 */
	public static double getDefaultUnit2UnitConversionFactor(Units unit) {
		switch (unit) {
		case Gram:
			return 1000d;
		case Centimeter:
			return 100d;
		case Kilometer:
			return 0.001;
		case MilligramsPerDeciliter:
			return MGDL_PER_MMOLL;
		case MillimeterHg:
			return 1d / PASCAL_PER_MMHG;
		default:
			return 1d;
		}
	}

	/**
	 * Converts a value between two units of the same quantity.
	 */
	public static double convertValue(double value, Units from, Units to) {
		return value / getDefaultUnit2UnitConversionFactor(from) * getDefaultUnit2UnitConversionFactor(to);
	}

	/**
	 * Resting energy (Mifflin-St Jeor) times 1.2 for a day without planned exercise, in kcal.
	 */
	public static double CalculateDailyEnergyExpenditure(double weightKg, double heightCm, int age, boolean isFemale) {
		double restingEnergy = 10d * weightKg + 6.25 * heightCm - 5d * age + (isFemale ? -161d : 5d);
		return 1.2 * restingEnergy;
	}

	/**
	 * Energy spent walking the steps, in kcal.
	 */
	public static double calculateStepsEnergyExpenditure(double weightKg, int steps, double strideLengthMeter) {
		double distanceKm = steps * strideLengthMeter / 1000d;
		return WALKING_KCAL_PER_KG_KM * weightKg * distanceKm;
	}

	/**
	 * Adds the grams, the energy and the energy of each macronutrient of the items to the
	 * composition. Nutrient values are grams per 100 g of the item.
	 */
	public static void updateFoodComposition(FoodCompositionDataHolder composition, Collection<FoodItemDishMealDataHolder> items) {
		for (FoodItemDishMealDataHolder item : items) {
			composition.addGramAmount(item.gramAmount);
			composition.addTotalEnergy(item.getTotalEnergy());
			double portion = item.gramAmount / 100d;
			for (NutritionDataHolder nutrition : item.getNutrients()) {
				switch (nutrition.type) {
				case CHOCDF:
					composition.addCarbEnergy(nutrition.getEnergy() * portion);
					break;
				case PROCNT:
					composition.addProtEnergy(nutrition.getEnergy() * portion);
					break;
				case FAT:
					composition.addFatEnergy(nutrition.getEnergy() * portion);
					break;
				default:
					break;
				}
			}
		}
	}
}

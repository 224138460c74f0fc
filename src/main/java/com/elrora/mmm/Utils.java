package com.elrora.mmm;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.util.TypedValue;

import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.MedicineItemClasses;
import com.elrora.data.Units;
import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.data.signal.Signal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;

public class Utils {
	public static final String HH_mm = "HH:mm";
	public static final String dd = "dd";
	public static final String yyyy_MM_dd = "yyyy-MM-dd";
	public static final String dd_MMM = "dd MMM";
	public static final String dd_MMMM = "dd MMMM";
	private static NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance();
	private static NumberFormat INT_FORMAT = NumberFormat.getIntegerInstance();
	/**
	 * Holds the valid min max range for each medicine item class
	 */
	public final static EnumMap<MedicineItemClasses, MinMaxValuesHolder> MedicineItemClassLimits = new EnumMap<MedicineItemClasses, MinMaxValuesHolder>(MedicineItemClasses.class);

	/**
	 * Holds the maximum valid values for input on the form.
	 * <p/>
	 * Values must be matching the interface dimension for each parameter, i.e. blood glucose in mg/dL
	 */
	private final static EnumMap<MeasurementType, MinMaxValuesHolder> VARINPUTLIMITS = new EnumMap<MeasurementType, MinMaxValuesHolder>(MeasurementType.class);

	static {
		// Limits are stored in one fixed unit per type and are converted on lookup by
		// getValidMeasurementTypeRange.
		VARINPUTLIMITS.put(MeasurementType.FastingBG, new MinMaxValuesHolder(9d, 1440d, Units.MilligramsPerDeciliter));
		VARINPUTLIMITS.put(MeasurementType.PreprandialBG, new MinMaxValuesHolder(9d, 1440d, Units.MilligramsPerDeciliter));
		VARINPUTLIMITS.put(MeasurementType.PostprandialBG, new MinMaxValuesHolder(9d, 1440d, Units.MilligramsPerDeciliter));
		VARINPUTLIMITS.put(MeasurementType.NonspecifiedBG, new MinMaxValuesHolder(9d, 1440d, Units.MilligramsPerDeciliter));
		VARINPUTLIMITS.put(MeasurementType.SystolicBp, new MinMaxValuesHolder(30d, 290d, Units.MillimeterHg));
		VARINPUTLIMITS.put(MeasurementType.DiastolicBp, new MinMaxValuesHolder(30d, 290d, Units.MillimeterHg));
		VARINPUTLIMITS.put(MeasurementType.Pulse, new MinMaxValuesHolder(20d, 300d, Units.BeatsPerMinute));
		VARINPUTLIMITS.put(MeasurementType.PedometerSteps, new MinMaxValuesHolder(0d, 100000d, Units.Amount));
		VARINPUTLIMITS.put(MeasurementType.Weight, new MinMaxValuesHolder(1d, 600d, Units.Kilogram));
		MedicineItemClassLimits.put(MedicineItemClasses.Insulin, new MinMaxValuesHolder(1d, 50d, Units.Units));

		NUMBER_FORMAT.setRoundingMode(RoundingMode.HALF_EVEN);
		NUMBER_FORMAT.setMinimumIntegerDigits(1);
	}

	/**
	 * reset the number formatters used when formatting values and integers
	 */
	public static void recreateFormatters() {
		// New instances take the current default locale, for use after the locale has changed.
		NUMBER_FORMAT = NumberFormat.getNumberInstance();
		INT_FORMAT = NumberFormat.getIntegerInstance();
	}

	/**
	 * Format a value to a string with at most the given number of decimals
	 *
	 * @param value     The value to format
	 * @param decimals  Number of decimals
	 * @return Formatted string
	 */
	public static String formatValue(double value, int decimals) {
		// The shared formatter is reconfigured on every call, so trailing zeros are dropped and
		// rounding is HALF_EVEN. For example, 2.50 with 2 decimals gives "2.5", and 2.5 with 0
		// decimals gives "2".
		NUMBER_FORMAT.setMinimumFractionDigits(0);
		NUMBER_FORMAT.setMaximumFractionDigits(decimals);
		return NUMBER_FORMAT.format(value);
	}

	/**
	 * Parse a string to a double value
	 *
	 * @param value  The value to parse
	 * @return The double value of the parsed input
	 * @throws ParseException
	 */
	public static double parseDouble(String value) throws ParseException {
		// Uses the default locale's separators and parses only the longest valid prefix, so
		// "12abc" gives 12.
		return NUMBER_FORMAT.parse(value).doubleValue();
	}

	/**
	 * Format an integer to a string
	 *
	 * @param value The value to format
	 * @return String representation of the value
	 */
	public static String formatInteger(int value) {
		return INT_FORMAT.format(value);
	}

	/**
	 * Returns the parsed integer
	 *
	 * @param value The value to parse
	 * @return Integer value of the input
	 * @throws ParseException
	 */
	public static int parseInteger(String value) throws ParseException {
		// An integer instance stops at the decimal separator, so "3.7" gives 3.
		return INT_FORMAT.parse(value).intValue();
	}

	/**
	 *  Format a date to a short string representation according to the current system language
	 *
	 * @param date 		The date to format
	 * @param context  	The context where to apply the format. Required for the system language
	 * @return 			Formatted date
	 */
	public static String formatShortDate(Date date, Context context){
		return DateFormat.getDateFormat(context).format(date);
	}

	/**
	 * Returns date into string representation according to given date format.
	 * @param formatString DateFormat string to be used
	 * @param date Date to be formatted.
	 * @return Returns date as string.
	 */
	public static String formatDate(String formatString, Date date) {
		// A new formatter per call, so no formatter state is shared between calls.
		SimpleDateFormat df = new SimpleDateFormat(formatString);
		return df.format(date);
	}

	/**
	 * Convert dip units to pixels
	 *
	 * @param dips
	 * @param r    Get the resources
	 * @return pixels
	 */
	public static int toPixels(float dips, Resources r) {
		// The cast truncates. For example, 3 dips at density 1.5 is 4.5 and gives 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, r.getDisplayMetrics());
	}

	/**
	 * Returns SP units from pixels
	 *
	 * @param context
	 * @param px
	 * @return SP units
	 */
	public static float pixelsToSp(Context context, float px) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return px / scaledDensity;
	}

	/**
	 * Returns the number of days between startCal and endCal
	 *
	 * @param startCal
	 * @param endCal
	 * @return Number of days
	 */
	public static int daysBetween(Calendar startCal, Calendar endCal) {
		Calendar startDay = Calendar.getInstance();
		startDay.setTime(startCal.getTime());

		Calendar endDay = Calendar.getInstance();
		endDay.setTime(endCal.getTime());

		// Both ends are moved to noon so that a 23 or 25 hour daylight-saving day still rounds to
		// a whole day. The input calendars' time zones are replaced by the default one.
		startDay.set(Calendar.HOUR_OF_DAY, 12);
		startDay.set(Calendar.MINUTE, 0);
		startDay.set(Calendar.SECOND, 0);
		startDay.set(Calendar.MILLISECOND, 0);

		endDay.set(Calendar.HOUR_OF_DAY, 12);
		endDay.set(Calendar.MINUTE, 0);
		endDay.set(Calendar.SECOND, 0);
		endDay.set(Calendar.MILLISECOND, 0);

		long daysBetween = Math.round((endDay.getTimeInMillis() - startDay.getTimeInMillis()) / (double) 86400000);
		return (int) daysBetween;
	}

	/**
	 * Returns the number of days between startDate and endDate
	 *
	 * @param startDate
	 * @param endDate
	 * @return number of days
	 */
	public static int daysBetween(Date startDate, Date endDate) {
		Calendar sDate = Calendar.getInstance();
		sDate.setTime(startDate);
		Calendar eDate = Calendar.getInstance();
		eDate.setTime(endDate);

		return daysBetween(sDate, eDate);
	}

	private static class DailySumHolder {
		private final Calendar cal;
		private final double sumValue;
		private final int numberOfCalculatedSamples;

		/**
		 * @param calArg				Calendar object
		 * @param valueArg				Added sum value
		 * @param nrOfCalculatedSamplesArg	Number of samples summed into the eventual daily sum
		 */
		public DailySumHolder(Calendar calArg, double valueArg, int nrOfCalculatedSamplesArg) {
			// Cloned so that moving the time to noon leaves the caller's calendar untouched.
			this.cal = (Calendar) calArg.clone();
			this.cal.set(Calendar.HOUR_OF_DAY, 12);
			this.cal.set(Calendar.MINUTE, 0);
			this.cal.set(Calendar.SECOND, 0);

			this.sumValue = valueArg;
			numberOfCalculatedSamples = nrOfCalculatedSamplesArg;
		}

        /**
         * @return Calendar object
         */
		public Calendar getCalendar() {
			// Returns a clone because callers shift it with add().
			return (Calendar) this.cal.clone();
		}

		/** Returns the sum or mean sum value depending on boolean
		 *
		 * @param isConvertedToMeanValue	Boolean for if the sum shall be converted to a mean sum value
		 * @return Sum or mean sum of value
		 */
		public double getValue(boolean isConvertedToMeanValue) {
			// Dividing by the sample count turns a day's sum into its mean.
			return isConvertedToMeanValue ? sumValue / numberOfCalculatedSamples : sumValue;
		}
	}

	/**
	 * Converts fixed decimal place value to decimal point value
	 *
	 * @param valInteger                The integral part of the value
	 * @param valFraction		The fractional part of the value
	 * @param fixedDecimalPlaces        Fixed number of decimal places
	 * @return Converted value to integral and fractional part
	 */
	public static double convertToDouble(int valInteger, int valFraction, int fixedDecimalPlaces) {
		// BigDecimal keeps the fraction exact until the single final conversion. For example, (5,
		// 5, 2) gives 5 + 0.05 = 5.05.
		BigDecimal tmp = (new BigDecimal(valFraction)).movePointLeft(fixedDecimalPlaces);
		return (new BigDecimal(valInteger)).add(tmp).doubleValue();
	}

	/**
	 * Returns integral part from decimal number
	 *
	 * @param val
	 * @return Integral part of value
	 */
	public static int getIntegralPartOf(double val) {
		return (int) val;
	}

	/**
	 * Returns fractional part from decimal number
	 *
	 * @param val			Decimal number to get fractional part of
	 * @param decimalPlaces Number of decimal places
	 * @return Fractional part of value
	 */
	public static int getFractionalPartOf(double val, int decimalPlaces) {
		if (decimalPlaces == 0) {
			return 0;
		}

		// Digits come from Double.toString, padded with zeros and truncated rather than rounded.
		// For example, 3.5 with 2 places gives "3.50" and returns 50, and 2.678 gives 67.
		String tmp = val + "";
		int trunc = tmp.indexOf(".");
		int end = trunc + 1 + decimalPlaces;
		int difference = end - tmp.length();
		for (int i = 0; i < difference; i++) {
			tmp += "0";
		}
		tmp = tmp.substring(trunc + 1, end);

		return Integer.parseInt(tmp);
	}

	/**
	 * This function does only work on positive values. It is used to round the float values to x decimal places.
	 *
	 * @param value        value to round.
	 * @param numDecimals  number of decimal places to round the value to.
	 * @return the rounded value.
	 */
	public static double roundMeasurementValue(double value, int numDecimals) {
		int multiplixer = 1;
		for (int i = 0; i < numDecimals; i++)
			multiplixer *= 10;

		double tmp = value * multiplixer;
		// Adds one before (int) truncates toward zero, which rounds half up only for positive
		// values. For example, 1.26 with 1 decimal gives 12.6, then 13, then 1.3.
		if (tmp - (int) tmp >= 0.5)
			tmp++;

		return (double) ((int) tmp) / multiplixer;
	}

	/**
	 * Calculates the number of days between the two input dates.
	 * @param earliestDate	Earliest date to compare
	 * @param latestDate	Most recent date to compare
	 * @return 	Returns number of days (rounded down) between the two input dates.
	 */
	public static int calculateDifferenceBetweenDays(Date earliestDate, Date latestDate) {
		// Integer division truncates toward zero. For example, 47 hours gives 1, and a 23 hour
		// daylight-saving day gives 0.
		return (int) ((latestDate.getTime() - earliestDate.getTime()) / 1000 / 60 / 60 / 24);
	}

	/**
	 * Apply a "Butter filtFilt" filter to the input data. This filter minimizes ripplets/noise from the data.
	 * Short day ranges are fitted with a straight line instead.
	 *
	 * @param x						Values to apply filter to
	 * @param isTransformedToDailyMeans Boolean value indicating whether the values have been transformed to
	 *     daily means
	 * @param extrapolateEarlyValues  Boolean indicating whether values shall be mirrored at both ends before filtering
	 * @return Filtered values
	 */
	public static List<ValueDataHolder> butterFiltFilt(List<ValueDataHolder> x, boolean isTransformedToDailyMeans, boolean extrapolateEarlyValues) {
		List<ValueDataHolder> values = x;

	    // Null or up to two values come back as the very same list, unfiltered.
	    if(values == null || values.size() <= 2){
	    	return values;
	    }

		// Assumes the list is sorted by time, since the span is taken from the first and last
		// entries only.
		int daysBetween = Utils.daysBetween(x.get(0).getCalendar(), x.get(x.size()-1).getCalendar());
	    // Spans of up to 9 calendar days, counting both ends, are too short to filter and get a
	    // straight-line fit instead.
	    if (daysBetween + 1 <= 9) {
	        //just perform polyFit
	        double[] coeff = Utils.polyFit(x, 1);

	        //save to list
	        List<ValueDataHolder> polyFitList = new ArrayList<ValueDataHolder>();
	        for (ValueDataHolder data : x) {
	            // The x axis is milliseconds since the first sample, so coeff[1] is a slope per
	            // millisecond and coeff[0] is the value at the first sample.
	            double yValue = coeff[0] + coeff[1] * (data.getCalendar().getTimeInMillis() - x.get(0).getCalendar().getTimeInMillis());
	            polyFitList.add(new ValueDataHolder("", data.tagName, data.getCalendar(), yValue, data.getUnit()));
	        }

	        return polyFitList;
	    }

	    // All values are taken to share the unit of the first one.
	    Units defaultUnit = values.get(0).getUnit();

        //make date range continuous by interpolating missing dates
        values = getLinearInterpolatedValues(getDailySums(values), defaultUnit, isTransformedToDailyMeans);
        // Interpolated holders carry an empty tag, so the first input tag is reapplied to every
        // output value.
        String defaultTagName = x.get(0).tagName;

	    //make representation of values + both sides extrapolated to allow for objective leftSide
        // values when filtering. Results in X number of values appended to the left and right side of the original values. X is dependent on the number of values.
	    int extrapolatedValues = 0;
	    int nrOfValues = values.size();

        double[] vector;
	    if(extrapolateEarlyValues){
		    // Mirror about 10% of the daily series at each end, capped at 7, so the filter's
		    // start-up and tail transients land on padding rather than real days. For example, 50
		    // days gives 5 padding values per side, and 120 days gives 7.
		    extrapolatedValues = (int)Math.floor(0.1 * values.size());
		    if (extrapolatedValues > 7) {
		        extrapolatedValues = 7;
		    }

		    int nrOfC = extrapolatedValues * 2 + nrOfValues;
		    vector = new double[nrOfC];

		    //add extrapolated values to vector
		    for (int i = 0; i < extrapolatedValues; i++) {
		        // Mirror around the first and last days without repeating them. With 3 padding
		        // values the left side is values 3, 2, 1 and the right side is n-2, n-3, n-4, so
		        // the index must stay at most n-1.
		        vector[i] = values.get(extrapolatedValues - i).value;
		        vector[(nrOfC - extrapolatedValues) + i] = values.get((nrOfValues - 2) - i).value;
		    }

	        //add actual values to vector
		    for (int i = extrapolatedValues; i < nrOfValues + extrapolatedValues; i++) {
		        vector[i] = values.get(i - extrapolatedValues).value;
		    }
	    }
	    else{
	    	//use only actual values from the data
	    	vector = new double[nrOfValues];
	    	for(int i = 0; i<nrOfValues; i++){
	    		vector[i] = values.get(i).value;
	    	}
	    }

		int filterOrderN = LP_FILTER_ORDER;
		double cutOff = (double)1 / 6; //cut-off frequency relative to one sample per day

		//filt vect using 2 times filter + reversing data to remove phase shift
		double[] filteredVector = Signal.ButterFiltFilt(vector, vector.length, cutOff, filterOrderN);

		//copy filtered values back into the list
		for (int i = 0; i < nrOfValues; i++) {
			// Offset by the padding so only the positions of the real days are read back. This
			// overwrites the interpolated holders, not the caller's list.
			values.get(i).setValue(filteredVector[i + extrapolatedValues], defaultUnit);
			values.get(i).tagName = defaultTagName;
		}

		return values;
	}

	// poly-fit of the values against their time offset from the first value
	private static double[] polyFit(List<ValueDataHolder> x, int n) {
	    double[] xValues = new double[x.size()];
	    double[] yValues = new double[x.size()];

	    int arrayIndex = 0;
	    for (ValueDataHolder tmp : x) {
	        xValues[arrayIndex] = tmp.getCalendar().getTimeInMillis() - x.get(0).getCalendar().getTimeInMillis();
	        yValues[arrayIndex] = tmp.value;
	        arrayIndex++;
	    }

	    // Checked failures are rethrown unchecked so callers need no throws clause.
	    try {
	        return polyFit(xValues, yValues, n);
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }
	}

	/**
	 * Needs equal-length arrays with at least two points, and coefficients are returned lowest
	 * order first.
	 */
	private static double[] polyFit(double[] x, double[] y, int fittingOrder) throws Exception{
        if(x == null || y == null){
            throw new Exception();
        }

        if (fittingOrder < 0){
        	throw new IllegalArgumentException("Invalid model order.");
        }

        if (x.length != y.length){
        	throw new IllegalArgumentException("Dimension missmatch.");
        }

        if(x.length < 2){
        	throw new IllegalArgumentException("The minimum length of x and y is 2.");
        }

        double[] coeff = new double[fittingOrder + 1];
        Signal.polyfit(x, y, x.length, coeff, (fittingOrder + 1));
        return coeff;
	}

	private static List<ValueDataHolder> getLinearInterpolatedValues(List<DailySumHolder> xSum, Units unit, boolean isTransformedToDailyMeans) {
		if(xSum==null){
			throw new RuntimeException("The value list is null");
		}

	    List<ValueDataHolder> linInterpValueList;

	    if(xSum.size() == 0){
	        linInterpValueList = new ArrayList<ValueDataHolder>();
	        return linInterpValueList;
	    }

	    linInterpValueList = new ArrayList<ValueDataHolder>();

	    // Each gap adds one value per day from the earlier day up to, but not including, the later
	    // one. For example, 10 on day 1 and 16 on day 4 give a step of 2 and the values 10, 12,
	    // 14. A gap of zero or fewer days adds nothing.
	    for (int i = 1; i < xSum.size(); i++) {
	    	int nrOfDays = daysBetween(xSum.get(i-1).getCalendar().getTime(), xSum.get(i).getCalendar().getTime());

	        double firstValue = xSum.get(i-1).getValue(isTransformedToDailyMeans);
	        double lastValue = xSum.get(i).getValue(isTransformedToDailyMeans);

	        double interpStep = (lastValue - firstValue)/(nrOfDays);
	        for (int day = 0; day < nrOfDays; day++){
	            Calendar cal = xSum.get(i-1).getCalendar();
	            cal.add(Calendar.DAY_OF_MONTH, day);

	            linInterpValueList.add(new ValueDataHolder("", "", cal, firstValue + day * interpStep, unit));
	        }
	    }

	    //append the last value
        linInterpValueList.add(new ValueDataHolder("", "", xSum.get(xSum.size()-1).getCalendar(), xSum.get(xSum.size()-1).getValue(isTransformedToDailyMeans), unit));

	    return linInterpValueList;
	}

	private static List<DailySumHolder> getDailySums(List<ValueDataHolder> x) {
		if(x==null){
			throw new RuntimeException("The value list is null");
		}

	    List<DailySumHolder> dailySumList = new ArrayList<DailySumHolder>();

	    int nrOfItems = 0;
	    double value = 0;
	    for (int i = 0; i < x.size(); i++) {
	        // Groups only runs of consecutive samples on the same calendar day, so the input must
	        // be sorted by time. A day that recurs later starts a new entry. The count is always
	        // at least 1.
	        if ((i != 0) && (daysBetween(x.get(i-1).getCalendar(), x.get(i).getCalendar()) != 0 )) {
	            dailySumList.add(new DailySumHolder(x.get(i - 1).getCalendar(), value, nrOfItems));
	            value = x.get(i).value;
	            nrOfItems = 1;
	        }
	        else {
	            value += x.get(i).value;
	            nrOfItems++;
	        }
	    }

	    // Flushes the last group; this requires a non-empty list.
	    dailySumList.add(new DailySumHolder(x.get(x.size()-1).getCalendar(), value, nrOfItems));

	    return dailySumList;
	}

	/**
	 * Holds min and max values together with their unit
	 */
	public static class MinMaxValuesHolder {
		/**
		 * NaN in both bounds marks an empty range, which isEmpty checks for.
		 */
		private double min = Double.NaN;
		private double max = Double.NaN;
		private final Units unit;

		private MinMaxValuesHolder() {
			this.unit = Units.Empty;
		}

		public MinMaxValuesHolder(double min, double max, Units unit) {
			this.min = min;
			this.max = max;
			this.unit = unit;
		}

		public MinMaxValuesHolder(MinMaxValuesHolder source) {
			this.min = source.min;
			this.max = source.max;
			this.unit = source.unit;
		}

		public double getMin() {
			return this.min;
		}

		public double getMax() {
			return this.max;
		}

		public static boolean isEmpty(MinMaxValuesHolder limit) {
			return Double.isNaN(limit.min) && Double.isNaN(limit.max);
		}

		public static MinMaxValuesHolder getEmpty() {
			return new MinMaxValuesHolder();
		}

	}

	/**
	 * Returns min and max values as referring to MeasurementType limits in a certain unit.
	 *
	 * @param measurementType	Measurementtype to fetch range for
	 * @param unit				Unit to extract measurementType range for
	 * @return The acceptable min and max range for measurement type in given unit
	 */
	public static MinMaxValuesHolder getValidMeasurementTypeRange(MeasurementType measurementType, Units unit) {
		MinMaxValuesHolder retValue;
		if (VARINPUTLIMITS.containsKey(measurementType)) {
			MinMaxValuesHolder limits = Utils.VARINPUTLIMITS.get(measurementType);
			retValue = new MinMaxValuesHolder(DataUtils.convertValue(limits.min, limits.unit, unit), DataUtils.convertValue(limits.max, limits.unit, unit), unit);
		} else {
			retValue = MinMaxValuesHolder.getEmpty();
		}

		return retValue;
	}

	/**
	 * Returns min and max range of valid doses for the specific medicine class.
	 * @param medicineItemClass	The medicine class to fetch range for
	 * @return Min and max valid dosage range
	 */
	public static MinMaxValuesHolder getValidMedicineClassRange(MedicineItemClasses medicineItemClass){
		MinMaxValuesHolder retVal = MinMaxValuesHolder.getEmpty();

		if(MedicineItemClassLimits.containsKey(medicineItemClass)){
			// Returns the shared map entry as stored, with no unit conversion. Only Insulin is
			// registered.
			retVal = MedicineItemClassLimits.get(medicineItemClass);
		}

		return retVal;
	}

	/**
	 * Returns a formatted range (x - y) string from data holder.
	 *
	 * @param measureTypeLimit	The acceptable limit of	values for measurement type
	 * @param resolution	Display resolution
	 * @return the limits as text.
	 */
	public static String getLimitText(MeasurementLimitDataHolder measureTypeLimit, int resolution) {
		// Shows "low-high" when both limits exist, "< high" for an upper limit only, and ">
		// low" otherwise. Null gives an empty string.
		return measureTypeLimit != null ?
				measureTypeLimit.lowerLimitExists() && measureTypeLimit.upperLimitExists() ? Utils.formatValue(measureTypeLimit.lowerLimit, resolution) + "-" + Utils.formatValue(measureTypeLimit.upperLimit, resolution)
						: measureTypeLimit.upperLimitExists() ? "< " + Utils.formatValue(measureTypeLimit.upperLimit, resolution)
						: "> " + Utils.formatValue(measureTypeLimit.lowerLimit, resolution)
				: "";
	}

	private static final double TREND_DAY_RANGE = 6d;
	private static final int LP_FILTER_ORDER = 3;
}

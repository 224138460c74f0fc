package com.elrora.data.tables;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.LimitState;
import com.elrora.data.MeasurementType;
import com.elrora.data.R;
import com.elrora.data.Units;
import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;

import java.util.Date;

/**
 * Reads the patient's LowerLimit and UpperLimit rows and gives feedback on a new measurement.
 */
public class Limits {

	/**
	 * A weight within this many kilograms of the goal counts as close to it.
	 */
	private static final double WeightCloseToGoalKg = 2.0;

	private final Context context;

	public Limits(Context context) {
		this.context = context;
	}

	/**
	 * The limits in the given unit. A limit that is not set stays -1, so the result is never null.
	 */
	public static MeasurementLimitDataHolder selectLimits(SQLiteDatabase db, MeasurementType measurementType, Units unit, LimitState limitState) {
		MeasurementLimitDataHolder limits = new MeasurementLimitDataHolder(limitState, measurementType, unit);
		double factor = DataUtils.getDefaultUnit2UnitConversionFactor(unit);
		String[] args = new String[] { measurementType.getTagName(), limitState.getTagName() };
		Cursor reader = null;
		try {
			reader = db.rawQuery("SELECT LowerLimit.Val FROM LowerLimit "
					+ "INNER JOIN Var ON Var.VarID=LowerLimit.VarID "
					+ "INNER JOIN LimitState ON LimitState.LimitStateID=LowerLimit.LimitStateID "
					+ "WHERE Var.TagName=? AND LimitState.TagName=? AND LowerLimit.RowState=1", args);
			if (reader.moveToFirst())
				limits.lowerLimit = reader.getDouble(0) * factor;
			reader.close();
			reader = db.rawQuery("SELECT UpperLimit.Val FROM UpperLimit "
					+ "INNER JOIN Var ON Var.VarID=UpperLimit.VarID "
					+ "INNER JOIN LimitState ON LimitState.LimitStateID=UpperLimit.LimitStateID "
					+ "WHERE Var.TagName=? AND LimitState.TagName=? AND UpperLimit.RowState=1", args);
			if (reader.moveToFirst())
				limits.upperLimit = reader.getDouble(0) * factor;
		} catch (Exception e) {
			throw new RuntimeException("Unable to select limits.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}
		return limits;
	}

	/**
	 * Title and text of the feedback on a new measurement, or null when there is none. A blood
	 * glucose value below the mild lower or above the critical upper limit of all blood glucose
	 * is told first; a value before or after a meal is then compared with its normal limits, and
	 * a weight with the enabled weight goal.
	 */
	public Pair<String, String> getMeasurementTypeActiveFeedback(SQLiteDatabase db, MeasurementType measurementType, double measurement, Units unit, Date date) {
		Resources resources = context.getResources();
		switch (measurementType) {
		case FastingBG:
		case PreprandialBG:
		case PostprandialBG:
		case NonspecifiedBG:
			MeasurementLimitDataHolder mild = selectLimits(db, MeasurementType.AllBloodGlucose, unit, LimitState.Mild);
			MeasurementLimitDataHolder critical = selectLimits(db, MeasurementType.AllBloodGlucose, unit, LimitState.Critical);
			if (mild.lowerLimitExists() && measurement < mild.lowerLimit)
				return new Pair<>(resources.getString(R.string.allbg_hypoglycemiamild_feedback_title), resources.getString(R.string.allbg_hypoglycemiamild_feedback_firstreading));
			if (critical.upperLimitExists() && measurement > critical.upperLimit)
				return new Pair<>(resources.getString(R.string.allbg_hyperglycemiamild_feedback_title), resources.getString(R.string.allbg_hyperglycemia_feedback));
			MeasurementLimitDataHolder normal = selectLimits(db, measurementType, unit, LimitState.Normal);
			boolean above = normal.upperLimitExists() && measurement > normal.upperLimit;
			boolean below = normal.lowerLimitExists() && measurement < normal.lowerLimit;
			if (measurementType == MeasurementType.PreprandialBG)
				return new Pair<>(resources.getString(R.string.bg_feedback_title),
						resources.getString(above ? R.string.prebg_patient_feedback_2 : below ? R.string.prebg_patient_feedback_3 : R.string.prebg_patient_feedback_1));
			if (measurementType == MeasurementType.PostprandialBG)
				return new Pair<>(resources.getString(R.string.bg_feedback_title),
						resources.getString(above ? R.string.postbg_patient_feedback_2 : R.string.postbg_patient_feedback_1));
			return null;
		case Weight:
			OutputVarGoalDataHolder goal = OutputVarGoal.selectOutputGoalLimits(db, MeasurementType.Weight, unit);
			if (!goal.isEnabled())
				return null;
			boolean close = Math.abs(measurement - goal.upperLimit) <= DataUtils.convertValue(WeightCloseToGoalKg, Units.Kilogram, unit);
			return new Pair<>(resources.getString(R.string.weight_feedback_title),
					resources.getString(close ? R.string.weight_approaching_goal : R.string.weight_too_far_from_goal));
		default:
			return null;
		}
	}
}

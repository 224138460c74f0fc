package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.DataUtils;
import com.elrora.data.MeasurementType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains general functions for inserting, updating, and selecting values
 * ("vars") from the VarData table, or information (e.g. view names) directly
 * related to data in other tables - in general not specific for glucose.
 * 
 */
public class VarData {

	/**
	 * Needed only by insertVarData to generate comb GUIDs, which is why that method is an instance
	 * method while the rest of the class is static.
	 */
	private final Context context;
	
	public VarData(final Context context) {
		this.context = context;
	}
	
	/**
	 * This constant controls the upper limit of how much gram of food that are
	 * allowed to be entered by the user.
	 */
	public final static double MaximumFoodGramValue = 5000.0;

	/**
	 * Inserts (creates) a row in the MeasureEvent table, and a row in the
	 * VarData table (using the newly generated MeasureEventID).
	 * 
	 * Throws exception if called with an incorrect measurement type.
	 * 
	 * @param db
	 *            database
	 * @param measurementType
	 *            the measurement type of the value to insert
	 * @param unit
	 *            the unit of the value
	 * @param dtTm
	 *            the date and time of the measurement
	 * @param value
	 *            the measurement value
	 * @param patientID
	 *            the id of the patient that is entering the data
	 * @return The guid (as string) for the value that was just inserted in the
	 *         database (EmptyString if not inserted)
	 */
	public String insertVarData(final SQLiteDatabase db,
			final MeasurementType measurementType, final Units unit,
			final Date dtTm, final double value, final String patientID) {
		try {
			// This IllegalArgumentException is raised before any database work and is rethrown by
			// the catch below wrapped in a RuntimeException, so callers only see RuntimeException.
			if (measurementType.equals(MeasurementType.AllBloodGlucose)
					|| measurementType.equals(MeasurementType.Insulin))
				throw new IllegalArgumentException(
						"Can not insert data for measurement type "
						+ measurementType.getTagName() + ".");

			// The VarID lookup and both inserts run in one transaction. insertOrThrow throws on
			// failure, so a failed VarData insert skips setTransactionSuccessful and the
			// MeasureEvent row is not committed either.
			db.beginTransaction();

			// Get the database unit
			final Units dbUnit = Unit.selectVarDBUnitID(db, measurementType);

			// Insert the value (VarData)
			final double insertValue = DataUtils.convertValue(value, unit,
					dbUnit);

			// Get the varID (this can not be inserted via parameters since it
			// is
			// not
			// available when the 'measureEvent' is updated/inserted)
			final String varID = selectVarID(db, measurementType);

			// First insert the MeasureEvent
			String measureEventID = "";
			// MeasureEvent must be inserted before VarData because the VarData row carries its
			// MeasureEventID.
			ContentValues values = new ContentValues();
			// The same id is returned to the caller and is the key updateVarData expects.
			measureEventID = AbstractDbHelper.getCombGuid(context);
			values.put("MeasureEventID", measureEventID);
			values.put("PatientID", patientID);
			// DtTm is stored as the string from DataUtils.formatDate. The select methods compare
			// DtTm against strings from the same formatter, so both sides must keep that format.
			values.put("DtTm", DataUtils.formatDate(dtTm));

			// Check to see if the insert went through, if not return empty
			// string
			if ((int) db.insertOrThrow("MeasureEvent", null, values) < 1) {
				// An empty string is the "not inserted" result. In that case the transaction is
				// still marked successful, with no VarData row written.
				measureEventID = "";
			} else {
				// If the parent row was successfully inserted, proceed with the
				// child
				// row
				// Then insert VarData
				values = new ContentValues();
				values.put("VarDataID", AbstractDbHelper.getCombGuid(context));
				values.put("MeasureEventID", measureEventID);
				// varID was looked up before the MeasureEvent insert. selectVarID throws if the
				// tag name has no Var row, so an unknown type fails before any row is written.
				values.put("VarID", varID);
				// Val is always stored in the database unit for this type, converted from the
				// caller's unit. The select methods rely on that when they multiply by a
				// conversion factor.
				values.put("Val", insertValue);
				db.insertOrThrow("VarData", null, values);
			}

			db.setTransactionSuccessful();

			return measureEventID;
		} catch (final Exception e) {
			throw new RuntimeException("Unable to insert measurement data.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}
	}
	
	/**
	 * Updates the values in the VarData table corresponding to the MeasureEvent
	 * in question. Only the value and the VarID are updated.
	 * 
	 * Throws exception if called with an incorrect measurement type.
	 * 
	 * @param db
	 *            database
	 * @param measureEventID
	 *            the measureEventID (i.e. key) of the record in question
	 * @param measurementType
	 *            the measurement type which the value to update holds.
	 * @param unit
	 *            the unit of the value
	 * @param value
	 *            the measurement value
	 * @return the number of rows affected is returned, in practice that would
	 *         be expected to be one
	 */
	static public int updateVarData(final SQLiteDatabase db,
			final String measureEventID,
			final MeasurementType measurementType, final Units unit, final double value) {
		try {
			if (measurementType.equals(MeasurementType.AllBloodGlucose)
					|| measurementType.equals(MeasurementType.Insulin))
				throw new IllegalArgumentException(
						"Can not insert data for measurement type "
						+ measurementType.getTagName() + ".");

			int rowsAffected = 0;

			db.beginTransaction();

			// Get the database unit
			final Units dbunit = Unit.selectVarDBUnitID(db, measurementType);

			// Convert the value to the database unit
			final double insertValue = DataUtils.convertValue(value, unit,
					dbunit);

			// Get the varID (this can not be inserted via parameters since it is
			// not
			// available when the 'measureEvent' is updated/inserted)
			final String varID = selectVarID(db, measurementType);

			// Now update VarData
			final ContentValues values = new ContentValues();
			values.put("Val", insertValue);
			// VarID is rewritten as well as Val, so the measurement type of an existing event can
			// be changed here.
			values.put("VarID", varID);

			// Execute Update
			rowsAffected = db.update("VarData", values, "MeasureEventID=?",
					new String[] { measureEventID });

			db.setTransactionSuccessful();

			// Every VarData row with this MeasureEventID is updated. Zero means no such row
			// exists, and that is not treated as an error.
			return rowsAffected;
		} catch (final Exception e) {
			throw new RuntimeException("Unable to update measurement data.", e);
		} finally {
			AbstractDbHelper.endTransactionAndCloseQuietly(db);
		}
	}

	/**
	 * List of types of blood glucose measurements. Note: it is assumed that the
	 * contained values correspond to those returned by {@link #selectVarID}.
	 * 
	 * @return list containing four elements
	 */
	public static List<NameDataHolder> selectBloodGlucoseTypes() {
		try {
			List<NameDataHolder> list;
			list = new ArrayList<NameDataHolder>(4);

			// Only the tag name is filled; the first field stays empty. The select and count
			// methods use these tags to expand AllBloodGlucose into four TagName clauses, so
			// adding a type here widens those queries too.
			list.add(new NameDataHolder("", MeasurementType.FastingBG
					.getTagName()));
			list.add(new NameDataHolder("", MeasurementType.PreprandialBG
					.getTagName()));
			list.add(new NameDataHolder("", MeasurementType.PostprandialBG
					.getTagName()));
			list.add(new NameDataHolder("", MeasurementType.NonspecifiedBG
					.getTagName()));

			return list;
		} catch (final Exception e) {
			throw new RuntimeException(
					"Unable to list blood glucose measurement types.", e);
		}
	}

	/**
	 * List of types of blood pressure measurements. Note: it is assumed that
	 * the contained values correspond to those returned by
	 * {@link #selectVarID}.
	 * 
	 * @return list containing three elements
	 */
	public static List<NameDataHolder> selectBloodPressureTypes() {
		try {
			List<NameDataHolder> list;
			list = new ArrayList<NameDataHolder>(3);

			list.add(new NameDataHolder("", MeasurementType.SystolicBp
					.getTagName()));
			list.add(new NameDataHolder("", MeasurementType.DiastolicBp
					.getTagName()));
			list.add(new NameDataHolder("", MeasurementType.Pulse.getTagName()));

			return list;
		} catch (final Exception e) {
			throw new RuntimeException(
					"Unable to list blood pressure measurement types.", e);
		}
	}

	/**
	 * Retrieves varData into a list. If maxNumValues is greater than zero, but
	 * the number of available varData in the database happen to be smaller
	 * than that value, the list will contain less rows than maxNumValues. Only
	 * rows with RowState 1 are included in the result.
	 * 
	 * @param db
	 *            database
	 * @param measurementTypeList
	 *            List of measurementTypes to get.
	 * @param unitList
	 *            List of units to get (order has to follow the second argument)
	 * @param startDte
	 *            the start date
	 * @param endDte
	 *            the end date
	 * @param isLastValueSelected
	 *            set to true to get the last value, otherwise set to false
	 * @param maxNumValues
	 *            the maximum number of rows to be fetched from the database
	 * @return A list with the rows. Never null. Can return a list with less
	 *         rows than maxNumValues.
	 */
	public static List<ValueDataHolder> selectVarData(final SQLiteDatabase db,
													  final List<MeasurementType> measurementTypeList,
													  final List<Units> unitList,
													  final Date startDte, final Date endDte,
													  final boolean isLastValueSelected,
													  int maxNumValues) {
		// Each unitList entry belongs to the measurement type at the same index; this check only
		// guarantees equal lengths.
		if ((measurementTypeList.size() == 0)
				|| (measurementTypeList.size() != unitList.size())) {
			throw new IllegalArgumentException(
					"The length of the measurement type and unit lists must be equal, and not zero.");
		}

		final List<ValueDataHolder> valueList = new ArrayList<ValueDataHolder>();

		// Initialize maps for unit convert
		Map<String, Double> unitConversionMap;
		unitConversionMap = new HashMap<String, Double>();

		final Map<String, Units> unitMap = new HashMap<String, Units>();

		// Make query and get user data
		final StringBuilder sqlQuery = new StringBuilder();
		// RowState is filtered in SQL before LIMIT is applied, so only active rows count towards
		// the limit.
		sqlQuery.append("SELECT MeasureEvent.MeasureEventID AS MeasureEventID,MeasureEvent.DtTm AS DtTm,VarData.Val AS Value,Var.TagName AS TagName,RowState ");
		sqlQuery.append("FROM MeasureEvent ");
		sqlQuery.append("INNER JOIN VarData ON MeasureEvent.MeasureEventID=VarData.MeasureEventID ");
		sqlQuery.append("INNER JOIN Var ON Var.VarID=VarData.VarID ");
		sqlQuery.append("WHERE MeasureEvent.RowState=1 AND ");
		sqlQuery.append("(");

		int i = 0;
		final List<String> argsList = new ArrayList<String>();
		for (final MeasurementType measurementType : measurementTypeList) {
			// AllBloodGlucose adds one "Var.TagName=? OR " for each type from
			// selectBloodGlucoseTypes, and all four tags are mapped to the unit at index i. If it
			// is not the last entry, the trailing OR joins the next term; if it is the last, the
			// delete below removes it.
			if (measurementType.equals(MeasurementType.AllBloodGlucose)) {
				final List<NameDataHolder> bgTypes = selectBloodGlucoseTypes();
				for (final NameDataHolder bgType : bgTypes) {
					sqlQuery.append("Var.TagName=? OR ");
					argsList.add(bgType.tagName);
					// Map on tag name here so that common select statement works
					// out of the box
					unitConversionMap
							.put(bgType.tagName,
									DataUtils
											.getDefaultUnit2UnitConversionFactor(unitList
													.get(i)));
					// Both maps are keyed by tag name because the query returns TagName, not the
					// MeasurementType. A tag listed twice keeps the unit of its last occurrence.
					unitMap.put(bgType.tagName, unitList.get(i));
				}
				// This deletes from the last " OR " up to, but not including, the final character,
				// so "...=? OR " becomes "...=? " and the closing parenthesis follows a space.
				if (i == measurementTypeList.size() - 1)
					sqlQuery.delete(sqlQuery.lastIndexOf(" OR "), sqlQuery
							.length() - 1);
			} else {
				sqlQuery.append("Var.TagName=? ");
				if (i < measurementTypeList.size() - 1)
					sqlQuery.append(" OR ");
				argsList.add(measurementType.getTagName());
				// Map on tag name here so that common select statement works
				// out of the box
				unitConversionMap
						.put(measurementType.getTagName(),
								DataUtils
										.getDefaultUnit2UnitConversionFactor(unitList
												.get(i)));
				unitMap.put(measurementType.getTagName(), unitList.get(i));
			}
			i++;
		}
		sqlQuery.append(") ");
		// Arguments must follow placeholder order: tag names first, then the two dates, then the
		// limit. When the last value is wanted the dates are never read, so they may be null.
		if (!isLastValueSelected) {
			sqlQuery.append("AND DtTm>=? ");
			sqlQuery.append("AND DtTm<=? ");
			argsList.add(DataUtils.formatDate(startDte));
			argsList.add(DataUtils.formatDate(endDte));
		}

		sqlQuery.append("ORDER BY DtTm");
		// Latest first; rows with equal DtTm are ordered by MeasureEventID, so the choice among
		// them is repeatable.
		if (isLastValueSelected)
			sqlQuery.append(" DESC, MeasureEventID DESC");
		sqlQuery.append(" LIMIT ? ");
		// The limit is bound as a string parameter. In SQLite a negative limit means no limit, and
		// zero returns no rows.
		argsList.add(Integer.toString(maxNumValues));

		Cursor reader = null;
		try {
			reader = db
					.rawQuery(sqlQuery.toString(), argsList
							.toArray(new String[argsList.size()]));
			if (reader.moveToFirst()) {
				if (isLastValueSelected) {
					do {
						// Column 4 is RowState, and only 1 counts as active.
						if (reader.getInt(4) == 1) {
							// The stored Val is in the database unit, and multiplying by the
							// factor for the requested unit gives the returned value. For example,
							// a stored 2.0 with factor 0.5 is returned as 1.0.
							valueList.add(new ValueDataHolder(reader
									.getString(0), reader.getString(3),
									DataUtils.stringToCalendar(reader
											.getString(1)), reader.getDouble(2)* unitConversionMap.get(reader.getString(3)), unitMap.get(reader.getString(3))));
							// This stops at the first active row, so the result has at most one
							// element even though the query may return more.
							break;
						}
					} while (reader.moveToNext());
				} else {
					do {
						if (reader.getInt(4) == 1) {
							valueList.add(new ValueDataHolder(reader
									.getString(0), reader.getString(3),
									DataUtils.stringToCalendar(reader
											.getString(1)), reader.getDouble(2)* unitConversionMap.get(reader.getString(3)), unitMap.get(reader.getString(3))));
						}
					} while (reader.moveToNext());
				}
			}
		} catch (final Exception e) {
			throw new RuntimeException("Unable to select measurement data.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}

		return valueList;
	}

	/**
	 * Same as above, but without a limit on the number of rows (only the
	 * latest row when the last value is selected). Only rows with RowState 1
	 * are selected.
	 * 
	 * @param db
	 *            database
	 * @param measurementTypeList
	 *            List of measurementTypes to get.
	 * @param unitList
	 *            List of units to get (order has to follow the second argument)
	 * @param startDte
	 *            the start date
	 * @param endDte
	 *            the end date
	 * @param isLastValueSelected
	 *            set to true to get the last value, otherwise set to false
	 * @return a list of ValueDataHolder with all the selected values
	 */
	public static List<ValueDataHolder> selectVarData(final SQLiteDatabase db,
			final List<MeasurementType> measurementTypeList,
			final List<Units> unitList, final Date startDte,
			final Date endDte, final boolean isLastValueSelected) {
		if ((measurementTypeList.size() == 0)
				|| (measurementTypeList.size() != unitList.size())) {
			throw new IllegalArgumentException(
					"The length of the measurement type and unit lists must be equal, and not zero.");
		}

		final List<ValueDataHolder> valueList = new ArrayList<ValueDataHolder>();

		// Initialize maps for unit convert
		Map<String, Double> unitConversionMap;
		unitConversionMap = new HashMap<String, Double>();

		final Map<String, Units> unitMap = new HashMap<String, Units>();

		// Make query and get user data
		final StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("SELECT MeasureEvent.MeasureEventID AS MeasureEventID,MeasureEvent.DtTm AS DtTm,VarData.Val AS Value,Var.TagName AS TagName ");
		sqlQuery.append("FROM MeasureEvent ");
		sqlQuery.append("INNER JOIN VarData ON MeasureEvent.MeasureEventID=VarData.MeasureEventID ");
		sqlQuery.append("INNER JOIN Var ON Var.VarID=VarData.VarID ");
		// Here RowState is filtered in SQL, so LIMIT 1 below already yields the latest active row
		// and no check in Java is needed.
		sqlQuery.append("WHERE MeasureEvent.RowState=1 AND ");
		sqlQuery.append("(");

		int i = 0;
		final List<String> argsList = new ArrayList<String>();
		for (final MeasurementType measurementType : measurementTypeList) {
			if (measurementType.equals(MeasurementType.AllBloodGlucose)) {
				final List<NameDataHolder> bgTypes = selectBloodGlucoseTypes();
				for (final NameDataHolder bgType : bgTypes) {
					sqlQuery.append("Var.TagName=? OR ");
					argsList.add(bgType.tagName);
					// Map on tag name here so that common select statement works
					// out of the box
					unitConversionMap
							.put(bgType.tagName,
									DataUtils
											.getDefaultUnit2UnitConversionFactor(unitList
													.get(i)));
					unitMap.put(bgType.tagName, unitList.get(i));
				}
				if (i == measurementTypeList.size() - 1)
					sqlQuery.delete(sqlQuery.lastIndexOf(" OR "), sqlQuery
							.length() - 1);
			} else {
				sqlQuery.append("Var.TagName=? ");
				if (i < measurementTypeList.size() - 1)
					sqlQuery.append(" OR ");
				argsList.add(measurementType.getTagName());
				// Map on tag name here so that common select statement works
				// out of the box
				unitConversionMap
						.put(measurementType.getTagName(),
								DataUtils
										.getDefaultUnit2UnitConversionFactor(unitList
												.get(i)));
				unitMap.put(measurementType.getTagName(), unitList.get(i));
			}
			i++;
		}
		sqlQuery.append(") ");
		if (!isLastValueSelected) {
			sqlQuery.append("AND DtTm>=? ");
			sqlQuery.append("AND DtTm<=? ");
			argsList.add(DataUtils.formatDate(startDte));
			argsList.add(DataUtils.formatDate(endDte));
		}

		// Ties on DtTm are broken by TS and then MeasureEventID; the ascending order uses TS only.
		if (isLastValueSelected)
			sqlQuery.append("ORDER BY MeasureEvent.DtTm DESC,MeasureEvent.TS DESC, MeasureEventID DESC LIMIT 1");
		else
			sqlQuery.append("ORDER BY MeasureEvent.DtTm,MeasureEvent.TS");

		Cursor reader = null;
		try {
			reader = db
					.rawQuery(sqlQuery.toString(), argsList
							.toArray(new String[argsList.size()]));
			if (reader.moveToFirst()) {
				if (isLastValueSelected) {
					// Only the first row is read, since the query returns at most one.
					valueList.add(new ValueDataHolder(reader
							.getString(0), reader.getString(3),
							DataUtils.stringToCalendar(reader
									.getString(1)), reader.getDouble(2)* unitConversionMap.get(reader.getString(3)), unitMap.get(reader.getString(3))));
				} else {
					do {
						valueList.add(new ValueDataHolder(reader
								.getString(0), reader.getString(3),
								DataUtils.stringToCalendar(reader
										.getString(1)), reader.getDouble(2)* unitConversionMap.get(reader.getString(3)), unitMap.get(reader.getString(3))));
					} while (reader.moveToNext());
				}
			}
		} catch (final Exception e) {
			throw new RuntimeException("Unable to select measurement data.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}

		return valueList;
	}

    /**
     * Retrieves varData into a list, ordered by the date of the measure event.
     * If maxNumValues is greater than zero, but
     * the number of available varData in the database happen to be smaller
     * than that value, the list will contain less rows than maxNumValues. Only
     * rows with RowState 1 are included in the result.

     * @param db
     *            database
     * @param measurementTypeList
     *            List of measurementTypes to get.
     * @param unitList
     *            List of units to get (order has to follow the second argument)
     * @param startDate
     *            the start date
     * @param endDate
     *            the end date
     * @param maxNumValues
     *            the maximum number of rows to be fetched from the database
     * @param ascending
     * 			  true for ascending order, false otherwise (descending order)
     * @return A list with the rows. Never null. Can return a list with less
     *         rows than maxNumValues.
     */
    public static List<ValueDataHolder> selectVarData(final SQLiteDatabase db,
                                                      final List<MeasurementType> measurementTypeList,
                                                      final List<Units> unitList,
                                                      final Date startDate,
                                                      final Date endDate,
                                                      final int maxNumValues,
                                                      final boolean ascending) {
        if ((measurementTypeList.size() == 0)
                || (measurementTypeList.size() != unitList.size())) {
            throw new IllegalArgumentException(
                    "The length of the measurement type and unit lists must be equal, and not zero.");
        }

        final List<ValueDataHolder> valueList = new ArrayList<>();

        // Initialize maps for unit convert
        Map<String, Double> unitConversionMap;
        unitConversionMap = new HashMap<>();

        final Map<String, Units> unitMap = new HashMap<>();

        // Make query and get user data
        final StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT MeasureEvent.MeasureEventID AS MeasureEventID,MeasureEvent.DtTm AS DtTm,VarData.Val AS Value,Var.TagName AS TagName,RowState ");
        sqlQuery.append("FROM MeasureEvent ");
        sqlQuery.append("INNER JOIN VarData ON MeasureEvent.MeasureEventID=VarData.MeasureEventID ");
        sqlQuery.append("INNER JOIN Var ON Var.VarID=VarData.VarID ");
        sqlQuery.append("WHERE MeasureEvent.RowState=1 AND ");
        sqlQuery.append("(");

        int i = 0;
        final List<String> argsList = new ArrayList<>();
        for (final MeasurementType measurementType : measurementTypeList) {
            if (measurementType.equals(MeasurementType.AllBloodGlucose)) {
                final List<NameDataHolder> bgTypes = selectBloodGlucoseTypes();
                for (final NameDataHolder bgType : bgTypes) {
                    sqlQuery.append("Var.TagName=? OR ");
                    argsList.add(bgType.tagName);
                    // Map on tag name here so that common select statement works out of the box
                    unitConversionMap
                            .put(bgType.tagName,
                                    DataUtils
                                            .getDefaultUnit2UnitConversionFactor(unitList
                                                    .get(i)));
                    unitMap.put(bgType.tagName, unitList.get(i));
                }
                if (i == measurementTypeList.size() - 1)
                    sqlQuery.delete(sqlQuery.lastIndexOf(" OR "), sqlQuery
                            .length() - 1);
            } else {
                sqlQuery.append("Var.TagName=? ");
                if (i < measurementTypeList.size() - 1)
                    sqlQuery.append(" OR ");
                argsList.add(measurementType.getTagName());
                // Map on tag name here so that common select statement works out of the box
                unitConversionMap
                        .put(measurementType.getTagName(),
                                DataUtils
                                        .getDefaultUnit2UnitConversionFactor(unitList
                                                .get(i)));
                unitMap.put(measurementType.getTagName(), unitList.get(i));
            }
            i++;
        }
        sqlQuery.append(") ");
        // This overload always applies the date range, so both dates must be non-null.
        sqlQuery.append("AND DtTm>=? ");
        sqlQuery.append("AND DtTm<=? ");
        argsList.add(DataUtils.formatDate(startDate));
        argsList.add(DataUtils.formatDate(endDate));

        sqlQuery.append("ORDER BY DtTm");
        // When ascending is false the newest rows come first, with MeasureEventID breaking ties;
        // ascending orders by DtTm alone.
        if (!ascending)
            sqlQuery.append(" DESC, MeasureEventID DESC");
        sqlQuery.append(" LIMIT ? ");
        argsList.add(Integer.toString(maxNumValues));

        Cursor reader = null;
        try {
            reader = db
                    .rawQuery(sqlQuery.toString(), argsList
                            .toArray(new String[argsList.size()]));
            if (reader.moveToFirst()) {
                do {
                    // As in the first overload, RowState is filtered in SQL before LIMIT, so
                    // inactive rows do not use up part of maxNumValues.
                    if (reader.getInt(4) == 1) {
                        valueList.add(new ValueDataHolder(reader
                            .getString(0), reader.getString(3),
                            DataUtils.stringToCalendar(reader
                                .getString(1)), reader.getDouble(2)* unitConversionMap.get(reader.getString(3)), unitMap.get(reader.getString(3))));
                    }
                } while (reader.moveToNext());
            }
        } catch (final Exception e) {
            throw new RuntimeException("Unable to select measurement data.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }

        return valueList;
    }

	/**
	 * Retrieves the last value of the given measurement type. Just calls a
	 * more general selectVarData function.
	 * 
	 * @param db
	 *            database
	 * @param measurementType
	 *            Measurement type to get.
	 * @param unit
	 *            Unit to get.
	 * @return The last value, or null if there is none.
	 */
	public static ValueDataHolder selectLastValue(final SQLiteDatabase db,
			final MeasurementType measurementType, final Units unit) {
		final List<MeasurementType> measurementTypeList = new ArrayList<MeasurementType>();
		measurementTypeList.add(measurementType);
		final List<Units> unitList = new ArrayList<Units>();
		unitList.add(unit);

		// The null dates are never formatted because isLastValueSelected is true. This overload
		// filters RowState in SQL, so the result holds at most one active value.
		final List<ValueDataHolder> values = VarData.selectVarData(db,
				measurementTypeList, unitList, null, null, true);
		// An empty list means no active measurement of this type exists.
		if (values.size() >= 1)
			return values.get(0);
		return null;
	}

	/**
	 * Gets the database VarID of the supplied measurement type.
	 * 
	 * @param db
	 *            database
	 * @param measurementType
	 *            One of the types listed in MeasurementTypes.
	 * @return The VarID
	 */
	public static String selectVarID(final SQLiteDatabase db,
			final MeasurementType measurementType) throws Exception {
		final StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("SELECT VarID ");
		sqlQuery.append("FROM Var ");
		sqlQuery.append("WHERE TagName=?");

		String returnValue = "";

		final Cursor reader = db.rawQuery(sqlQuery.toString(),
				new String[] { measurementType.getTagName() });
		// Only the first matching row is used. If there is no row, returnValue stays empty and
		// triggers the exception below.
		if (reader.moveToFirst())
			returnValue = reader.getString(0);
		reader.close();

		if (returnValue.length() == 0) {
			// This is a checked Exception; the callers in this class catch it and rethrow it as a
			// RuntimeException.
			throw new Exception("The id for measurementType tagname "
					+ measurementType.getTagName() + " was not found.");
		}
		return returnValue;
	}

	/**
	 * Checks if the weight (measured in gram) is within the defined limits
	 * 
	 * @param gramValue
	 * @return true if within limit
	 * @throws IllegalArgumentException
	 *             if gramValue is either less than zero or more than
	 *             maximumFoodGramValue
	 */
	public static boolean varLimitsControl(final double gramValue)
			throws IllegalArgumentException {		
		
		// Both bounds are inclusive, so 0.0 and 5000.0 pass. The method never returns false;
		// out-of-range input throws instead. NaN fails both comparisons and is therefore accepted.
		if (gramValue < 0.0) {
            throw new IllegalArgumentException("Weight do not be less than zero");
		} else if (gramValue > MaximumFoodGramValue) {
			// The message spells out the limit, so it must change together with
			// MaximumFoodGramValue.
			throw new IllegalArgumentException(
					"Could not be more then 5000.0 gram, have got " + gramValue);
		}

		return true;
	}

	/**
	 * Compute the Body Mass Index (BMI).
	 * 
	 * @param height
	 *            the height in meters
	 * @param weight
	 *            the weight in units supplied by unit
	 * @param units
	 *            units of the weight
	 * @return the computed BMI
	 */
	public static double selectBMI(final double height, final double weight,
			final Units units) {
		final double myConverter = DataUtils
				.getDefaultUnit2UnitConversionFactor(units);

		// The factor is applied only for non-kilogram units. Example: 81 kg at 1.80 m gives 81 /
		// 3.24 = 25.0. A height of 0 gives Infinity or NaN, not an exception.
		double kilos = weight;
		if (!units.equals(Units.Kilogram)) {
			kilos = kilos / myConverter;
		}
		return kilos / (height * height);
	}

	/**
	 * Compute the needed weight for the desired BMI value.
	 * 
	 * @param height
	 *            the height in meters
	 * @param bmi
	 *            the desired BMI to get
	 * @param units
	 *            units of the weight
	 * @return the weight in units supplied by units
	 */
	public static double selectWeightFromBMI(final double height,
			final double bmi, final Units units) {
		final double myConverter = DataUtils
				.getDefaultUnit2UnitConversionFactor(units);

		// For kilograms this is the inverse of selectBMI: BMI 25 at 1.80 m gives 25 × 3.24 = 81.0.
		// The factor is applied only for other units.
		double weight = bmi * height * height;
		if (!units.equals(Units.Kilogram)) {
			weight = weight * myConverter;
		}
		return weight;
	}

	/**
	 * Gets the number of measurements of the given measurement types during
	 * the given time span (inclusive).
	 * 
	 * @param db the SQLite database
	 * @param startDate the start date
	 * @param endDate the end date
	 * @param measurementTypes the measurement types to select measurements for
	 * @return the number of measurements that were measured during the given time span
	 */
	public static int selectNumberOfMeasurements(final SQLiteDatabase db,
												 final Date startDate, final Date endDate,
												 MeasurementType... measurementTypes) {
		// Both dates go through the same formatter as the stored DtTm, so the string comparisons
		// in SQL see one format. Both ends are inclusive.
		return selectNumberOfMeasurements(db, DataUtils.formatDate(startDate),
				DataUtils.formatDate(endDate), measurementTypes);
	}
	
	/**
	 * @param db the SQLite database
	 * @param startDate the start date as a string
	 * @param endDate the end date as a string
	 * @param measurementTypes the measurement types
	 * @return number of measurements
	 */
	public static int selectNumberOfMeasurements(final SQLiteDatabase db, final String startDate, final String endDate,
			final MeasurementType... measurementTypes) {

		int result = 0;

		final StringBuilder sqlQuery = new StringBuilder();
		// This counts joined rows, one per VarData row, and only those with RowState 1.
		sqlQuery.append("SELECT COUNT(0) FROM MeasureEvent ");
		sqlQuery.append("INNER JOIN VarData ON VarData.MeasureEventID=MeasureEvent.MeasureEventID ");
		sqlQuery.append("INNER JOIN Var ON Var.VarID=VarData.VarID ");
		sqlQuery.append("WHERE MeasureEvent.RowState=1 AND ");
		sqlQuery.append("DtTm>=? ");
		sqlQuery.append("AND DtTm<=? AND (");

		int i = 0;
		final List<String> argsList = new ArrayList<String>();
		// The dates are added before the tag names because their placeholders come first in the
		// SQL text; the two orders must stay the same.
		argsList.add(startDate);
		argsList.add(endDate);
		// At least one type is required. With none, the WHERE clause ends in "AND ()", which
		// SQLite rejects, and the error surfaces as the RuntimeException below.
		for (final MeasurementType measurementType : measurementTypes) {
			if (measurementType.equals(MeasurementType.AllBloodGlucose)) {
				final List<NameDataHolder> bgTypes = selectBloodGlucoseTypes();
				for (final NameDataHolder bgType : bgTypes) {
					sqlQuery.append("Var.TagName=? OR ");
					argsList.add(bgType.tagName);
				}
				if (i == measurementTypes.length - 1) {
					sqlQuery.delete(sqlQuery.lastIndexOf(" OR "), sqlQuery
							.length() - 1);
				}
			} else {
				sqlQuery.append("Var.TagName=? ");
				if (i < measurementTypes.length - 1) {
					sqlQuery.append(" OR ");
				}
				argsList.add(measurementType.getTagName());
			}
			i++;
		}
		sqlQuery.append(")");

		Cursor reader = null;
		try {
			reader = db.rawQuery(sqlQuery.toString(), argsList
							.toArray(new String[argsList.size()]));
			if (reader.moveToFirst()) {
				result = reader.getInt(0);
			}
		} catch (final Exception e) {
			throw new RuntimeException(
					"Unable to select number of measurements.", e);
		} finally {
			AbstractDbHelper.closeQuietly(db, reader);
		}

		return result;
	}
	
	/**
	 * Select the closest weight measurement on or before targetDate.
	 * @param db the SQLite database
	 * @param targetDate
	 *            the date on which to select the weight of
	 * @param unit the unit of the returned weight
	 * @return the weight. If there are no measurements on or before the given targetDate, 
	 * though exist some measurements after the given targetDate, the closest weight measurement 
	 * after the given targetDate will be returned. If there are no weight measurements at all 
	 * in the VarData for this patient, the initial Patient weight is returned.
	 */
	static public double selectWeight(final SQLiteDatabase db,
		final Date targetDate, final Units unit) {
		// The 0.0 is always overwritten by one of the three branches below.
		double weight = 0.0;
		// The comparison uses the end of the target day, so a weight measured at any time on that
		// day counts as "on or before".
		final Date endOfDay = DataUtils.getEndDayTime(targetDate);
		Cursor reader = null;

		// get the conversion factor
		final double conversionFactor = DataUtils
			.getDefaultUnit2UnitConversionFactor(unit);

		// This is a shared prefix; each of the two queries below appends its own date condition
		// and ordering.
		final StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("SELECT ");
		sqlQuery.append("VarData.Val AS Value ");
		sqlQuery.append("FROM MeasureEvent ");
		sqlQuery
			.append("INNER JOIN VarData ON MeasureEvent.MeasureEventID=VarData.MeasureEventID ");
		sqlQuery.append("INNER JOIN Var ON Var.VarID=VarData.VarID ");
		sqlQuery.append("WHERE MeasureEvent.RowState=1 ");
		sqlQuery.append("AND Var.TagName=? ");

		try {
			final StringBuilder sqlQueryIsClosestUpToTargetDate = new StringBuilder();
			sqlQueryIsClosestUpToTargetDate.append(sqlQuery);
			sqlQueryIsClosestUpToTargetDate
				.append("AND DtTm<=? ORDER BY DtTm DESC LIMIT 1");
			reader = db.rawQuery(sqlQueryIsClosestUpToTargetDate.toString(),
				new String[]{MeasurementType.Weight.getTagName(),
					DataUtils.formatDate(endOfDay)});
			// The stored value is converted with the factor for unit, while the fallback to
			// Patient.selectInitialWeight is given unit directly.
			if (reader.moveToFirst())
				weight = conversionFactor * reader.getDouble(0);
			else {
				// The cursor is closed before reader is reassigned; the finally block only closes
				// the cursor currently held.
				reader.close();

				// It seems that there are no weight measurements at or before the
				//given date. As the first kind of substitute value, the
				//nearest measurement (which will be in the future) will suffice if it exists:
				final StringBuilder sqlQueryIsBeyondTargetDate = new StringBuilder();
				sqlQueryIsBeyondTargetDate.append(sqlQuery);
				sqlQueryIsBeyondTargetDate
					.append("AND DtTm>? ORDER BY DtTm ASC LIMIT 1");

				// This takes the nearest weight strictly after the end of the target day.
				reader = db.rawQuery(sqlQueryIsBeyondTargetDate.toString(),
					new String[]{MeasurementType.Weight.getTagName(),
						DataUtils.formatDate(endOfDay)});
				if (reader.moveToFirst())
					weight = conversionFactor * reader.getDouble(0);

					//If even future measurements are not available, the initial weight is quessed to be as good as anything.
				else
					weight = Patient.selectInitialWeight(db, unit);
			}
		} catch (final Exception e) {
			throw new RuntimeException("Unable to select weight value.", e);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}

		return weight;
	}
}

/*
 * Reads and updates a single patient row in the Patient table, and seeds a newly created patient
 * with default settings, limits, day periods, example medicines and goals. The static selectors
 * run one query, read the first matching row and convert stored meters or kilograms into the
 * requested unit. When nothing is found they return -1 or a default value. The static updaters
 * each wrap one write in a transaction and return the count of changed rows. insertPatient drives
 * the instance helpers in a fixed order inside one transaction: first the patient row, then a
 * setting type, then every row that refers to the patient by its generated id. Lookup helpers turn
 * tag names into row ids through the SettingType, LimitState, Var, DayDefinition and WeekDay
 * tables before each dependent insert.
 */
package com.elrora.data.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.elrora.data.AbstractDbHelper;
import com.elrora.data.CountryDatabaseSelection;
import com.elrora.data.DataUtils;
import com.elrora.data.LimitState;
import com.elrora.data.MeasurementType;
import com.elrora.data.SettingType;
import com.elrora.data.Units;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Instances are needed only for insertPatient and its private helpers, because those generate row
 * ids through the context. Every read or update of an existing patient is a static method and
 * needs no instance.
 */
public class Patient {

    /**
     * Fixed primary key given to the SettingType row that insertPatient adds, so that row gets a
     * known id rather than a generated one.
     */
    private static final String COUNTRY_DATABASE_SELECTION_SETTING_TYPE_ID = "7e69da52-1631-11e3-8241-0023540904b2";

    /**
     * Passed to AbstractDbHelper.getCombGuid whenever a new primary key is needed; no other member
     * reads it.
     */
    private final Context context;

    public Patient(Context contextArg) {
        context = contextArg;
    } 

    // height is stored in meters in the database and converted to the requested unit
    public static double selectHeight(SQLiteDatabase db, Units unit, String patientId) {
        // -1 is the result when no row has this PatientID. It is returned as is, not converted, so
        // callers must test for it before treating the value as a height in any unit.
        double height = -1;
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT Height FROM Patient WHERE PatientID=?");
        Cursor reader = null;
        try {
            reader = db.rawQuery(sqlQuery.toString(), new String[]{patientId});
            if (reader.moveToFirst()) {
                // The stored value is in meters, so the conversion always runs from Units.Meter to
                // the caller's unit.
                height = DataUtils.convertValue(reader.getDouble(0), Units.Meter, unit);
            }
        } catch (Exception e) {
            // Any query or conversion error is rethrown unchecked with its cause kept, so a failed
            // query never shows up as -1. A result of -1 means only that no row matched.
            throw new RuntimeException("Unable to select height.", e);
        } finally {
            // Runs on both the success and the exception path, so the cursor reaches the helper
            // even when rawQuery or the conversion throws. reader can still be null here if
            // rawQuery itself failed.
            AbstractDbHelper.closeQuietly(db, reader);
        }
        return height;
    }

    /**
     * Reads TimeCreated from whichever Patient row the cursor returns first. The query has no
     * WHERE clause, so it does not pick a patient by id.
     */
    public static Date selectCreationTime(SQLiteDatabase db) {
        final String query = "SELECT TimeCreated FROM Patient";
        Cursor reader = null;
        Date creationDate;
        try {
            reader = db.rawQuery(query, null);
            if (reader.moveToFirst()) {
                // Parsed with an explicit year-month-day hour:minute:second pattern. Any exception
                // thrown while parsing is caught below and rethrown as a RuntimeException.
                creationDate = DataUtils.stringToDate(
                    "yyyy-MM-dd HH:mm:ss", reader.getString(0));
            } else {
                // an error of some sort, just put current date instead
                LoggerFactory.getLogger(Patient.class)
                    .error("No creation time found for patient.");
                // On an empty Patient table the caller still gets a Date. It cannot tell this
                // substitute from a real creation time except through the logged error.
                creationDate = new Date();
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select creation time.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
        return creationDate;
    }
    
    // return value of -1 represent error
    public static int selectAge(SQLiteDatabase db, String patientId) {
        int age = -1;
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT BirthDate FROM Patient WHERE PatientID=?");
        Cursor reader = null;
        try {
            reader = db.rawQuery(sqlQuery.toString(), new String[]{patientId});
            if (reader.moveToFirst()) {
                // A NULL BirthDate leaves age at -1, the same result as a missing patient row, so
                // the caller cannot tell the two cases apart.
                if (!reader.isNull(0)) {
                    Date birthDate = DataUtils.stringToDate(reader.getString(0));
                    // Whole calendar years, as the pages store the birth date: age 40 is the
                    // same calendar day 40 years back.
                    Calendar birthday = Calendar.getInstance();
                    birthday.setTime(birthDate);
                    // The plain difference of calendar years between now and the birth year. It is
                    // one too high whenever this year's birthday has not yet come.
                    age = Calendar.getInstance().get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
                    // Moving the birth date forward by that many years gives this year's birthday.
                    // Example: born in month 6 of year Y and asked in month 3 of year Y+47, the
                    // difference is 47 and the shifted date lies about three months ahead, so age
                    // drops to 46. Asked in month 9, it stays 47.
                    birthday.add(Calendar.YEAR, age);
                    // The comparison is in milliseconds, so a shifted birthday whose time of day
                    // is still ahead of the current clock also counts as not yet reached.
                    if (birthday.getTimeInMillis() > System.currentTimeMillis())
                        age--;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select age.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
        return age;
    }
    
    public static boolean isFemale(SQLiteDatabase db, String patientId) {
        // Starts as true, so a missing row and a NULL IsFemale both report female. Only a stored 0
        // yields false.
        boolean female = true;
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT IsFemale FROM Patient WHERE PatientID=?");
        Cursor reader = null;
        try {
            reader = db.rawQuery(sqlQuery.toString(), new String[]{patientId });
            if (reader.moveToFirst()) {
                if (!reader.isNull(0)) {
                    // Any nonzero integer counts as female. This matches updateGender, which
                    // writes 1 for female and 0 otherwise.
                    female = reader.getInt(0) != 0;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select gender.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
        return female;
    }
    
    public static int updateGender(SQLiteDatabase db, boolean isFemale, String patientId) {
        int affectedRows;
        try {
            // Each update opens its own transaction and marks it successful only after db.update
            // returns. If the update throws, the transaction is left unmarked when the finally
            // block ends it.
            db.beginTransaction();
            int state = 0;
            // Booleans are stored as integers: true becomes 1 and false stays 0.
            if (isFemale) {
                state = 1;
            }
            ContentValues values = new ContentValues();
            values.put("IsFemale", state);
            affectedRows = db.update(
                "Patient", values, "PatientID=?", new String[]{patientId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException("Unable to update gender.", e);
        } finally {
            AbstractDbHelper.endTransactionAndCloseQuietly(db);
        }       
        // The number of rows whose PatientID matched. A result of 0 means no patient has that id,
        // and the transaction still commits with no change.
        return affectedRows;
    }
    
    /**
     * Writes the birth date, not a number of years. selectAge computes the age from this column on
     * every read.
     */
    public static int updateAge(SQLiteDatabase db, Date birthDate, String patientId) {
        int affectedRows;
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            // Formatted with DataUtils.formatDate, the same formatter insertPatient uses for the
            // default birth date. selectAge reads it back with the one-argument stringToDate.
            values.put("BirthDate", DataUtils.formatDate(birthDate));
            affectedRows = db.update("Patient", values, "PatientID=?", new String[]{patientId });
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException("Unable to update age.", e);
        } finally {
            AbstractDbHelper.endTransactionAndCloseQuietly(db);
        }      
        return affectedRows;
    }
    
    // takes height in cm as input but it is stored as meter in database
    public static int updateHeight(SQLiteDatabase db, int centimeters, String patientId) {
        int affectedRows;
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            
            // Floating division: 175 centimeters is stored as 1.75, and selectHeight converts back
            // from meters. Fractions of a centimeter cannot be passed in because the parameter is
            // an int.
            values.put("Height", (double) centimeters / 100.0d);
            affectedRows = db.update("Patient", values, "PatientID=?", new String[]{patientId });
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException("Unable to update height.", e);
        } finally {
            AbstractDbHelper.endTransactionAndCloseQuietly(db);
        }      
        return affectedRows;
    }
    
    public static int updateInitialWeight(
        SQLiteDatabase db, double weight, Units unit, String patientId) {
        int affectedRows;
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            // Normalised to kilograms before storing, so selectInitialWeight can convert from
            // Units.Kilogram on the way out.
            double weightKg = DataUtils.convertValue(weight, unit, Units.Kilogram);
            values.put("InitialWeight", weightKg);
            affectedRows = db.update("Patient", values, "PatientID=?", new String[]{patientId });
            // The weight goal's initial value is changed inside the same open transaction, with
            // the same kilogram figure. If either write throws, the transaction is not marked
            // successful for both.
            OutputVarGoal.updateOutputGoalInitialValue(
                db, MeasurementType.Weight, weightKg, patientId);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException("Unable to update initial weight.", e);
        } finally {
            AbstractDbHelper.endTransactionAndCloseQuietly(db);
        }
        // Only the Patient update's row count is returned; the goal update's outcome is not
        // reflected in it.
        return affectedRows;
    }
    
    /**
     * Like selectCreationTime, this has no WHERE clause and reads the first Patient row. When the
     * table is empty it returns -1 unconverted.
     */
    public static double selectInitialWeight(SQLiteDatabase db, Units unit) {
        double weight = -1;
        String sqlQuery = "SELECT InitialWeight FROM Patient";
        Cursor reader = null;
        try {
            reader = db.rawQuery(sqlQuery, null);
            if (reader.moveToFirst()) {
                weight = DataUtils.convertValue(reader.getDouble(0), Units.Kilogram, unit);
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select initial weight.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
        return weight;
    }

    /* Insert a new patient to patient database. Remove some elements
       to prevent useless data stored in database. Wrap within transaction.*/
    public String insertPatient(SQLiteDatabase db, CountryDatabaseSelection country) {
        /* In order to prevent the logtable to be populated with useless records,
           we drop some triggers (table edit- and log- triggers) first.*/
        List<String> triggerList = new ArrayList<>();
        // Trigger names come from sqlite_master. Only names containing editTS, loginsert or
        // logupdate are collected, and every other trigger stays in place.
        Cursor reader = db.rawQuery(
            "SELECT name FROM sqlite_master WHERE type='trigger'", null);
        // collect triggers
        if (reader.moveToFirst()) {
            do {
                String trigger = reader.getString(0);
                if (trigger.contains("editTS") || trigger.contains("loginsert")
                    || trigger.contains("logupdate")) {
                    triggerList.add(trigger);
                }
            } while (reader.moveToNext());
        }
        // The cursor is closed before any DROP runs, so the schema is not changed while the query
        // over sqlite_master is still open.
        reader.close();
        // drop triggers
        for (String triggerName : triggerList) {
            // These drops run before beginTransaction, so they are not undone if the insert fails.
            // This method does not create the triggers again afterwards.
            db.execSQL("DROP TRIGGER IF EXISTS " + triggerName);
        }
        String patientId;
        try { 
            db.beginTransaction();
            // default birth date: first day of 1977
            Calendar birthDate = Calendar.getInstance();
            // Only the year and day-of-year fields are set, so hours, minutes and seconds keep the
            // values from the moment this runs.
            birthDate.set(Calendar.YEAR, 0);
            birthDate.set(Calendar.DAY_OF_YEAR, 1);
            birthDate.set(Calendar.YEAR, 1977);
            
            ContentValues values = new ContentValues();
            // Generated once here and reused as the PatientID of every dependent row inserted
            // below.
            patientId = AbstractDbHelper.getCombGuid(context);
            values.put("PatientID", patientId);
            // Default body data: 1.8 in meters, as selectHeight expects; male (IsFemale 0); and
            // initial weight 80 in kilograms, matching the 80 kg weight goal added below.
            values.put("Height", 1.8d);
            values.put("BirthDate", DataUtils.formatDate(birthDate.getTime()));
            values.put("IsFemale", 0);
            values.put("InitialWeight", 80);
            values.put("TimeCreated", DataUtils.formatDate(Calendar.getInstance().getTime()));
            // insertOrThrow raises on a failed insert, and the catch turns that into a
            // RuntimeException. The check below covers a returned row id under 1; the long id is
            // narrowed to int before the test.
            int rowid = (int) db.insertOrThrow("Patient", null, values);
            if (rowid < 1) {
                // When no row was created, the empty id is returned and no defaults are written,
                // yet the transaction is still marked successful.
                patientId = "";
            } else {
                // The SettingType row is written before insertDefaultSettings. The setting lookups
                // by tag that follow therefore run after it, inside the same transaction.
                insertCountryDatabaseSelectionSettingType(db);
                insertDefaultSettings(db, patientId, country);
                insertDefaultLimits(db, patientId);
                insertDefaultDayDefinitionTimes(db, patientId);
                // Limits, day periods and example regimes all refer to ids looked up by tag inside
                // their helpers. The reference tables must already hold those tags, or the lookups
                // yield empty ids.
                insertExampleMedicinesAndRegimes(db, patientId);
                // Two goals are added. Weight gets initial, lower and upper values of 80 and a
                // weekly rate of 0, in kilograms. All blood glucose gets initial 0 and both limits
                // 80, in millimoles per liter.
                insertOutputVarGoal(db, patientId,
                    MeasurementType.Weight, 80d, 80d, 80d, 0d, Units.Kilogram);
                insertOutputVarGoal(db, patientId, MeasurementType.AllBloodGlucose, 
                    0d, 80d, 80d, 0d, Units.MillimolPerLiter);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException("Unable to insert patient.", e);
        } finally {
            AbstractDbHelper.endTransactionAndCloseQuietly(db);
        }
        return patientId;
    }
    
    /**
     * Adds one SettingType row carrying the fixed id above and the tag of
     * SettingType.CountryDatabaseSelection.
     */
    private void insertCountryDatabaseSelectionSettingType(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("SettingTypeID", COUNTRY_DATABASE_SELECTION_SETTING_TYPE_ID);
        values.put("TagName", SettingType.CountryDatabaseSelection.getTagName());
        db.insertOrThrow("SettingType", null, values);
    }
    
    private void insertOutputVarGoal(SQLiteDatabase db,
        String patientId, MeasurementType measurementType,
        double initialValue, double lowerLimit, double upperLimit, 
        double weekRate, Units unit) {
        ContentValues values = new ContentValues();
        // Each given value is divided by this factor to store it in the default unit. If the
        // factor were 2, an upper limit of 80 would be stored as 40, and a week rate of 0 stays 0
        // for any factor.
        double convVal = DataUtils.getDefaultUnit2UnitConversionFactor(unit);
        values.put("OutputVarGoalID", AbstractDbHelper.getCombGuid(context));
        values.put("PatientID", patientId);
        // The Var row is found by the measurement type's tag. The id comes back empty when no Var
        // has that tag, and insertOrThrow still writes it.
        values.put("VarID", selectVarId(db, measurementType.getTagName()));
        // StartTime and LatestChangeDate both receive the current time, formatted by the same
        // helper.
        values.put("StartTime", DataUtils.formatDate(Calendar.getInstance().getTime()));
        values.put("InitialValue", initialValue / convVal);
        values.put("LowerLimit", lowerLimit / convVal);
        values.put("UpperLimit", upperLimit / convVal);
        values.put("WeekRate", weekRate / convVal);
        values.put("LatestChangeDate", DataUtils.formatDate(Calendar.getInstance().getTime()));
        values.put("RowState", 1);
        db.insertOrThrow("OutputVarGoal", null, values);
    }
    
    /**
     * Inserts one Setting row per tag, each with a newly generated id; every tag costs a separate
     * SettingType lookup. Values are doubles, so counts such as 30 and flags such as 0 are stored
     * as 30.0 and 0.0.
     */
    private void insertDefaultSettings(SQLiteDatabase db, 
        String patientId, CountryDatabaseSelection country) {
        insertSetting(db, patientId, 
            selectSettingTypeId(db, "STRIDELENGTH"), 0.75);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "PEDOMETERSENSITIVITY"), 15);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "ISPEDOMETERACTIVATED"), 1);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "MACRONUTRIENTDISTRIBUTION_C_PERCENTAGE"), 45);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "MACRONUTRIENTDISTRIBUTION_F_PERCENTAGE"), 35);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "MACRONUTRIENTDISTRIBUTION_P_PERCENTAGE"), 20);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "WEIGHTTRENDALERT_RECENTINTERVAL_LENGTH"), 30);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "WEIGHTTRENDALERT_OLDINTERVAL_LENGTH"), 30);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "WEIGHTTRENDALERT_ENABLED"), 0);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "FBGTRENDALERT_RECENTINTERVAL_LENGTH"), 30);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "FBGTRENDALERT_OLDINTERVAL_LENGTH"), 30);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "FBGTRENDALERT_ENABLED"), 0);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "BPTRENDALERT_RECENTINTERVAL_LENGTH"), 30);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "BPTRENDALERT_OLDINTERVAL_LENGTH"), 30);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "BPTRENDALERT_ENABLED"), 0);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "HYPONUMBERALERT_NUMBER_UPPER_LIMIT"), 1);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "HYPONUMBERALERT_DETECTION_INTERVAL"), 7);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "HYPONUMBERALERT_ENABLED"), 0);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "HYPERNUMBERALERT_NUMBER_UPPER_LIMIT"), 1);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "HYPERNUMBERALERT_DETECTION_INTERVAL"), 7);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "HYPERNUMBERALERT_ENABLED"), 0);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "MEDICINEADHERENCEALERT_NOUSAGE_PERIOD"), 3);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "MEDICINEADHERENCEALERT_ENABLED"), 0);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "TOTALUSEALERT_NOUSAGE_PERIOD"), 3);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "TOTALUSEALERT_ENABLED"), 0);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "FBG_READING_FREQUENCY"), 1);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "FBG_NUMBEROFREADINGS"), 1);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "PREBG_READING_FREQUENCY"), 3);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "PREBG_NUMBEROFREADINGS"), 0);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "POSTBG_READING_FREQUENCY"), 3);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "POSTBG_NUMBEROFREADINGS"), 3);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "NONSPECBG_READING_FREQUENCY"), 7);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "NONSPECBG_NUMBEROFREADINGS"), 0);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "WEIGHT_READING_FREQUENCY"), 5);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "WEIGHT_NUMBEROFREADINGS"), 1);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "BP_READING_FREQUENCY"), 3);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "BP_NUMBEROFREADINGS"), 1);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "FOOD_READING_FREQUENCY"), 1);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "FOOD_NUMBEROFREADINGS"), 1);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "HYPEREVENTALERT_ENABLED"), 0);
        insertSetting(db, patientId, selectSettingTypeId(
            db, "HYPOEVENTALERT_ENABLED"), 0);
        // The only setting whose value comes from the caller: the country selection's numeric
        // value.
        insertSetting(db, patientId, selectSettingTypeId(
            db, "COUNTRY_DATABASE_SELECTION"), country.getValue());
    }
    
    /**
     * Each call pairs a limit state, looked up by tag in LimitState, with a Var tag and a value.
     * The values are written exactly as given, with no unit conversion here. BGALL gets three
     * lower limits with the same value, one each for Mild, Substantial and Critical. BPSYS and
     * BPDIA get a Critical lower limit plus a Normal and a Critical upper limit.
     */
    private void insertDefaultLimits(SQLiteDatabase db, String patientId) {
        // BGFASTING
        insertLowerLimit(db, 
            patientId,
            selectLimitStateId(db, LimitState.Normal.getTagName()), 
            selectVarId(db, "BGFASTING"), 3.888888888888889d);
        // BGPREPRANDIAL
        insertLowerLimit(db, 
            patientId, 
            selectLimitStateId(db, LimitState.Normal.getTagName()),
            selectVarId(db, "BGPREPRANDIAL"), 3.888888888888889d);
        // BGPOSTPRANDIAL
        insertLowerLimit(db, 
            patientId, 
            selectLimitStateId(db, LimitState.Normal.getTagName()),
            selectVarId(db, "BGPOSTPRANDIAL"), 3.888888888888889d);
        // BGALL
        insertLowerLimit(db, 
            patientId, 
            selectLimitStateId(db, LimitState.Mild.getTagName()),
            selectVarId(db, "BGALL"), 3.0555555555555554d);
        // BGALL
        insertLowerLimit(db, 
            patientId, 
            selectLimitStateId(db, LimitState.Substantial.getTagName()),
            selectVarId(db, "BGALL"), 3.0555555555555554d);
        // BGALL
        insertLowerLimit(db, 
            patientId, 
            selectLimitStateId(db, LimitState.Critical.getTagName()),
            selectVarId(db, "BGALL"), 3.0555555555555554d);
        // BPSYS
        insertLowerLimit(db, 
            patientId, 
            selectLimitStateId(db, LimitState.Critical.getTagName()),
            selectVarId(db, "BPSYS"), 12665.6250000045d);
        // BPDIA
        insertLowerLimit(db, 
            patientId, 
            selectLimitStateId(db, LimitState.Critical.getTagName()),
            selectVarId(db, "BPDIA"), 7999.342105266d);
        // HDL
        insertLowerLimit(db, 
            patientId, 
            selectLimitStateId(db, LimitState.Normal.getTagName()),
            selectVarId(db, "HDL"), 1.0344000066201602d);
            
        
        // HBA1C
        insertUpperLimit(db, 
            patientId, 
            selectLimitStateId(db, LimitState.Normal.getTagName()),
            selectVarId(db, "HBA1C"), 47.505d);
        // BGFASTING
        insertUpperLimit(db, 
            patientId, 
            selectLimitStateId(db, LimitState.Normal.getTagName()),
            selectVarId(db, "BGFASTING"), 6.111111111111111d);     
        // BGPOSTPRANDIAL
        insertUpperLimit(db, 
            patientId, 
            selectLimitStateId(db, LimitState.Normal.getTagName()),
            selectVarId(db, "BGPOSTPRANDIAL"), 7.777777777777778d);
        // BGPREPRANDIAL
        insertUpperLimit(db, 
            patientId, 
            selectLimitStateId(db, LimitState.Normal.getTagName()),
            selectVarId(db, "BGPREPRANDIAL"), 7.222222222222222d);
        // BGALL
        insertUpperLimit(db, 
            patientId, 
            selectLimitStateId(db, LimitState.Critical.getTagName()),
            selectVarId(db, "BGALL"), 16.666666666666668d);
        // BPSYS
        insertUpperLimit(db, 
            patientId, 
            selectLimitStateId(db, LimitState.Normal.getTagName()),
            selectVarId(db, "BPSYS"), 18665.131578954d);
        // BPSYS
        insertUpperLimit(db, 
            patientId, 
            selectLimitStateId(db, LimitState.Critical.getTagName()),
            selectVarId(db, "BPSYS"), 23998.026315798d);
        // BPDIA
        insertUpperLimit(db, 
            patientId, 
            selectLimitStateId(db, LimitState.Normal.getTagName()),
            selectVarId(db, "BPDIA"), 11999.013157899d);
        // BPDIA
        insertUpperLimit(db, 
            patientId, 
            selectLimitStateId(db, LimitState.Critical.getTagName()),
            selectVarId(db, "BPDIA"), 13332.23684211d);
        // TOTCHOLESTEROL
        insertUpperLimit(db, 
            patientId, 
            selectLimitStateId(db, LimitState.Normal.getTagName()),
            selectVarId(db, "TOTCHOLESTEROL"), 4.525500028963201d);
        // LDL
        insertUpperLimit(db, 
            patientId, 
            selectLimitStateId(db, LimitState.Normal.getTagName()),
            selectVarId(db, "LDL"), 2.5860000165504005d);
        // TRIGLY
        insertUpperLimit(db, 
            patientId, 
            selectLimitStateId(db, LimitState.Normal.getTagName()),
            selectVarId(db, "TRIGLY"), 1.6934999857746d);
    }
    
    /**
     * Each period is stored as a start and an end hour and minute. The night period starts at
     * 21:00 and ends at 6:00, so its end is earlier than its start and it crosses midnight. The
     * snack period starts and ends at 15:00.
     */
    private void insertDefaultDayDefinitionTimes(SQLiteDatabase db, String patientId) {
        insertDayDefinitionTime(
            db, 
            patientId,
            selectDayDefinitionId(db, "DAYDEFINITION_BREAKFAST"), 
            6, 0, 10, 0);
        insertDayDefinitionTime(
            db, 
            patientId,
            selectDayDefinitionId(db, "DAYDEFINITION_LUNCH"), 
            11, 30, 14, 0);
        insertDayDefinitionTime(
            db, 
            patientId,
            selectDayDefinitionId(db, "DAYDEFINITION_DINNER"), 
            17, 0, 20, 0);
        insertDayDefinitionTime(
            db, 
            patientId,
            selectDayDefinitionId(db, "DAYDEFINITION_SNACK"), 
            15, 0, 15, 0);
        insertDayDefinitionTime(
            db, 
            patientId,
            selectDayDefinitionId(db, "DAYDEFINITION_NIGHT"), 
            21, 0, 6, 0);
    }

    // insert some medicine items, including item regimes etc.
    private void insertExampleMedicinesAndRegimes(SQLiteDatabase db, String patientId) {
        // One list object is reused for every regime and is cleared or refilled before each call.
        // insertMedicineRegime reads it completely before returning, so later changes do not touch
        // rows already written.
        ArrayList<Pair<String, String>> lstWeekdaysId = new ArrayList<>();
        // Every substance link below uses this one fixed MedicineUnitID.
        final String unitId = "ea751da2-5f21-11e2-a843-389648a87346";
        // Each call inserts a MedicineItem with a name, a tag and an RGB colour. It returns the
        // new id, which the substance and regime rows below reference.
        final String itemId1 = insertMedicineItem(db, "Furaginum Adamed", "110669", 48, 126, 255);
        final String itemId2 =
            insertMedicineItem(db, "Hydroxyzinum Biogened", "112119", 132, 140, 198);
        final String itemId3 =
            insertMedicineItem(db, "Metronidazol Polpharma", "115263", 254, 219, 106);
        final String itemId4 = insertMedicineItem(db, "Thiocodin", "121923", 244, 145, 245);
        final String itemId5 = insertMedicineItem(db, "Divina", "173831", 70, 48, 255);

        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        Calendar prescriptionDate = Calendar.getInstance();
        // a few weekdays
        final String mondayId = selectWeekDayId(db, "MONDAY");
        final String tuesdayId = selectWeekDayId(db, "TUESDAY");
        final String wednesdayId = selectWeekDayId(db, "WEDNESDAY");
        final String thursdayId = selectWeekDayId(db, "THURSDAY");
        final String fridayId = selectWeekDayId(db, "FRIDAY");
        final String saturdayId = selectWeekDayId(db, "SATURDAY");
        final String sundayId = selectWeekDayId(db, "SUNDAY");
        
        // a few day definitions
        final String breakfastId =
            selectDayDefinitionId(db, "DAYDEFINITION_BREAKFAST");
        final String lunchId = selectDayDefinitionId(db, "DAYDEFINITION_LUNCH");
        final String dinnerId = selectDayDefinitionId(db, "DAYDEFINITION_DINNER");
        // Start and prescription dates are ten days before now and the end date is two hundred
        // days after. They are computed once and shared by all five regimes.
        startDate.add(Calendar.DAY_OF_MONTH, -10);
        endDate.add(Calendar.DAY_OF_MONTH, 200);
        prescriptionDate.add(Calendar.DAY_OF_MONTH, -10);

        // Each substance is inserted fresh and linked to its item at once, with strength 0. Three
        // of the five items get two substances each.
        insertMedicineItemSubstance(db, 
            itemId1,
            unitId, 
            insertMedicineSubstance(db, "Akritoin/Furagin/Furazidin", "17731"), 0d);
        // Hydroxyzinum Biogened            
        insertMedicineItemSubstance(db, 
            itemId2,
            unitId, 
            insertMedicineSubstance(db, "Hydroxyzine hydrochloride", "6403"), 0d);
        // Hydroxyzinum Biogened
        insertMedicineItemSubstance(db, itemId2, unitId, 
            insertMedicineSubstance(db, "Estradiol valerate", "18161"), 0d);
        // Metronidazol Polpharma           
        insertMedicineItemSubstance(db, 
            itemId3,
            unitId, 
            insertMedicineSubstance(db, "Metronidazole", "5547"), 0d);
        // Thiocodin
        insertMedicineItemSubstance(db, 
            itemId4,
            unitId, 
            insertMedicineSubstance(db, "Codeine phosphate", "5393"), 0d);
        // Thiocodin
        insertMedicineItemSubstance(db, 
            itemId4,
            unitId, 
            insertMedicineSubstance(db, "Sulfogaiacol", "18837"), 0d);
        // Divina
        insertMedicineItemSubstance(db, 
            itemId5,
            unitId, 
            insertMedicineSubstance(db, "Medroxyprogesterone acetate", "5573"), 0d);
        // Divina   
        insertMedicineItemSubstance(db, 
            itemId5,
            unitId, 
            insertMedicineSubstance(db, "Estradiol", "5877"), 0d);

        // Furaginum Adamed
        lstWeekdaysId.clear();
        // The list is empty for the first two regimes, so insertMedicineRegime stores them with
        // RowState 2 and writes no schedule rows for them.
        insertMedicineRegime(db, 
            itemId1, 
            patientId, 
            startDate.getTime(),
            endDate.getTime(), 
            prescriptionDate.getTime(), 
            true, 
            1.5d, 
            lstWeekdaysId);
        // Hydroxyzinum Biogened
        insertMedicineRegime(db, 
            itemId2, 
            patientId, 
            startDate.getTime(),
            endDate.getTime(), 
            prescriptionDate.getTime(), 
            true, 
            4.5d, 
            lstWeekdaysId);
        // Metronidazol Polpharma
        lstWeekdaysId.add(new Pair<>(mondayId, breakfastId));
        lstWeekdaysId.add(new Pair<>(tuesdayId, lunchId));
        lstWeekdaysId.add(new Pair<>(wednesdayId, dinnerId));
        lstWeekdaysId.add(new Pair<>(thursdayId, breakfastId));
        lstWeekdaysId.add(new Pair<>(fridayId, lunchId));
        lstWeekdaysId.add(new Pair<>(saturdayId, dinnerId));
        lstWeekdaysId.add(new Pair<>(sundayId, breakfastId));
        lstWeekdaysId.add(new Pair<>(sundayId, dinnerId));
        // Eight pairs: one per weekday, with Sunday listed twice for breakfast and dinner. This
        // regime therefore gets eight structure rows, all with dose value 4.
        insertMedicineRegime(db, 
            itemId3, 
            patientId, 
            startDate.getTime(),
            endDate.getTime(), 
            prescriptionDate.getTime(), 
            true, 
            4d, 
            lstWeekdaysId);

        // Thiocodin
        lstWeekdaysId.clear();
        lstWeekdaysId.add(new Pair<>(mondayId, dinnerId));
        lstWeekdaysId.add(new Pair<>(tuesdayId, dinnerId));
        lstWeekdaysId.add(new Pair<>(wednesdayId, breakfastId));
        lstWeekdaysId.add(new Pair<>(thursdayId, lunchId));
        lstWeekdaysId.add(new Pair<>(fridayId, breakfastId));
        lstWeekdaysId.add(new Pair<>(saturdayId, dinnerId));
        lstWeekdaysId.add(new Pair<>(sundayId, lunchId));
        // Seven pairs, one per weekday, each stored with value 2.5.
        insertMedicineRegime(db, 
            itemId4, 
            patientId, 
            startDate.getTime(),
            endDate.getTime(), 
            prescriptionDate.getTime(), 
            true, 
            2.5d, 
            lstWeekdaysId);

        // The previous pairs are discarded before the fifth item's seven-day list is built. This
        // is the only regime passed isInsulin false, so it gets no MedicineItemClass row.
        lstWeekdaysId.clear();
        lstWeekdaysId.add(new Pair<>(mondayId, breakfastId));
        lstWeekdaysId.add(new Pair<>(tuesdayId, dinnerId));
        lstWeekdaysId.add(new Pair<>(wednesdayId, lunchId));
        lstWeekdaysId.add(new Pair<>(thursdayId, dinnerId));
        lstWeekdaysId.add(new Pair<>(fridayId, breakfastId));
        lstWeekdaysId.add(new Pair<>(saturdayId, breakfastId));
        lstWeekdaysId.add(new Pair<>(sundayId, dinnerId));
        insertMedicineRegime(db, 
            itemId5, 
            patientId, 
            startDate.getTime(),
            endDate.getTime(), 
            prescriptionDate.getTime(), 
            false, 
            6d, 
            lstWeekdaysId);
    }
    
    /**
     * Each Setting row gets a new id and references the patient and the setting type id resolved
     * by the caller. The value is always stored as a double.
     */
    private void insertSetting(SQLiteDatabase db, 
        String patientId, String settingTypeId, double value) {
        ContentValues values = new ContentValues();
        values.put("SettingID", AbstractDbHelper.getCombGuid(context));
        values.put("PatientID", patientId);
        values.put("SettingTypeID", settingTypeId);
        values.put("Val", value);
        db.insertOrThrow("Setting", null, values);
    }
    
    /**
     * Returns the id of the first SettingType row with this tag. When none matches it returns the
     * empty initial value, which the caller inserts unchanged as the SettingTypeID.
     */
    private String selectSettingTypeId(SQLiteDatabase db, String tagName) {
        String settingTypeId = "";
        Cursor reader = null;
        try {
            StringBuilder sqlQuery = new StringBuilder();
            sqlQuery.append("SELECT SettingType.SettingTypeID ");
            sqlQuery.append("FROM SettingType ");
            sqlQuery.append("WHERE SettingType.TagName=?");
            reader = db.rawQuery(sqlQuery.toString(), new String[]{tagName});
            if (reader.moveToFirst()) {
                settingTypeId = reader.getString(0);
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select setting id.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
        return settingTypeId;
    }
    
    /**
     * The same lookup pattern against LimitState: the first matching id, or the empty initial
     * value when the tag is absent. Failures are rethrown with their cause.
     */
    private String selectLimitStateId(SQLiteDatabase db, String tagName) {
        String limitStateId = "";
        Cursor reader = null;
        try {
            StringBuilder sqlQuery = new StringBuilder();
            sqlQuery.append("SELECT LimitState.LimitStateID ");
            sqlQuery.append("FROM LimitState ");
            sqlQuery.append("WHERE LimitState.TagName=?");
            reader = db.rawQuery(sqlQuery.toString(), new String[]{tagName});
            if (reader.moveToFirst()) {
                limitStateId = reader.getString(0);
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select setting state if.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
        return limitStateId;
    }
    
    /**
     * Resolves a Var id from its tag for goals and limits. If no row matches, the initial empty
     * value is what callers store.
     */
    private String selectVarId(SQLiteDatabase db, String tagName) {
        String varId = "";
        Cursor reader = null;
        try {
            StringBuilder sqlQuery = new StringBuilder();
            sqlQuery.append("SELECT Var.VarID ");
            sqlQuery.append("FROM Var ");
            sqlQuery.append("WHERE Var.TagName=?");
            reader = db.rawQuery(sqlQuery.toString(), new String[]{tagName});
            if (reader.moveToFirst()) {
                varId = reader.getString(0);
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select measurement type id.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
        return varId;
    }
    
    /**
     * The LowerLimit and UpperLimit rows have the same shape and differ only in table and id
     * column name; both helpers always write RowState 1.
     */
    private void insertLowerLimit(SQLiteDatabase db, 
        String patientId, String limitStateId, String varId, double val) {
        ContentValues values = new ContentValues();
        values.put("LowerLimitID", AbstractDbHelper.getCombGuid(context));
        values.put("PatientID", patientId);
        values.put("LimitStateID", limitStateId);
        values.put("VarID", varId);
        values.put("Val", val);
        values.put("RowState", 1);
        db.insertOrThrow("LowerLimit", null, values);
    }
    
    private void insertUpperLimit(SQLiteDatabase db, 
        String patientId, String limitStateId, String varId, double val) {
        ContentValues values = new ContentValues();
        values.put("UpperLimitID", AbstractDbHelper.getCombGuid(context));
        values.put("PatientID", patientId);
        values.put("LimitStateID", limitStateId);
        values.put("VarID", varId);
        values.put("Val", val);
        values.put("RowState", 1);
        db.insertOrThrow("UpperLimit", null, values);
    }
    
    /**
     * Hours and minutes are written as given. This method does not check their ranges or whether
     * start comes before end.
     */
    private void insertDayDefinitionTime(SQLiteDatabase db,
        String patientId, String dayDefinitionId,
       int startHour, int startMinute, int endHour, int endMinute) {
        ContentValues values = new ContentValues();
        values.put("DayDefinitionTimeID", AbstractDbHelper.getCombGuid(context));
        values.put("DayDefinitionID", dayDefinitionId);
        values.put("PatientID", patientId);
        values.put("StartHour", startHour);
        values.put("StartMinute", startMinute);
        values.put("EndHour", endHour);
        values.put("EndMinute", endMinute);
        db.insertOrThrow("DayDefinitionTime", null, values);
    }
    
    /**
     * Also called from insertExampleMedicinesAndRegimes to get breakfast, lunch and dinner ids for
     * the regime schedules.
     */
    private String selectDayDefinitionId(SQLiteDatabase db, String tagName) {
        String dayDefinitionId = "";
        Cursor reader = null;
        try {
            StringBuilder sqlQuery = new StringBuilder();
            sqlQuery.append("SELECT DayDefinition.DayDefinitionID ");
            sqlQuery.append("FROM DayDefinition ");
            sqlQuery.append("WHERE DayDefinition.TagName=?");
            reader = db.rawQuery(sqlQuery.toString(), new String[]{tagName});
            if (reader.moveToFirst()) {
                dayDefinitionId = reader.getString(0);
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select day definition id.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
        return dayDefinitionId;
    }

    /**
     * Returns the generated id so the caller can link substances and regimes to this item.
     */
    private String insertMedicineItem(SQLiteDatabase db, 
        String name, String tagName, int colorR, int colorG, int colorB) {
        ContentValues values = new ContentValues();
        String medicineItemId = AbstractDbHelper.getCombGuid(context);
        values.put("MedicineItemID", medicineItemId);
        values.put("TagName", tagName);
        values.put("Name", name);
        values.put("ColorA", 255); // alpha
        values.put("ColorR", colorR); // red
        values.put("ColorG", colorG); // green
        values.put("ColorB", colorB); // blue
        db.insertOrThrow("MedicineItem", null, values);
        return medicineItemId;
    }

    private String insertMedicineSubstance(SQLiteDatabase db, String name, String tagName) {
        ContentValues values = new ContentValues();
        String medicineSubstanceId = AbstractDbHelper.getCombGuid(context);
        values.put("MedicineSubstanceID", medicineSubstanceId);
        values.put("TagName", tagName);
        values.put("Name", name);
        db.insertOrThrow("MedicineSubstance", null, values);
        return medicineSubstanceId;
    }

    /**
     * A join row that links an item, a substance and a unit, with its own generated id and the
     * given strength.
     */
    private void insertMedicineItemSubstance(SQLiteDatabase db, String medicineItemId,
        String medicineUnitId, String medicineSubstanceId, double strength) {
        ContentValues values = new ContentValues();
        values.put("MedicineItemSubstanceID", AbstractDbHelper.getCombGuid(context));
        values.put("MedicineItemID", medicineItemId);
        values.put("MedicineSubstanceID", medicineSubstanceId);
        values.put("MedicineUnitID", medicineUnitId);
        values.put("Strength", strength);
        db.insertOrThrow("MedicineItemSubstance", null, values);
    }
    
    /**
     * Resolves WeekDay ids by tags such as MONDAY. These are used as the first element of each
     * schedule pair.
     */
    private String selectWeekDayId(SQLiteDatabase db, String tagName) {
        String weekDayId = "";
        Cursor reader = null;
        try {
            StringBuilder sqlQuery = new StringBuilder();
            sqlQuery.append("SELECT WeekDay.WeekDayID ");
            sqlQuery.append("FROM WeekDay ");
            sqlQuery.append("WHERE WeekDay.TagName=?");
            reader = db.rawQuery(sqlQuery.toString(), new String[]{tagName});
            if (reader.moveToFirst()) {
                weekDayId = reader.getString(0);
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to select week day id.", e);
        } finally {
            AbstractDbHelper.closeQuietly(db, reader);
        }
        return weekDayId;
    }

    private String insertMedicineRegime(SQLiteDatabase db,
        String medicineItemId, String patientId,
        Date startDate, Date endDate, Date prescriptionDate, boolean isInsulin, double value,
        List<Pair<String, String>> weekDayIdsAndDayDefinitionIds) {
        ContentValues values = new ContentValues();
        String medicineRegimeId = AbstractDbHelper.getCombGuid(context);
        values.put("MedicineRegimeID", medicineRegimeId);
        values.put("PatientID", patientId);
        values.put("MedicineItemID", medicineItemId);
        values.put("StartDate", DataUtils.formatDate(startDate));
        values.put("EndDate", DataUtils.formatDate(endDate));
        values.put("PrescriptionDate", DataUtils.formatDate(prescriptionDate));
        // RowState is 1 when at least one weekday and day-period pair is given, and 2 otherwise.
        // With an empty list the loop below writes nothing.
        values.put("RowState", weekDayIdsAndDayDefinitionIds.size() > 0 ? 1 : 2);
        db.insertOrThrow("MedicineRegime", null, values);
        // Each pair becomes one MedicineRegimeStructure row: first is the WeekDayID, second is the
        // DayDefinitionID. Every row carries the same dose value.
        for (Pair<String, String> weekDayIdAndDayDefinitionId : weekDayIdsAndDayDefinitionIds) {
            ContentValues values1 = new ContentValues();
            values1.put("MedicineRegimeStructureID", AbstractDbHelper.getCombGuid(context));
            values1.put("MedicineRegimeID", medicineRegimeId);
            values1.put("DayDefinitionID", weekDayIdAndDayDefinitionId.second);
            values1.put("WeekDayID", weekDayIdAndDayDefinitionId.first);
            values1.put("Value", value);
            db.insertOrThrow("MedicineRegimeStructure", null, values1);
        }
        // A MedicineItemClass row with Class 1 is added for this item and patient only when
        // isInsulin is true.
        if (isInsulin) {
            ContentValues values1 = new ContentValues();
            values1.put("MedicineItemClassID", AbstractDbHelper.getCombGuid(context));
            values1.put("MedicineItemId", medicineItemId);
            values1.put("PatientID", patientId);
            values1.put("Class", 1);
            db.insertOrThrow("MedicineItemClass", null, values1);
        }
        // The new regime id is returned, though insertExampleMedicinesAndRegimes ignores it.
        return medicineRegimeId;
    }
    
    
}

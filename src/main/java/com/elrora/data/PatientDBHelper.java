/*
 * Serves as the single process-wide gateway to the patient's local SQLite database. Public methods
 * take a readable or writable database from the inherited helper and forward it to the table
 * classes, adding the current patient id where a row belongs to a patient. Most writing methods
 * are synchronized on the singleton. Several methods combine queries into derived results: a daily
 * calorie allowance, counts of expected versus registered readings for notifications,
 * blood-glucose in-range percentages and a summary report over a date range. The patient id is
 * read lazily from the Patient table and then cached. Server synchronization checks the app
 * version first and only throws for an outdated app after syncing.
 */
package com.elrora.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Pair;

import com.elrora.configuration.Configuration;
import com.elrora.configuration.SystemConfigurations;
import com.elrora.data.dataholders.DailyStepsEnergyDataHolder;
import com.elrora.data.dataholders.DayDefinitionDataHolder;
import com.elrora.data.dataholders.DeviceBloodGlucoseRecordDataHolder;
import com.elrora.data.dataholders.DeviceBloodPressureRecordDataHolder;
import com.elrora.data.dataholders.FoodCompositionDataHolder;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.GoalDataHolder;
import com.elrora.data.dataholders.IntensityItemDataHolder;
import com.elrora.data.dataholders.MealEnergyDataHolder;
import com.elrora.data.dataholders.MeasureEventDataHolder;
import com.elrora.data.dataholders.MeasurementLimitDataHolder;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.data.dataholders.MetsRegimeItemDataHolder;
import com.elrora.data.dataholders.NameDataHolder;
import com.elrora.data.dataholders.NonRegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.NotificationDataHolder;
import com.elrora.data.dataholders.NutritionDataHolder;
import com.elrora.data.dataholders.OutputVarGoalDataHolder;
import com.elrora.data.dataholders.PrimaryKeyDataHolder;
import com.elrora.data.dataholders.RegimeMedicineItemDataHolder;
import com.elrora.data.dataholders.SummaryDataHolder;
import com.elrora.data.dataholders.SummaryReportDataHolder;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.data.dataholders.ValueDataHolder;
import com.elrora.data.dataholders.ValueUnitDataHolder;
import com.elrora.data.tables.DayDefinition;
import com.elrora.data.tables.Device;
import com.elrora.data.tables.FoodData;
import com.elrora.data.tables.FoodItem;
import com.elrora.data.tables.InputVarGoal;
import com.elrora.data.tables.Limits;
import com.elrora.data.tables.MealDefinition;
import com.elrora.data.tables.MeasureEvent;
import com.elrora.data.tables.MedicineRegime;
import com.elrora.data.tables.MetsItem;
import com.elrora.data.tables.MetsRegime;
import com.elrora.data.tables.MyCustomMedicineData;
import com.elrora.data.tables.MyDishData;
import com.elrora.data.tables.MyMedicineData;
import com.elrora.data.tables.MyMetsData;
import com.elrora.data.tables.OutputVarGoal;
import com.elrora.data.tables.Patient;
import com.elrora.data.tables.Reminder;
import com.elrora.data.tables.Setting;
import com.elrora.data.tables.Sync;
import com.elrora.data.tables.Unit;
import com.elrora.data.tables.VarData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton with a private constructor, so instances come only from getInstance. The superclass
 * supplies the database accessors, the context, the configuration and dbPath fields, and the
 * closeQuietly and createTriggers helpers used below.
 */
public class PatientDBHelper extends AbstractDbHelper
{
    /**
     * File name given to the superclass and appended to dbPath in getDatabaseFileFullPath.
     */
    private static final String	DatabaseName = "dbexported";   
    /**
     * Cap handed to FoodItem.getAllFoodItems so that a food search returns a bounded list.
     */
    private static final int    MaximumNumberOfFoodSearchResults = 100;
    /**
     * Login pair sent with the server software-version query in isOldVersion, separate from the
     * user's own credentials.
     */
    private static final String VersionCodeUsername = "asd";
    private static final String VersionCodePassword = "YOUR_VERSION_CHECK_PASSWORD";
    /**
     * Set once by either getInstance overload under the class lock; later calls reuse it.
     */
    private static PatientDBHelper instance;
    private static final Logger LOG = LoggerFactory.getLogger(PatientDBHelper.class);
    
    /**
     * Cached id of the active patient row; it stays null until loadCurrentPatientId finds a row,
     * and nothing in this class clears it again.
     */
    private String currentPatientId = null;
    
    /**
     * Table objects whose instance methods do the inserts and updates; each is built once per
     * helper from the same context.
     */
    private final Patient patient;
    private final FoodData foodData;
    private final MyMetsData myMetsData;
    private final VarData varData;    
    private final MyDishData myDishData;
    private final MealDefinition mealDefinition;
    private final OutputVarGoal outputVarGoal;
    private final MetsRegime metsRegime;
    private final MyMedicineData myMedicineData;
    private final Sync sync;
    private final Device device;
    private final Setting setting;
    private final InputVarGoal inputVarGoal;
    private final Limits limits;
    private final Reminder reminder;
    private final MyCustomMedicineData myCustomMedicineData;

    /**
     * Passes schema version 3 and a null cursor factory to the superclass, together with the
     * optional progress callback for upgrades.
     */
    private PatientDBHelper(Context context, Configuration configuration, ProgressUpdater upgradeProgressUpdater)
    {
        super(context, DatabaseName,  null, 3, configuration, upgradeProgressUpdater);
        patient = new Patient(context);
        foodData = new FoodData(context);
        myMetsData = new MyMetsData(context);
        varData = new VarData(context);
        myDishData = new MyDishData(context);
        mealDefinition = new MealDefinition(context);
        outputVarGoal = new OutputVarGoal(context);
        metsRegime = new MetsRegime(context);
        myMedicineData = new MyMedicineData(context);
        sync = new Sync(context);
        device = new Device(context);
        setting = new Setting(context);
        inputVarGoal = new InputVarGoal(context);
        limits = new Limits(context);
        reminder = new Reminder(context);
        myCustomMedicineData = new MyCustomMedicineData(context);
        
        // The gram unit is a static shared by all FoodItem users, so it is looked up only once.
        // Opening a readable database here lets SQLiteOpenHelper create or upgrade the schema
        // inside the constructor.
        if (FoodItem.gramFoodUnit == null)
            FoodItem.gramFoodUnit = FoodItem.selectFoodUnit(this.getReadableDatabase(), Units.Gram);
    }
    
    /**
     * Only the first call builds the helper; on later calls the context and configuration
     * arguments are ignored and the existing instance is returned.
     */
    public synchronized static PatientDBHelper getInstance(Context context, Configuration configuration)
    {
    	if (instance == null)
    	{
    		instance = new PatientDBHelper(context, configuration, null);
    	}    	
    	// Replaces the calling thread's StrictMode policy with one that permits everything, so the
    	// disk and network work done through this helper is not reported by StrictMode on that
    	// thread; this runs on every call, not only the first.
    	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);       
        return instance;
    }        
    
    /**
     * Same as the two-argument overload, but the progress callback takes effect only if this call
     * creates the instance.
     */
    public synchronized static PatientDBHelper getInstance(Context context, Configuration configuration, ProgressUpdater upgradeProgressUpdater)
    {    	
        if(instance == null)
        {
            instance = new PatientDBHelper(context, configuration, upgradeProgressUpdater);
        }
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        return instance;
    } 
    
    /**
     * Reads PatientID from the first row with RowState 1 into the cache. It returns true whenever
     * an id is cached, which includes an id kept from an earlier call when the query now finds no
     * row. Query failures are rethrown wrapped in a RuntimeException.
     */
    public boolean loadCurrentPatientId() 
    {
        SQLiteDatabase db = this.getReadableDatabase();        
        final String sqlQuery = "SELECT PatientID FROM Patient WHERE RowState=1";
        Cursor reader=null;

        try {
            reader = db.rawQuery(sqlQuery, null);

            // An empty result makes moveToFirst false, leaving currentPatientId unchanged.
            if (reader.moveToFirst())
                currentPatientId = reader.getString(0);
        }
        catch (Exception e) {
            throw new RuntimeException("Exception thrown while loadCurrentPatientId", e);
        }
        finally {
            // Both handles go to closeQuietly in finally, so the cleanup runs after a successful
            // read and after a failure.
            closeQuietly(db, reader);
        }

        return (currentPatientId != null);
    }

    /**
     * Loads the id on first use. The result can still be null when no active patient row exists,
     * and that null is passed on to the table methods.
     */
    private String getCurrentPatientId() {
    	if (currentPatientId == null)
    		loadCurrentPatientId();
    	
        return currentPatientId;
    }

    /**
     * The reads below delegate straight to static table methods with a readable database and take
     * no lock; the matching writes take the helper lock and a writable database.
     */
    public List<ValueDataHolder> selectDailySumEnergyExpenditure(Date startDate, Date endDate)
    {
        return MyMetsData.selectDailySumEnergyExpenditure(this.getReadableDatabase(), startDate, endDate);
    }    
    
    public DailyStepsEnergyDataHolder selectDailySumSteps(Date date)
    {
        return MyMetsData.selectDailySumSteps(this.getReadableDatabase(), date);        
    }
    
    public List<MetsItemDataDataHolder> selectFrequentlyUsedMetsItems()
    {
        return MyMetsData.selectFrequentlyUsedMetsItems(this.getReadableDatabase());
    }
    
    public List<MetsItemDataDataHolder> selectMyMetsData(Date startDate, Date endDate)
    {
        return MyMetsData.selectMyMetsData(this.getReadableDatabase(), startDate, endDate);
    }

    public MetsItemDataDataHolder selectMyMetsData(String measureEventId)
    {
        return MyMetsData.selectMyMetsData(this.getReadableDatabase(), measureEventId);
    }

    public String selectMetItemId(String metsTagName)
    {
    	return MyMetsData.selectMetItemId(this.getReadableDatabase(), metsTagName);
    }
    
    public List<IntensityItemDataHolder> selectMetsItemIntensity(String metsItemID)
    {
        return MyMetsData.selectMetsItemIntensity(this.getReadableDatabase(), metsItemID);
    }
    
    /**
     * Stamps the activity entry with the current patient id and returns the id string produced by
     * MyMetsData.
     */
    public synchronized String insertMyMetsData(Date date, int durationMinutes, String metsItemId, String metsItemIntensityId)
    {
    	return myMetsData.insertMyMetsData(this.getWritableDatabase(), date, durationMinutes, metsItemId, metsItemIntensityId, this.getCurrentPatientId());        	        
    }
    
    /**
     * Returns the row count reported by MeasureEvent; callers can treat 0 as nothing removed.
     */
    public synchronized int deleteMeasureEvent(String measureEventId)
    {
    	return MeasureEvent.deleteMeasureEvent(this.getWritableDatabase(), measureEventId);
    }

    /**
     * Changes duration and intensity of an existing activity entry identified by its measure event
     * id; the patient id is not needed here.
     */
    public synchronized int updateMyMetsData(String measureEventId, int durationMinutes, String metsItemIntensityId)
    {
    	return MyMetsData.updateMyMetsData(this.getWritableDatabase(), measureEventId, durationMinutes, metsItemIntensityId);     	        
    }

    public synchronized int updateMeasureEventTime(String measureEventId, Date date)
    {
    	return MeasureEvent.updateMeasureEventTime(this.getWritableDatabase(), measureEventId, date);
    }
    
    /**
     * Inserts a measurement of the given type and unit for the current patient and returns the new
     * id from VarData.
     */
    public synchronized String insertVarData(MeasurementType measurementType, Units unit, Date date, double value)
    {
    	return varData.insertVarData(this.getWritableDatabase(), measurementType, unit, date, value, this.getCurrentPatientId());
    }

    public synchronized int updateVarData(String measureEventId, MeasurementType measurementType, Units unit, double value)
    {
    	return VarData.updateVarData(this.getWritableDatabase(), measureEventId, measurementType, unit, value);
    }
    
    /**
     * Wraps the single type and unit into one-element lists so that both overloads share one query
     * path.
     */
    public List<ValueDataHolder> selectVarData(MeasurementType measurementType, Units unit, Date startDate, Date endDate)
    {        
        List<MeasurementType> measurementTypeList = new ArrayList<>();
        measurementTypeList.add(measurementType);
        List<Units> unitList = new ArrayList<>();
        unitList.add(unit);            
    	return selectVarData(measurementTypeList, unitList, startDate, endDate);
    }

    /**
     * The trailing false is a fixed flag for VarData.selectVarData, used by every caller in this
     * class.
     */
    public List<ValueDataHolder> selectVarData(List<MeasurementType> measurementTypeList, List<Units> unitList, Date startDate, Date endDate)
    {
    	return VarData.selectVarData(this.getReadableDatabase(), measurementTypeList, unitList, startDate, endDate, false);
    }
    
    public ValueDataHolder selectLastValue(MeasurementType measurementType, Units unit)
    {
    	return VarData.selectLastValue(this.getReadableDatabase(), measurementType, unit);
    }

    public MeasurementLimitDataHolder selectLimits(MeasurementType measurementType, Units unit, LimitState limitState)
    {
    	return Limits.selectLimits(this.getReadableDatabase(), measurementType, unit, limitState);    
    }

    /**
     * Static because the type list comes from VarData without a database, so it can be used before
     * an instance exists.
     */
    public static List<NameDataHolder> selectBloodGlucoseTypes()
    {
    	return VarData.selectBloodGlucoseTypes();
    }

    public static List<NameDataHolder> selectBloodPressureTypes()
    {
    	return VarData.selectBloodPressureTypes();
    }
    
    public List<DayDefinitionDataHolder> getAllDayDefinitions()
    {
    	return DayDefinition.getAllDayDefinitions(this.getReadableDatabase()); 
    }
    
    /**
     * Creates a meal for the current patient on the given day definition and returns the pair of
     * ids produced by MealDefinition.
     */
    public synchronized Pair<String, String> insertMealDefinition(Date date, String dayDefinitionId)
    {
        return mealDefinition.insertMealDefinition(this.getWritableDatabase(), date, dayDefinitionId, this.getCurrentPatientId());
    }
    
    /**
     * Returns the number of rows MealDefinition reports as deleted for this meal id.
     */
    public synchronized int deleteMealDefinition(String mealDefinitionId)
    {
    	return MealDefinition.deleteMealDefinition(this.getWritableDatabase(), mealDefinitionId);    	        
    }

    public HashMap<String, MealEnergyDataHolder> getEnergyList(Date startTime, Date endTime)
	{
		return FoodData.getEnergyList(this.getReadableDatabase(), startTime, endTime);
	}    
    
    public double getTotalFoodEnergy(Date startTime, Date endTime)
    {
    	return FoodData.getTotalEnergy(this.getReadableDatabase(), startTime, endTime);			
    }    
    
    /**
     * Inserts the dish when it is new or updates it otherwise, owned by the current patient, and
     * returns the id from MyDishData.
     */
    public synchronized String persistOrUpdateCustomizedDish(FoodItemDishMealDataHolder myDish)
    {
    	return myDishData.persistOrUpdateCustomizedDish(this.getWritableDatabase(), myDish, this.getCurrentPatientId());        
    }
    
    public int getAllMyDishesCount()
    {
    	return MyDishData.getAllMyDishesCount(this.getReadableDatabase());
    }
    
    /**
     * Localizes names at every nesting level, so a dish containing a macronutrient item also shows
     * that nested item's localized name.
     */
    public List<FoodItemDishMealDataHolder> getMostUsedFoodItems()
    {
    	List<FoodItemDishMealDataHolder> items = FoodData.getMostUsedFoodItems(this.getReadableDatabase());    	    	
    	localizeMacronutrients(items, getContext().getResources());    	
    	return items;
    }
    
    /**
     * Looks up the group id for the tag NOGROUP_NODATABASE and loads its items. Each item is
     * renamed on its top level only and then copied into a list sized from the collection.
     */
    public List<FoodItemDishMealDataHolder> getMacronutrientFoodItems()
    {
		Collection<FoodItemDishMealDataHolder> items = FoodItem.getFoodItemsByGroup(this.getReadableDatabase(), FoodItem.selectFoodGroupId(this.getReadableDatabase(), "NOGROUP_NODATABASE"));    	
        List<FoodItemDishMealDataHolder> lstItems = new ArrayList<>(items.size());
        for (FoodItemDishMealDataHolder item : items)
        {
            localizeMacronutrient(item, getContext().getResources());
            lstItems.add(item);
        }
        return lstItems;
    }

    /**
     * Replaces the display name when tagName matches one of four macronutrient tags; any other tag
     * leaves the name as it is, and a null item is skipped. The item's tagName must be non-null
     * because equals is called on it.
     */
    private static void localizeMacronutrient(FoodItemDishMealDataHolder item, Resources resources)
    {
        if (item != null)
        {
            if (item.tagName.equals("CHOCDF_NOSUBGROUP_NOGROUP_NODATABASE"))
            {
                item.name = resources.getString(R.string.macronutrient_carb);
            }
            else if (item.tagName.equals("FAT_NOSUBGROUP_NOGROUP_NODATABASE"))
            {
                item.name = resources.getString(R.string.macronutrient_fat);
            }
            else if (item.tagName.equals("PROCNT_NOSUBGROUP_NOGROUP_NODATABASE"))
            {
                item.name = resources.getString(R.string.macronutrient_protien);
            }
            else if (item.tagName.equals("WATER_NOSUBGROUP_NOGROUP_NODATABASE"))
            {
                item.name = resources.getString(R.string.macronutrient_water);
            }
        }
    }

    /**
     * Recurses through each item's foodItems; a null or empty collection ends that branch, so leaf
     * items with no children stop the recursion.
     */
    private static void localizeMacronutrients(Collection<FoodItemDishMealDataHolder> items, Resources resources)
    {
        if (items == null ||items.size() <= 0)
        {
            return;
        }

        for (FoodItemDishMealDataHolder item : items)
        {
            localizeMacronutrient(item, resources);
            localizeMacronutrients(item.foodItems, resources);
        }
    }

    /**
     * Stores an amount of a food item in a meal, with the unit given by its tag name, and returns
     * the id from FoodData.
     */
    public synchronized String insertFoodData(String foodItemId, String mealDefinitionId, double value, String foodUnitTagName)
    {
        return foodData.insertFoodData(this.getWritableDatabase(), foodItemId, mealDefinitionId, value, foodUnitTagName);
    }

    /**
     * Items are localized recursively, like the other food lookups, before they are returned.
     */
    public Collection<FoodItemDishMealDataHolder> getFoodItemsForMeasureEvent(String mealDefinitionId)
    {
		Collection<FoodItemDishMealDataHolder> items = FoodData.getFoodItemsForMeasureEvent(this.getReadableDatabase(), mealDefinitionId);		
		localizeMacronutrients(items, getContext().getResources());
		return items;		
    }
    
    public Collection<FoodItemDishMealDataHolder> getMyDishesForMeasureEvent(String mealDefinitionId)
    {
		Collection<FoodItemDishMealDataHolder> items = MyDishData.getMyDishesForMeasureEvent(this.getReadableDatabase(), mealDefinitionId);		
		localizeMacronutrients(items, getContext().getResources());
		return items;		
    }
    
    public synchronized int removeMyDishFromMeal(String myDishId, String mealDefinitionId)
    {
    	return MyDishData.removeMyDishFromMeal(this.getWritableDatabase(), myDishId, mealDefinitionId);        
    }
    
    public Collection<FoodItemDishMealDataHolder> getItemsForMyDish(String myDishId)
    {
		Collection<FoodItemDishMealDataHolder> items = MyDishData.getItemsForMyDish(this.getReadableDatabase(), myDishId);		
		localizeMacronutrients(items, getContext().getResources());
		return items;		
    }
    
    public String doesDishExists(String name)
    {
    	return MyDishData.doesDishExists(getReadableDatabase(), name);       
    }
    
    /**
     * Adds an existing dish to a meal with its amount in grams and returns the id from MyDishData.
     */
    public synchronized String insertMyDishData(String myDishId, String mealDefinitionId, double gramValue)
    {
    	return myDishData.insertMyDishData(this.getWritableDatabase(), myDishId, mealDefinitionId, gramValue);        
    }
    
    public List<NutritionDataHolder> getNutrientsForItem(String foodItemID, NutritionDataHolder.NUTRITION_TYPE... types )
    {
    	return FoodData.getNutrientsForItem(this.getReadableDatabase(), foodItemID, types);    	
    }

    /**
     * Fixes the unit to the gram tag. The call back into the synchronized overload works because
     * the helper lock is reentrant.
     */
    public synchronized String insertFoodData(String foodItemId, String mealDefinitionId, double gramValue)
    {
    	return this.insertFoodData(foodItemId, mealDefinitionId, gramValue, Units.Gram.getTagName());
    }

    public List<FoodItemDishMealDataHolder> getAllMyDishes()
    {
    	List<FoodItemDishMealDataHolder> items = MyDishData.getAllMyDishes(this.getReadableDatabase());    	     	
    	localizeMacronutrients(items, getContext().getResources());
    	return items;
    }

    public List<MeasureEventDataHolder> selectMeasureEvent(Date startDate, Date endDate)
    {
    	return MealDefinition.selectMeasureEvent(this.getReadableDatabase(), startDate, endDate);    	
    }
    
    /**
     * One update path covers both single foods and customized dishes; the holder decides which row
     * is changed.
     */
    public synchronized int updateFoodItemOrCustomizedDishAmount(FoodItemDishMealDataHolder foodItem)
    {
    	return FoodData.updateFoodItemOrCustomizedDish(this.getWritableDatabase(), foodItem);   	        	
    }
    
    public synchronized int removeFoodFromMeal(String foodItemId, String mealDefinitionId)
    {
    	return FoodData.removeFoodFromMeal(this.getWritableDatabase(), foodItemId, mealDefinitionId);    	            	
    }
    
    /**
     * Unlike the collection lookups, only the dish itself is renamed here, not the items nested
     * inside it.
     */
    public FoodItemDishMealDataHolder getMyDish(String myDishId)
    {
        FoodItemDishMealDataHolder item = MyDishData.getMyDish(this.getReadableDatabase(), myDishId);

        localizeMacronutrient(item, getContext().getResources());

        return item;
    }
    
    public int getRecentFoodItemsCount()
    {
    	return FoodData.getMostUsedFoodItemsCount(this.getReadableDatabase());
    }

    public FoodItemDishMealDataHolder getFoodItemByTagName(String tagName)
    {
    	FoodItemDishMealDataHolder item = FoodData.getFoodItemByTagName(this.getReadableDatabase(), tagName);
    	localizeMacronutrient(item, getContext().getResources());
    	return item;
    }
    
    /**
     * The patient-profile writes and reads that follow all target the row of the current patient
     * id.
     */
    public synchronized int updateGender(boolean isFemale)
    {
    	return Patient.updateGender(this.getWritableDatabase(), isFemale, this.getCurrentPatientId());    	        
    }

    public synchronized int updateAge(Date birthDate)
    {
    	return Patient.updateAge(this.getWritableDatabase(), birthDate, this.getCurrentPatientId());    	        
    }

    public synchronized int updateHeight(int centimeters)
    {
    	return Patient.updateHeight(this.getWritableDatabase(), centimeters, this.getCurrentPatientId());    	        
    }

    public synchronized int updateInitialWeight(double weight, Units unit)
    {
    	return Patient.updateInitialWeight(this.getWritableDatabase(), weight, unit, this.getCurrentPatientId());    	        
    }

    /**
     * Height is returned converted into the requested unit; other methods ask for meters for BMI
     * and centimeters for energy.
     */
    public double selectHeight(Units unit)
    {
    	return Patient.selectHeight(this.getReadableDatabase(), unit, this.getCurrentPatientId());    	        
    }

    public int selectAge()
    {
    	return Patient.selectAge(this.getReadableDatabase(), this.getCurrentPatientId());    	        
    }
    
    public boolean isFemale()
    {
    	return Patient.isFemale(this.getReadableDatabase(), this.getCurrentPatientId());    	        
    }
    
    public OutputVarGoalDataHolder selectOutputGoalLimits(MeasurementType measurementType, Units unit)
    {
    	return OutputVarGoal.selectOutputGoalLimits(this.getReadableDatabase(), measurementType, unit);
    }

    public boolean selectOutputGoalEnabled(MeasurementType measurementType)
    {
    	return OutputVarGoal.selectOutputGoalEnabled(this.getReadableDatabase(), measurementType);
    }

    /**
     * Returns the pair of goal end date and goal value (upperLimit). When a latest reading exists
     * and upperLimit is above -1.0, the goal's initial value and start date are replaced by that
     * reading before the end date is asked for. For example, a latest weight of 82 makes the end
     * date start counting from 82 at the time of that reading.
     */
    private Pair<Date, Double> selectGoalTimeWithValue(MeasurementType measurementType, Units unit)
    {
    	OutputVarGoalDataHolder varGoal = this.selectOutputGoalLimits(measurementType, unit);
    	ValueDataHolder value = this.selectLastValue(measurementType, unit);
    	
    	if ((value == null) && (measurementType == MeasurementType.Weight))
    	{
    		Calendar c = Calendar.getInstance();
    		c.setTime(varGoal.getStartDate());
    		value = new ValueDataHolder("", MeasurementType.Weight.getTagName(), c,
                    Patient.selectInitialWeight(this.getReadableDatabase(), unit), unit);    		    		
    	}
    	
    	// Skipped when there is still no value or when upperLimit is -1.0 or lower, so the stored
    	// goal start is kept.
    	if ((value != null) && (varGoal.upperLimit > -1.0))
    	{
    		varGoal.setInitialValue(value.value);
    		varGoal.setStartDate(value.getDate());    		    		
    	}    	 
    	
    	// The end date is computed by the holder from the adjusted initial value and start date
    	// when the adjustment above ran.
    	return new Pair<Date, Double>(varGoal.getEndDateOfUpperLimit(), varGoal.upperLimit);
    }
    
    /**
     * goalValue fills two consecutive arguments of insertOutputGoalValue, next to the given
     * initial value.
     */
    public synchronized int insertOrUpdateOutputGoal(MeasurementType measurementType, Units unit, double initialValue, double goalValue)
    {
    	return outputVarGoal.insertOutputGoalValue(this.getWritableDatabase(), measurementType, initialValue, goalValue, goalValue, unit, this.getCurrentPatientId());    	            
    }
    
    /**
     * Passes NaN as the initial value, so only the goal value is supplied here.
     */
    public synchronized int updateOutputGoalValue(MeasurementType measurementType, Units unit, double goalValue)
    {
    	return outputVarGoal.insertOutputGoalValue(this.getWritableDatabase(), measurementType, Double.NaN, goalValue, goalValue, unit, this.getCurrentPatientId());    	            
    }
    
    /**
     * Uses the current patient's stored height converted to meters; the weight may be in any unit
     * accepted by VarData.selectBMI.
     */
    public double selectBMI(double weightValue, Units weightUnit)
    {    	
    	return VarData.selectBMI(Patient.selectHeight(this.getReadableDatabase(), Units.Meter, this.getCurrentPatientId()), weightValue, weightUnit);    	    
    }

    /**
     * Converts centimeters to meters first, for example 180 cm becomes 1.8 m, and treats the
     * weight as kilograms.
     */
    public double selectBMI(double weightKgValue, double heightCmValue)
    {
    	return VarData.selectBMI(DataUtils.convertValue(heightCmValue, Units.Centimeter, Units.Meter), weightKgValue, Units.Kilogram);
    }


    /**
     * Inverse of selectBMI: derives a weight in weightUnit from the target BMI and the stored
     * height in meters.
     */
    public double selectWeightFromBMI(double bmiValue, Units weightUnit)
    {    	
    	return VarData.selectWeightFromBMI(Patient.selectHeight(this.getReadableDatabase(), Units.Meter, this.getCurrentPatientId()), bmiValue, weightUnit);
    }
    
    /**
     * Sets the weekly rate on the current patient's goal of this type and returns the count from
     * OutputVarGoal.
     */
    public synchronized int updateOutputGoalRate(MeasurementType measurementType, double weekRate)
    {
    	return OutputVarGoal.updateOutputGoalRate(this.getReadableDatabase(), measurementType, weekRate, this.getCurrentPatientId());
    }
    
    public synchronized int updateOutputGoalEnabledStatus(MeasurementType measurementType, boolean enabled)
    {
    	return OutputVarGoal.updateOutputGoalEnabledStatus(this.getReadableDatabase(), measurementType, enabled, this.getCurrentPatientId());
    }

    /**
     * Uses the current moment as the reference date for the weight lookup.
     */
    public double selectMaxAllowedCalorieIntake()
    {
    	return this.selectMaxAllowedCalorieIntake(new Date());
    }
    
    /**
     * Estimates a daily energy allowance. It starts from the daily expenditure for weight, height,
     * age and sex, then adds one seventh of the weekly exercise-regime energy and step energy, and
     * subtracts one seventh of the energy of the planned weekly weight change. Each weekly part is
     * thus spread evenly over the days.
     */
    public double selectMaxAllowedCalorieIntake(Date date)    
    {
    	OutputVarGoalDataHolder weightGoal = this.selectOutputGoalLimits(MeasurementType.Weight, Units.Kilogram);
    	double weeklyWeightLoss = weightGoal.getWeekRate();
    	
    	// A weekly rate below a tiny threshold counts as keeping the current weight.
    	boolean isMaintainWeight = weeklyWeightLoss < 1e-8f ;    
    	UnitDataHolder weightUnit = this.getMeasurementTypeUnit(MeasurementType.Weight);
    	double weightKg;
    	
    	// When an enabled goal only keeps weight, the goal weight is used; otherwise the recorded
    	// weight at date is read in the user's weight unit.
    	if (weightGoal.isEnabled() && isMaintainWeight)        	
    		weightKg = weightGoal.upperLimit;            	
    	else
    		weightKg = VarData.selectWeight(this.getReadableDatabase(), date, weightUnit.getUnit());

    	// Height in centimeters, age and sex come from the current patient row.
    	double dailyEnergyExpenditure = DataUtils.CalculateDailyEnergyExpenditure(weightKg, 
    			Patient.selectHeight(this.getReadableDatabase(), Units.Centimeter, this.getCurrentPatientId()), 
    			Patient.selectAge(this.getReadableDatabase(), this.getCurrentPatientId()), 
    			Patient.isFemale(this.getReadableDatabase(), this.getCurrentPatientId()));

    	double weeklyWeightLossEnergy = 0;
    	
    	// The planned weekly weight change becomes energy only when the goal is enabled; a
    	// disabled goal leaves this term at 0.
    	if (weightGoal.isEnabled())    	
    		weeklyWeightLossEnergy = weeklyWeightLoss * 7777.777777777777;        	

    	int regimeWeekEnergy = 0;

        // Sums energyExpenditure over every regime item returned for the whole week.
        List<MetsRegimeItemDataHolder> regimeItems = MetsRegime.selectMetsRegimeItems(this.getReadableDatabase());    
        for (MetsRegimeItemDataHolder item:regimeItems)
        	regimeWeekEnergy += item.energyExpenditure;
    	
    	double regimeStepGoal = 0.0;
    	
    	// Adds up the step goals of all weekdays, with a day that has no goal (NaN) counting as 0;
    	// for example 5000 on each of five weekdays gives 25000.
    	for(WeekDay weekDay:WeekDay.values())
    	{
    		double daySteps = selectPedometerStepGoal(weekDay);
    		if (Double.isNaN(daySteps))
    			daySteps = 0;
    		regimeStepGoal += daySteps;
    	}
    	
    	// Converts the weekly step total to energy using the chosen weight and the stride length
    	// setting.
    	double pedometerEnergyExpenditure = DataUtils.calculateStepsEnergyExpenditure(
    	weightKg,	
      	(int)regimeStepGoal,
       	(double)this.selectSetting(SettingType.Stridelength));
    	        	        	
    	// For example, with a daily expenditure of 2000, a regime of 1400, steps worth 700 and no
    	// weight-change energy, the result is (1400 + 700 - 0) / 7 + 2000 = 2300.
    	return ((regimeWeekEnergy + pedometerEnergyExpenditure - weeklyWeightLossEnergy) / 7.0) + dailyEnergyExpenditure;
    }
    
    /**
     * insertMetsRegime takes the patient id first and the weekday last, so the arguments are
     * reordered compared with this method's parameters.
     */
    public synchronized String insertMetsRegime(WeekDay weekDay, String metsItemId, String metsItemIntensityId, Date startTime, int durationMinutes)
    {
    	return metsRegime.insertMetsRegime
    			(this.getWritableDatabase(),
    			this.getCurrentPatientId(),
    	 	   	metsItemId,
    	    	metsItemIntensityId,
                startTime,	            	            		    		  
                durationMinutes,
                weekDay);	                    	             	    	        	
    }

    /**
     * Sets a 5000-step pedometer goal on all seven weekdays for the current patient through
     * updateMeasurementTypeGoal.
     */
    public synchronized int initializeExercisePlan()
    {
    	return this.updateMeasurementTypeGoal(MeasurementType.PedometerSteps, 5000.0, WeekDay.Monday, WeekDay.Tuesday, WeekDay.Wednesday, 
    			WeekDay.Thursday, WeekDay.Friday, WeekDay.Saturday, WeekDay.Sunday);
    }
    
    public List<MetsRegimeItemDataHolder> selectMetsRegimeItems(WeekDay weekDay)
    {
    	return MetsRegime.selectMetsRegimeItems(this.getReadableDatabase(), weekDay);
    }
    
    public int selectNumberOfRegs(Date startDate, Date endDate)
    {
    	return MeasureEvent.selectNumberOfRegs(this.getReadableDatabase(), startDate, endDate);
    }
    
    /**
     * Builds today's counts through getNotificationData and then attaches messages. Medicine and
     * exercise messages are built only when registrations of that kind are pending, looking ahead
     * secondsBetweenUpdate from date. The blood-glucose reminder message is built on every call
     * from that day's readings.
     */
    public synchronized NotificationDataHolder selectNotificationData(Date date, int secondsBetweenUpdate) throws Exception
    {    	
		NotificationDataHolder data = this.getNotificationData(date);		       		        
	  
    	// Medicine
		if (data.getNumberOfPendingMedicineRegistrations() > 0)
		{
			// End of the look-ahead window: date plus secondsBetweenUpdate, for example 300
			// seconds means the next five minutes.
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.SECOND, secondsBetweenUpdate);

            data.medicineMessage =
					MedicineRegime.selectMedicineRegimeMessages(this.getReadableDatabase(), date, cal, data.getRegisteredMedicineItems());
		}
				
		// Exercise
		if (data.getNumberOfPendingExerciseRegistrations() > 0)
		{
			// The exercise regime is organized by weekday, so the weekday of date selects which
			// items can produce messages.
			WeekDay day = DataUtils.getWeekDay(date);		
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.SECOND, secondsBetweenUpdate);			
			data.exerciseMessage = MetsRegime.selectExerciseRegimeMessages(this.getReadableDatabase(), day, cal, data.getRegisteredExerciseItems());			
		}
		
		// Blood glucose
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.SECOND, secondsBetweenUpdate);			
		List<MeasurementType> measurementTypeList = new ArrayList<>();
		Calendar endDate = Calendar.getInstance();
		Calendar startDate = Calendar.getInstance();
		List<Units> unitList = new ArrayList<>();
		// Readings are requested in the unit they are stored in, so no conversion is applied
		// before the reminder logic sees them.
		unitList.add(Unit.selectVarDBUnitID(this.getReadableDatabase(), MeasurementType.AllBloodGlucose));
		// The day window runs from 00:00:00 to 23:59:59 of date's day.
		startDate.setTime(date);
		startDate.set(Calendar.HOUR_OF_DAY, 0);
		startDate.set(Calendar.MINUTE, 0);
		startDate.set(Calendar.SECOND, 0);
		endDate.setTime(date);
		endDate.set(Calendar.HOUR_OF_DAY, 23);
		endDate.set(Calendar.MINUTE, 59);
		endDate.set(Calendar.SECOND, 59);
		measurementTypeList.add(MeasurementType.AllBloodGlucose);

        // Passing all blood-glucose types at once lets the reminder logic see every subtype
        // recorded that day.
        List<ValueDataHolder> recentBloodGlucoseData = selectVarData(measurementTypeList, unitList, startDate.getTime(), endDate.getTime());
        data.bloodGlucoseMessage = reminder.selectReminderMessages(this.getReadableDatabase(), cal, recentBloodGlucoseData);

		return data;		
    }

    /**
     * 
     * @return A list of ValueDataHolders with the weight values from the start of the weight goal until today
     */
    public List<ValueDataHolder> getWeightChartData()
    {
    	// Uses the unit from the country setting for both the goal lookup and the readings, so the
    	// values come back in the user's weight unit.
    	Units weightUnit = this.getMeasurementTypeUnit(MeasurementType.Weight).getUnit();
    	return this.selectVarData(MeasurementType.Weight, weightUnit, 
                selectOutputGoalLimits(MeasurementType.Weight, weightUnit).getStartDate(),
                    DataUtils.getEndDayTime(new Date()));
    }
    
    /**
     * 
     * @return An object containing information about the weight goal
     */
    public GoalDataHolder getWeightGoal()
    {
    	// Goal date and value come from selectGoalTimeWithValue, while the enabled flag is read
    	// through a separate goal lookup.
    	Units weightUnit = this.getMeasurementTypeUnit(MeasurementType.Weight).getUnit();
    	Pair<Date, Double> weightGoalArg = this.selectGoalTimeWithValue(MeasurementType.Weight, weightUnit);    	
    	OutputVarGoalDataHolder weightGoal = this.selectOutputGoalLimits(MeasurementType.Weight, weightUnit);
    	// weightGoalArg.second is the goal value and first is the computed end date.
    	return new GoalDataHolder(weightGoal.isEnabled(), weightGoalArg.second, weightGoalArg.first);
    }
    
    /**
     * 
     * @return An object containing information about the blood glucose goal
     */
    public GoalDataHolder getBgGoal()
    {
    	// A failure to look up the stored blood-glucose unit is printed and not rethrown, and the
    	// goal is then read with bgDatabaseUnit as it stands.
    	OutputVarGoalDataHolder bgGoal = null;
    	Units bgDatabaseUnit = null;
    	try
		{
			bgDatabaseUnit = Unit.selectVarDBUnitID(this.getReadableDatabase(), MeasurementType.AllBloodGlucose);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		bgGoal = this.selectOutputGoalLimits(MeasurementType.AllBloodGlucose, bgDatabaseUnit);
		return new GoalDataHolder(bgGoal.isEnabled(), bgGoal.upperLimit);
    }
    
    /**
     * 
     * @return A list of ValueDataHolders containing blood glucose goal summary data
     */
    public List<ValueDataHolder> selectBloodGlucoseGoalChartData(int numMonths)
    {
    	// Computes, for each of the last numMonths calendar months up to the current one, the
    	// percentage of blood-glucose readings inside the normal limits of their subtype. Months
    	// without readings stay at 0. For example, 6 of 8 readings in range gives 75.0 for that
    	// month.
    	List<MeasurementType> mList = new ArrayList<>();
    	List<Units> uList = new ArrayList<>();
    	List<MeasurementLimitDataHolder> bgLimits = new ArrayList<>();
    	List<List<ValueDataHolder>> bgData = new ArrayList<>();
    	List<NameDataHolder> bgTypes = VarData.selectBloodGlucoseTypes();
    	List<ValueDataHolder> chartData = new ArrayList<>(numMonths);
    	HashMap<Date, Double> numMeasurements = new HashMap<>(numMonths);
    	HashMap<Date, Double> numMeasurementsWithinRange = new HashMap<>(numMonths);
    	HashMap<Date, Integer> chartDataIndex = new HashMap<>(numMonths);
    	Calendar startDate = Calendar.getInstance();
    	Calendar endDate = Calendar.getInstance();
    	    	
    	// Moves startDate to midnight on the first day of the month numMonths - 1 months back;
    	// with numMonths 3 it lands on the first day of the month two months before the current
    	// one.
    	startDate.setTime(DataUtils.getStartDayTime(startDate.getTime()));
    	startDate.set(Calendar.DATE, 1);
    	startDate.add(Calendar.MONTH, -numMonths + 1);
    	endDate.setTime(DataUtils.getEndDayTime(endDate.getTime()));
    	    		    	
    	MeasurementLimitDataHolder limits;            	                
    	// mList and uList are one-element lists whose only entry is overwritten for each subtype
    	// before querying.
    	uList.add(this.getMeasurementTypeUnit(MeasurementType.AllBloodGlucose).getUnit());
    	mList.add(MeasurementType.AllBloodGlucose);
    	// Only subtypes with a normal lower or upper limit take part; bgLimits and bgData are
    	// filled together, so index i refers to the same subtype in both.
    	for (NameDataHolder type : bgTypes)
    	{
    		mList.set(0, MeasurementType.getTypeByTagName(type.tagName));
    		limits = this.selectLimits(mList.get(0), uList.get(0), LimitState.Normal);
    		if (limits.lowerLimitExists() || limits.upperLimitExists())
    		{
    			bgLimits.add(limits);
    			bgData.add(this.selectVarData(mList, uList, startDate.getTime(), endDate.getTime()));    			    				    		
    		}
    	}

    	// Creates one zeroed bucket per month, keyed by that month's first-day midnight, and
    	// records the bucket's list position in chartDataIndex. The keys are computed the same way
    	// as the month start of each reading below, and the query window covers exactly these
    	// months.
    	for (int i = 0; i < numMonths; i++)
    	{
    		numMeasurements.put(startDate.getTime(), 0.0);
    		numMeasurementsWithinRange.put(startDate.getTime(), 0.0);
    		chartData.add(new ValueDataHolder("", MeasurementType.AllBloodGlucose.getTagName(), startDate, 0, uList.get(0)));
    		chartDataIndex.put(startDate.getTime(), i);
    		startDate.add(Calendar.MONTH, 1);    		
    	}
    	
    	Calendar startOfMonth = Calendar.getInstance();
    	Date startOfMonthD;
    	List<ValueDataHolder> data;
    	
		for (int i = 0; i < bgData.size(); i++)
		{
			data = bgData.get(i);
			if (data != null)
			{
				limits = bgLimits.get(i);
				if (limits.lowerLimitExists() || limits.upperLimitExists())
				{
					for (ValueDataHolder dataPoint : data)
					{
						// Maps each reading to the first day of its month at midnight so it lands
						// in the matching bucket.
						startOfMonth.setTime(DataUtils.getStartDayTime(dataPoint.getCalendar().getTime()));
						startOfMonth.set(Calendar.DATE, 1);
						startOfMonthD = startOfMonth.getTime();
						numMeasurements.put(startOfMonthD, numMeasurements.get(startOfMonthD) + 1);
						// Bounds are inclusive. With both limits a reading must lie between them,
						// with only one limit it must be on the allowed side; for example, with
						// limits 4 and 10, a reading of 10 counts as within range.
						if (limits.lowerLimitExists() && limits.upperLimitExists())
						{
							if ((dataPoint.value >= limits.lowerLimit) && (dataPoint.value <= limits.upperLimit))								
								numMeasurementsWithinRange.put(startOfMonthD, numMeasurementsWithinRange.get(startOfMonthD) + 1);
						}
						else if (limits.lowerLimitExists() && !limits.upperLimitExists())
						{
							if (dataPoint.value >= limits.lowerLimit)
								numMeasurementsWithinRange.put(startOfMonthD, numMeasurementsWithinRange.get(startOfMonthD) + 1);
						}
						else if (!limits.lowerLimitExists() && limits.upperLimitExists())
						{
							if (dataPoint.value <= limits.upperLimit)
								numMeasurementsWithinRange.put(startOfMonthD, numMeasurementsWithinRange.get(startOfMonthD) + 1);									
						}
					}
				}
			}
		}	    	
		
		// Months with no readings keep the value 0 set when the bucket was created; otherwise the
		// value is the in-range share times 100.
		for (Date date : chartDataIndex.keySet())
		{
			if (!DataUtils.doubleEquals(numMeasurements.get(date), 0))
				chartData.get(chartDataIndex.get(date)).value = 100.0 * numMeasurementsWithinRange.get(date) / numMeasurements.get(date);
		}
    	
    	return chartData;    	
    }
    
    public List<RegimeMedicineItemDataHolder> selectRegimeMedicineItems(Date date)
    {
    	return MedicineRegime.selectMedicineRegimeItems(this.getReadableDatabase(), date);
    }

    /**
     * Reads the regime-free medicine items for date with a default insulin amount taken from the
     * unit of the country setting, and keeps only items of the requested class. If the default
     * cannot be determined it is 0. A null result from MedicineRegime yields an empty list.
     */
    public List<NonRegimeMedicineItemDataHolder> selectNonRegimeMedicineItems(Date date, MedicineItemClasses medicineItemClass)
    {
    	double defaultValue = 0.0;
    	
    	try
    	{
    		// The country setting is stored as a double, so it is cast to int before being mapped
    		// to a country key and then to its default unit table.
    		Units unit = DefaultUnits.MeasurementTypeUnits.get(CountryDatabaseSelection.getFirstKey((int)selectSetting(SettingType.CountryDatabaseSelection))).get(MeasurementType.Insulin);
    		defaultValue = MeasurementType.Insulin.getDefaultValue(unit);
    	}
    	catch (Exception e)
    	{
    		LOG.error("Unable to get default value for insulin. Using 0.", e);
    	}

    	List<NonRegimeMedicineItemDataHolder> items = MedicineRegime.selectNonMedicineRegimeItems(this.getReadableDatabase(), date, defaultValue);
        // The capacity is at least 1, because an initial capacity of 0 is avoided for empty or
        // null results.
        List<NonRegimeMedicineItemDataHolder> classItems = new ArrayList<>(items != null && items.size() >= 1 ? items.size() : 1);

        if (items != null) {

            for (NonRegimeMedicineItemDataHolder item : items) {
                // compareTo equal to 0 means the item's class is the same enum constant as
                // medicineItemClass.
                if (item.getMedicineItemClass().compareTo(medicineItemClass) == 0) {
                    classItems.add(item);
                }
            }

            return classItems;
        }

        return classItems;
    }
    
    /**
     * Registers a regime medicine intake at date for the current patient without an explicit
     * amount; the next overload stores a given amount.
     */
    public synchronized String insertMyMedicineData(String medicineRegimeStructureId, Date date)
    {
    	return myMedicineData.insertMyMedicineData(this.getWritableDatabase(), medicineRegimeStructureId, date, this.getCurrentPatientId());    	            		            		
    }

    public synchronized String insertMyMedicineData(String medicineRegimeStructureId, Date date, double amount)
    {
    	return myMedicineData.insertMyMedicineData(this.getWritableDatabase(), medicineRegimeStructureId, date, amount, this.getCurrentPatientId());    	            		            		
    }
    
    /**
     * Regime-free medicine is stored through the custom medicine table with its registered amount.
     */
    public synchronized String insertNonRegimeMyMedicineData(String medicineItemId, double registration, Date date)
    {
    	return myCustomMedicineData.insertMyCustomMedicineData(this.getWritableDatabase(), medicineItemId, registration, date, this.getCurrentPatientId());    	            		            		
    }

    public synchronized void updateNonRegimeMyMedicineData(String measureEventId, double registration)
    {
    	MyCustomMedicineData.updateMyCustomMedicineData(this.getWritableDatabase(), measureEventId, registration);    	            		            		
    }

    public synchronized void updateNonRegimeMyMedicineData(String measureEventId, String medicineItemId)
    {
    	MyCustomMedicineData.updateMyCustomMedicineData(this.getWritableDatabase(), measureEventId, medicineItemId);    	            		            		
    }
    
    /**
     * Prefers the patient's latest registration of this class. Without one, it falls back to the
     * first matching regime-free item for date, which carries the insulin default amount. It
     * returns null when no item is found.
     */
    public NonRegimeMedicineItemDataHolder getMostRecentNonRegimeMedicine(Date date, MedicineItemClasses medicineClass)
    {    	
    	NonRegimeMedicineItemDataHolder item = MyCustomMedicineData.selectLastMyCustomMedicineData(this.getReadableDatabase(), medicineClass);
    	// The default amount is computed only on this fallback path, because a stored registration
    	// already carries its own amount.
    	if (item == null)
    	{
            double defaultValue = 0.0;
            try
            {
                Units unit = DefaultUnits.MeasurementTypeUnits.get(CountryDatabaseSelection.getFirstKey((int)Setting.selectSetting(this.getReadableDatabase(), SettingType.CountryDatabaseSelection))).get(MeasurementType.Insulin);
                defaultValue = MeasurementType.Insulin.getDefaultValue(unit);
            }
            catch (Exception e)
            {
                LOG.error("Unable to get default value for insulin. Using 0.", e);
            }

    		// An empty or null candidate list ends the search with null; a list without a match
    		// leaves item null as well.
    		List<NonRegimeMedicineItemDataHolder> items = MedicineRegime.selectNonMedicineRegimeItems(this.getReadableDatabase(), date, defaultValue);
        	if (items == null || items.size() < 1)
        		return null;
        	
        	for (NonRegimeMedicineItemDataHolder currentItem : items)
        	{
        		if (currentItem.getMedicineItemClass().compareTo(medicineClass) == 0)
        		{
        			item = currentItem;
        			break;
        		}
        	}
    	}
        return item;
    }
    
    /**
     * Sums the actual registrations of the class over the calendar day containing date, from its
     * start to its end time.
     */
    public double getTotalNonRegimeMedicineData(Date date, MedicineItemClasses medicineClass)
    {
    	double total = 0.0;
    	
    	List<NonRegimeMedicineItemDataHolder> items = this.getRegistredNonRegimeMedicineData
    			(DataUtils.getStartDayTime(date),
                DataUtils.getEndDayTime(date),
                medicineClass);
        
        for (NonRegimeMedicineItemDataHolder item : items)
        	total += item.getActualRegistrations();
        
        return total;
    }
    
    /**
     * Produces one total per calendar day from startDate through endDate, in Units for insulin and
     * Empty for other classes. Days without registrations get 0. For example, 2 and 4 units on the
     * first day and 3 on the second give the values [6, 3].
     */
    public List<ValueDataHolder> selectDailySumNonRegimeMedicineData(Date startDate, Date endDate, MedicineItemClasses medicineItemClass)
    {
    	Units unit;
    	
    	if (medicineItemClass.compareTo(MedicineItemClasses.Insulin) == 0) 
    		unit = Units.Units;        	        		
    	else
    		unit = Units.Empty;

    	List<NonRegimeMedicineItemDataHolder> items = this.getRegistredNonRegimeMedicineData(startDate, endDate, medicineItemClass);     	    	    		    	    
    	List<ValueDataHolder> values = new ArrayList<>(items.size() > 0 ? items.size() : 1);

    	Calendar end = Calendar.getInstance();
		Calendar current = Calendar.getInstance();
		Calendar next = Calendar.getInstance();    		
		double registration;
		int index = 0;
		
		// The walk starts at the start of startDate's day, and next marks the end of that same
		// day.
		end.setTime(DataUtils.getEndDayTime(endDate));
		current.setTime(DataUtils.getStartDayTime(startDate));
		next.setTime(DataUtils.getEndDayTime(startDate));
		
		// Each pass handles one day, and current and next advance together by one day.
		while (current.before(end))
		{    			
			registration = 0;
			// index only moves forward, so the scan expects items in ascending time order. An item
			// outside the current day stops the inner loop, and the scan resumes from it on the
			// following day.
			for (int i=index; 
				(i < items.size()) && (items.get(i).getMeasureEventTime().after(current)) && (items.get(i).getMeasureEventTime().before(next)); i++)
			{
				registration += items.get(i).getActualRegistrations();
				index++;    				
			}
			// ValueDataHolder receives the day's Calendar, which is then advanced below; each
			// value therefore depends on whether the holder keeps its own copy of that date.
			values.add(new ValueDataHolder("", "", current, registration, unit));    			
			current.add(Calendar.DATE, 1);
			next.add(Calendar.DATE, 1);    			
		}

		return values;
    }
    
    /**
     * Loads all custom medicine registrations in the range and keeps only those of the requested
     * class.
     */
    public List<NonRegimeMedicineItemDataHolder> getRegistredNonRegimeMedicineData(Date startDate, Date endDate, MedicineItemClasses medicineItemClass)
    {
        List<NonRegimeMedicineItemDataHolder> items = MyCustomMedicineData.selectMyCustomMedicineData(this.getReadableDatabase(), startDate, endDate);
        List<NonRegimeMedicineItemDataHolder> medicineItemClassItems = new ArrayList<>(items != null && items.size() >= 1 ? items.size() : 1);

        for (NonRegimeMedicineItemDataHolder item : items) {
            if (item.getMedicineItemClass().compareTo(medicineItemClass) == 0) {
                medicineItemClassItems.add(item);
            }
        }

        return medicineItemClassItems;
    }
    
    /**
     * Compares expected with registered readings for the day of date. For each kind, a look-back
     * window starts (frequency - 1) days before today. Readings from that window before today
     * reduce today's expected count, which is kept at 0 or above. Registrations made today are
     * counted separately, and the medicine and exercise regimes add their counts for today's
     * weekday.
     */
    public NotificationDataHolder getNotificationData(Date date)
    {
        Calendar dayStartCal = Calendar.getInstance();
        dayStartCal.setTime(DataUtils.getStartDayTime(date));

        Calendar dayEndCal = Calendar.getInstance();
        dayEndCal.setTime(DataUtils.getEndDayTime(date));

        // Each window start is cloned from the start of today so that the adjustments do not move
        // dayStartCal.
        Calendar weightDayStartCal = (Calendar)dayStartCal.clone();
        // For example, a weight frequency of 7 moves the start back 6 days, so the previous six
        // days are checked; a frequency of 1 leaves the window empty.
        weightDayStartCal.add(Calendar.DATE, 1 - (int)this.selectSetting(SettingType.WeightReadingFrequency));

        Calendar bpDayStartCal = (Calendar)dayStartCal.clone();
        bpDayStartCal.add(Calendar.DATE, 1 - (int)this.selectSetting(SettingType.HeartRelatedReadingFrequency));
        
        Calendar bgFastingDayStartCal = (Calendar)dayStartCal.clone();
        bgFastingDayStartCal.add(Calendar.DATE, 1 - (int)this.selectSetting(SettingType.FastingBloodGlucoseReadingFrequency));

        Calendar bgPreDayStartCal = (Calendar)dayStartCal.clone();
        bgPreDayStartCal.add(Calendar.DATE, 1 - (int)this.selectSetting(SettingType.PreprandialBloodGlucoseReadingFrequency));

        Calendar bgPostDayStartCal = (Calendar)dayStartCal.clone();
        bgPostDayStartCal.add(Calendar.DATE, 1 - (int)this.selectSetting(SettingType.PostprandialBloodGlucoseReadingFrequency));

        Calendar bgNonSpecefiedDayStartCal = (Calendar)dayStartCal.clone();
        bgNonSpecefiedDayStartCal.add(Calendar.DATE, 1 - (int)this.selectSetting(SettingType.NonSpecefiedBloodGlucoseReadingFrequency));

        Calendar foodDayStartCal = (Calendar)dayStartCal.clone();
        foodDayStartCal.add(Calendar.DATE, 1 - (int)this.selectSetting(SettingType.FoodReadingFrequency));

        // Settings are stored as doubles and truncated to int counts.
        int numberOfExpectedWeightRegistrations = (int)this.selectSetting(SettingType.WeightNumReadings); 
        // The expected blood-glucose count is the sum of the four subtype settings, and it is
        // compared below with the sum of their previous readings.
        int numberOfExpectedBloodGlucoseRegistrations = 
        		(int)this.selectSetting(SettingType.NonSpecefiedBloodGlucoseNumReadings)
		        + (int)this.selectSetting(SettingType.FastingBloodGlucoseNumReadings)
		        + (int)this.selectSetting(SettingType.PreprandialBloodGlucoseNumReadings)
		        + (int)this.selectSetting(SettingType.PostprandialBloodGlucoseNumReadings);
        int numberOfExpectedBloodPressureRegistrations = (int)this.selectSetting(SettingType.HeartRelatedNumReadings);
        int numberOfExpectedFoodRegistrations = (int)this.selectSetting(SettingType.FoodNumReadings);
        
        // The weekday is taken from the start of today, which selects the regime counts.
        WeekDay day = DataUtils.getWeekDay(dayStartCal.getTime());

        // The table queries take formatted date strings, so all boundaries are formatted once
        // here.
        String dayStartCalString = DataUtils.formatDate(dayStartCal.getTime());
        String dayEndCalString = DataUtils.formatDate(dayEndCal.getTime());
        String weekDayTagName = day.getTagName();

        // Medicine regime counts depend on both the date and the weekday tag, while the exercise
        // count depends on the weekday only.
        int expectedNumberOfMedicineRegistrationsArg = MedicineRegime.selectNumberOfMedicinesInRegime(this.getReadableDatabase(), dayStartCalString, weekDayTagName);
        int expectedNumberOfExerciseRegistrationsArg = MetsRegime.selectNumberOfExercisesInRegime(this.getReadableDatabase(), day);

        String weightDayStartCalString = DataUtils.formatDate(weightDayStartCal.getTime());
        String bgFastingDayStartCalString = DataUtils.formatDate(bgFastingDayStartCal.getTime());
        String bgPreDayStartCalString = DataUtils.formatDate(bgPreDayStartCal.getTime());
        String bgPostDayStartCalString = DataUtils.formatDate(bgPostDayStartCal.getTime());
        String bgNonSpecefiedDayStartCalString = DataUtils.formatDate(bgNonSpecefiedDayStartCal.getTime());
        String bpDayStartCalString = DataUtils.formatDate(bpDayStartCal.getTime());
        String foodDayStartCalString = DataUtils.formatDate(foodDayStartCal.getTime());
        
    	// Previous readings are counted from the window start up to the start of today, so
    	// readings made today do not reduce today's expectation.
    	int numberOfWeightRegistrationsPreviousArg = VarData.selectNumberOfMeasurements(this.getReadableDatabase(), weightDayStartCalString, dayStartCalString, MeasurementType.Weight);
    	
    	int numberOfFastingBloodGlucoseRegistrationsPreviousArg = VarData.selectNumberOfMeasurements(
                this.getReadableDatabase(), bgFastingDayStartCalString, dayStartCalString, MeasurementType.FastingBG);
    	int numberOfPrePrandialBloodGlucoseRegistrationsPreviousArg = VarData.selectNumberOfMeasurements(
                this.getReadableDatabase(), bgPreDayStartCalString, dayStartCalString, MeasurementType.PreprandialBG);
    	int numberOfPostPrandialBloodGlucoseRegistrationsPreviousArg = VarData.selectNumberOfMeasurements(
                this.getReadableDatabase(), bgPostDayStartCalString, dayStartCalString, MeasurementType.PostprandialBG);
    	int numberOfNonSpecefiedBloodGlucoseRegistrationsPreviousArg = VarData.selectNumberOfMeasurements(
                this.getReadableDatabase(), bgNonSpecefiedDayStartCalString, dayStartCalString, MeasurementType.NonspecifiedBG);
    	// Systolic, diastolic and pulse readings are counted together against the single
    	// heart-related setting.
    	int numberOfBloodPressureRegistrationsPreviousArg = VarData.selectNumberOfMeasurements
    			(this.getReadableDatabase(), bpDayStartCalString, dayStartCalString, MeasurementType.SystolicBp, MeasurementType.DiastolicBp, MeasurementType.Pulse);
    	// Meals stand for food registrations, counted in the same way as the readings.
    	int numberOfFoodRegistrationsPreviousArg = MealDefinition.selectNumberOfMeals(this.getReadableDatabase(), foodDayStartCalString, dayStartCalString);
    	
    	// For example, 1 expected reading with 2 already in the window gives -1, which is raised
    	// to 0 so nothing is pending.
    	int diff = numberOfExpectedWeightRegistrations - numberOfWeightRegistrationsPreviousArg;
        if (diff < 0)
        	diff = 0;
        
        numberOfExpectedWeightRegistrations = diff;

        // All four previous subtype counts are subtracted from the combined expectation; a surplus
        // in one subtype can therefore offset a shortfall in another.
        diff = numberOfExpectedBloodGlucoseRegistrations 
        		- numberOfFastingBloodGlucoseRegistrationsPreviousArg 
			    - numberOfPrePrandialBloodGlucoseRegistrationsPreviousArg
			    - numberOfPostPrandialBloodGlucoseRegistrationsPreviousArg
			    - numberOfNonSpecefiedBloodGlucoseRegistrationsPreviousArg;
        if (diff < 0)
        	diff = 0;
        
        numberOfExpectedBloodGlucoseRegistrations = diff;

        diff = numberOfExpectedBloodPressureRegistrations - numberOfBloodPressureRegistrationsPreviousArg;
        if (diff < 0)
        	diff = 0;
        
        numberOfExpectedBloodPressureRegistrations = diff;

        diff = numberOfExpectedFoodRegistrations - numberOfFoodRegistrationsPreviousArg;
        if (diff < 0)
        	diff = 0;
        
        numberOfExpectedFoodRegistrations = diff;
        
    	// Counts registrations made today, from today's start to today's end.
    	int totalNumberOfRegistrationsArg = MeasureEvent.selectNumberOfRegs(this.getReadableDatabase(), dayStartCalString, dayEndCalString);
    	int numberOfWeightRegistrationsArg = VarData.selectNumberOfMeasurements(this.getReadableDatabase(), dayStartCalString, dayEndCalString, MeasurementType.Weight);
    	int numberOfBloodGlucoseRegistrationsArg = VarData.selectNumberOfMeasurements
    			(this.getReadableDatabase(), dayStartCalString, dayEndCalString, MeasurementType.FastingBG,	MeasurementType.NonspecifiedBG,
                        MeasurementType.PreprandialBG, MeasurementType.PostprandialBG);
    	int numberOfFoodRegistrationsArg = MealDefinition.selectNumberOfMeals(this.getReadableDatabase(), dayStartCalString, dayEndCalString);
    	int numberOfBloodPressureRegistrationsArg = VarData.selectNumberOfMeasurements
    			(this.getReadableDatabase(), dayStartCalString, dayEndCalString, MeasurementType.SystolicBp, MeasurementType.DiastolicBp, MeasurementType.Pulse);
    	
        // Today's registered medicine and exercise entries, from which the holder derives what is
        // still pending.
        List<String> medicineRegistrationsArg = MyMedicineData.selectRegisteredMedicineItems(this.getReadableDatabase(), dayStartCalString, dayEndCalString);
        List<String> exerciseRegistrationsArg = MyMetsData.selectRegisteredExerciseItems(this.getReadableDatabase(), dayStartCalString, dayEndCalString);
              
        // The order of the arguments must match the NotificationDataHolder constructor: today's
        // counts first, then the adjusted expectations, then the regime counts, the previous
        // heart-related count and the exercise items still remaining today.
        return new NotificationDataHolder
        		(totalNumberOfRegistrationsArg, 
                        numberOfWeightRegistrationsArg, 
                        numberOfBloodGlucoseRegistrationsArg,
                        numberOfBloodPressureRegistrationsArg,
                        numberOfFoodRegistrationsArg,
                        medicineRegistrationsArg,
                        exerciseRegistrationsArg,
                        numberOfExpectedWeightRegistrations,
                        numberOfExpectedBloodGlucoseRegistrations,
                        numberOfExpectedBloodPressureRegistrations,
                        numberOfExpectedFoodRegistrations,
                        expectedNumberOfMedicineRegistrationsArg,
                        expectedNumberOfExerciseRegistrationsArg,
                        numberOfBloodPressureRegistrationsPreviousArg,
                        MetsRegime.selectRemainingMetsRegimeItems(getReadableDatabase(), dayStartCal));
    }

    /**
     * Counts regime exercises across all seven weekdays in one query.
     */
    public int selectTotalNumberOfExercisesInRegime()
    {
    	return MetsRegime.selectNumberOfExercisesInRegime(this.getReadableDatabase(), 
    			WeekDay.Monday,  
             	WeekDay.Tuesday,  
              	WeekDay.Wednesday,  
             	WeekDay.Thursday,  
             	WeekDay.Friday,  
             	WeekDay.Saturday,  
             	WeekDay.Sunday);
    }
    
    public List<MetsRegimeItemDataHolder> selectRemainingMetsRegimeItems(Calendar date)
    {
    	return MetsRegime.selectRemainingMetsRegimeItems(this.getReadableDatabase(), date);    	            	
    }
    
    /**
     * Returns the number of regime rows MetsRegime reports as deleted.
     */
    public synchronized int deleteMetsRegimeItem(String metsRegimeId)
    {
    	return MetsRegime.deleteMetsRegimeItem(this.getWritableDatabase(), metsRegimeId);
    }

    public synchronized int updateMetsRegimeItem(String metsRegimeId, String metsItemId, String metsItemIntensityId, Date startTime, int durationMinutes)
    {
    	return MetsRegime.updateMetsRegimeItem(this.getWritableDatabase(), metsRegimeId, metsItemId, metsItemIntensityId, startTime, durationMinutes);
    }

    public MetsRegimeItemDataHolder selectMetsRegimeItem(String metsRegimeId)
    {
    	return MetsRegime.selectMetsRegimeItem(this.getReadableDatabase(), metsRegimeId);
    }
    
    /**
     * Synchronizes the local database with the server. With debug off, it fetches an installation
     * number; 0 means no synchronization and a false result. Otherwise it downloads changes since
     * the last sync time and applies them. In debug mode it records a sync time only. An outdated
     * app raises NewVersionCodeException after this work.
     */
    public boolean StartServerOperation(String username, String password) throws NewVersionCodeException, IllegalStateException, WebAccountNotInitializedException, InvalidCredentialsException
    {
        Date lastSyncTimeUtc;
        boolean serverOperationResult = true;

        LOG.debug("Starting database synchronization.");
        // The version check runs before any synchronization, but its result is acted on only at
        // the end, so an outdated app still syncs before the exception is thrown.
        boolean oldVersion = isOldVersion(getContext(), configuration);
        
        if (!configuration.isDebug())
        {
            // The writable database is handed over, so obtaining the installation number can write
            // locally.
            int installationNumber = ServerCommunication.GetInstallationNumber(this.getWritableDatabase(), username, password, configuration);

            LOG.info("Installation number is {}.", installationNumber);

            if (installationNumber != 0)
            {
                // The last stored sync time bounds which changes are exchanged with the server.
                lastSyncTimeUtc = Sync.getLastSyncTimeUtc(this.getReadableDatabase());
                ServerCommunication.SynchronizationData result =
                        ServerCommunication.synchronizeWithServer(getContext(),
                                username, password, this.getReadableDatabase(), lastSyncTimeUtc, installationNumber,
                                configuration);
                // The result is false when the server returned nothing or no new sync time.
                serverOperationResult = applyServerStatementsToDatabase(result, installationNumber);

            }
            else
            {
                serverOperationResult = false;
            }
        }
        else
        {
            // In debug mode no server is contacted; a sync time is recorded for the current
            // patient with installation number 1.
            Calendar c = Calendar.getInstance();
            // The stored time is the current instant minus the default zone's offset; with a zone
            // one hour ahead of UTC it is one hour earlier than the current instant.
            int offsetUtc = TimeZone.getDefault().getOffset(c.getTimeInMillis());
            sync.insertSyncTime(this.getWritableDatabase(), this.getCurrentPatientId(), 1,
                new Date(c.getTimeInMillis()-offsetUtc));
        }

        // Thrown after the sync so the caller learns about the outdated version even when
        // synchronization succeeded.
        if (oldVersion)
        {
          throw new NewVersionCodeException();
        }

        return serverOperationResult;
    }

    /**
     * Asks the server, with the user's credentials and the configuration, whether every required
     * condition has been approved.
     */
    public boolean areAllConditionsApproved(String username, String password)
    {
        return ServerCommunication.areAllConditionsApproved(username, password, this.configuration);
    }

    public boolean approveLatestUserAgreement(String username, String password)
    {
        return ServerCommunication.approveLatestUserAgreement(username, password, this.configuration);
    }

    /**
     * Applies the server's operations locally and returns true only when the result also carries a
     * server sync time. The operations are applied even without a sync time, but then nothing is
     * recorded and the result is false.
     */
    private synchronized boolean applyServerStatementsToDatabase(ServerCommunication.SynchronizationData serverResult, int installationNumber)
    {
        if (serverResult != null)
        {
            // Applied before the new sync time is stored, so the stored time follows the changes
            // it covers.
            Synchronization.applyServerUpdateOperationsToLocalDatabase(this.getWritableDatabase(), getContext(), serverResult);
            LOG.debug("New synchronization time is {}", serverResult.serverSyncTimeUtc == null ? "null": DataUtils.formatDate(serverResult.serverSyncTimeUtc.getTime()));

            if (serverResult.serverSyncTimeUtc != null)
            {
                // Stores the server's sync time for the current patient together with the
                // installation number, which becomes the lower bound for the next sync.
                sync.insertSyncTime(this.getWritableDatabase(), getCurrentPatientId(), installationNumber, serverResult.serverSyncTimeUtc.getTime());
                // The user role is refreshed from the data just synchronized and then logged.
                configuration.updateCurrentRole(getContext());
                LOG.info("User role is '{}'.", configuration.getCurrentRole(getContext()).getRoleStringRepresentation());
                return true;
            }
        }
        else
        {
            LOG.error("Cannot apply result from server to local database. Result is null.");
        }

        return false;
    }

    /**
     * Returns true only when the server's version code is greater than the installed app's
     * versionCode; in debug mode no server call is made. For example, a server reply of 42 against
     * an installed 41 gives true.
     */
    private static boolean isOldVersion(Context context, Configuration configuration)
    {
        boolean oldVersion = false;

        if (!configuration.isDebug())
        {
            // Uses the fixed version-check login pair rather than the user's credentials.
            String v = ServerCommunication.GetCurrentSoftwareVersionFromServer(VersionCodeUsername, VersionCodePassword, configuration);

            try
            {
                // A reply that is not an integer is logged and counts as not outdated.
                int vc = Integer.parseInt(v);
                // A missing package entry is logged and also counts as not outdated.
                if (vc > context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA).versionCode)
                {
                    oldVersion= true;
                }
            }
            catch (NumberFormatException ne)
            {
                LOG.error("Unable to parse version number received from server. Version code from server was '" + v + "'.", ne);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                LOG.error("Unable to get version code from package '" + context.getApplicationContext().getPackageName() + "'.", e);
            }
        }

        return oldVersion;
    }

    public Collection<FoodItemDishMealDataHolder> getFoodItemsByGroup(String foodGroupID)
    {
    	return FoodItem.getFoodItemsByGroup(this.getReadableDatabase(), foodGroupID);    	    	    	
    }
    
    /**
     * Searches all food items for searchString, up to the result cap and limited to the locales of
     * the country setting; the AsyncTask is handed on to FoodItem.getAllFoodItems.
     */
    public List<FoodItemDishMealDataHolder> getAllFoodItems(String searchString, AsyncTask<?, ?, ?> thread)
    {
    	return FoodItem.getAllFoodItems(this.getReadableDatabase(), searchString, 
    			MaximumNumberOfFoodSearchResults, thread, 
    			CountryDatabaseSelection.getLocales((int)selectSetting(SettingType.CountryDatabaseSelection)));
    }
    
    /**
     * Food groups are filtered by the locales of the country setting, like food search and
     * activity groups.
     */
    public List<PrimaryKeyDataHolder> getAllFoodGroups()
    {
    	return FoodItem.getAllFoodGroups(this.getReadableDatabase(), 
    			CountryDatabaseSelection.getLocales((int)selectSetting(SettingType.CountryDatabaseSelection)));    	    	    	
    }
    
    public List<PrimaryKeyDataHolder> selectActivityGroups()
    {
    	return MetsItem.selectActivityGroups(this.getReadableDatabase(), 
    			CountryDatabaseSelection.getLocales((int)selectSetting(SettingType.CountryDatabaseSelection)));    	            	
    }

    public List<MetsItemDataDataHolder> selectMetsItems(String activityGroupId)
    {
    	return MetsItem.selectMetsItems(this.getReadableDatabase(), activityGroupId);    	            	
    }

    public String selectMetsItemId(String metsItemTagname)
    {
    	return MetsItem.selectMetsItemId(this.getReadableDatabase(), metsItemTagname);    	            	
    }
    
    /**
     * Registers a device for the current patient and returns the id from Device.
     */
    public synchronized String insertDevice(DeviceInterfaceType deviceInterfaceType, DeviceType deviceType, String serialNumber, String deviceMacAddress)
    {
    	return device.insertDevice(this.getWritableDatabase(), this.getCurrentPatientId(), deviceInterfaceType, deviceType, serialNumber, deviceMacAddress);    	    	    	
    }
    
    /**
     * Stores a batch of blood-pressure records from one device, identified by its MAC address, and
     * returns the list of ids from Device.
     */
    public synchronized List<String> insertDeviceBpRecords(List<DeviceBloodPressureRecordDataHolder> bpRecordList, String deviceMacAddress)
    {
    	return device.insertDeviceBpRecords(this.getWritableDatabase(), this.getCurrentPatientId(), bpRecordList, deviceMacAddress);    	    	    	
    }
    
    public synchronized List<String> insertDeviceBgRecords(List<DeviceBloodGlucoseRecordDataHolder> bgRecordList, String deviceMacAddress)
    {
    	return device.insertDeviceBgRecords(this.getWritableDatabase(), this.getCurrentPatientId(), bgRecordList, deviceMacAddress);    	    	    	
    }
    
    /**
     * Settings are stored as doubles per patient; the readers in this class cast them to int where
     * counts are expected.
     */
    public synchronized int updateSetting(SettingType settingType, double value)
    {
    	return setting.updateSetting(this.getWritableDatabase(), this.getCurrentPatientId(), settingType, value);    	    	    	
    }
    
    /**
     * Reads the setting without a patient id, in contrast to updateSetting.
     */
    public double selectSetting(SettingType settingType)
    {
    	return Setting.selectSetting(this.getReadableDatabase(), settingType);    	    	    	
    }
    
    /**
     * Applies the same goal value to every weekday listed in the varargs.
     */
    public synchronized int updateMeasurementTypeGoal(MeasurementType measurementType, double value, WeekDay... weekdays)
    {
    	return inputVarGoal.updateMeasurementTypeGoal(this.getWritableDatabase(), this.getCurrentPatientId(), measurementType, value, weekdays);    	    	    	
    }
    
    public double selectMeasurementTypeGoal(MeasurementType measurementType, WeekDay weekDay)
    {
    	return InputVarGoal.selectMeasurementTypeGoal(this.getReadableDatabase(), measurementType, weekDay);    	    	    	
    }
    
    /**
     * Counts the weekdays whose step goal is set and not 0. For example, 5000 from Monday to
     * Friday and no goal at the weekend gives 5.
     */
    public int selectTotalNumberOfWeeklyStepGoals()
    {
    	int nrOfStepGoals = 0;
    	
    	WeekDay[] weekDays = {WeekDay.Monday, WeekDay.Tuesday, WeekDay.Wednesday, WeekDay.Thursday, 
                WeekDay.Friday, WeekDay.Saturday, WeekDay.Sunday};

    	for (WeekDay weekDay : weekDays)
    	{
    		double stepGoal = this.selectPedometerStepGoal(weekDay);
    		// NaN stands for a day without a goal and is excluded, like an explicit 0.
    		if (!Double.isNaN(stepGoal) && stepGoal != 0.0)
    		{
                nrOfStepGoals++;
    		}
    	}
    	
    	return nrOfStepGoals;
    }
    
    /**
     * Returns NaN when the day has no step goal, as the callers' NaN checks expect.
     */
    public double selectPedometerStepGoal(WeekDay weekDay)
    {
    	return this.selectMeasurementTypeGoal(MeasurementType.PedometerSteps, weekDay);    	    	    	
    }

    /**
     * Converts a step count to energy through MyMetsData; the next overload also passes a date.
     */
    public double getStepsEnergyExpenditure(int nrOfSteps)
    {
    	return MyMetsData.getStepsEnergyExpenditure(this.getReadableDatabase(), nrOfSteps);    	    	    	
    }

    public double getStepsEnergyExpenditure(int nrOfSteps, Date date)
    {
    	return MyMetsData.getStepsEnergyExpenditure(this.getReadableDatabase(), nrOfSteps, date);    	    	    	
    }
    
    /**
     * Returns the pair of feedback strings that Limits builds for this measurement and date.
     */
    public Pair<String, String> getMeasurementTypeActiveFeedback(MeasurementType measurementType, double measurement, Units unit, Date date)
    {
    	return limits.getMeasurementTypeActiveFeedback(this.getReadableDatabase(), measurementType, measurement, unit, date);
    }
    
    
    /**
     * Builds a summary over the days from startDate to endDate. It compares registered against
     * expected registrations, steps, exercise and food energy, and the weight and blood-glucose
     * goals, and it picks a best day and a star count. Before the holder is created, a cancelled
     * dataLoader makes it return null; after that, it returns the partly filled holder.
     */
    public SummaryReportDataHolder getSummaryReport(Date startDate, Date endDate, AsyncTask<?, ?, ?> dataLoader)
	{
		Units bgDatabaseUnit = null;
        UnitDataHolder weightUnitHolder = this.getMeasurementTypeUnit(MeasurementType.Weight);
    	UnitDataHolder foodEnergyUnitHolder = this.getMeasurementTypeUnit(MeasurementType.FoodEnergy);
    	UnitDataHolder exerciseEnergyUnitHolder = this.getMeasurementTypeUnit(MeasurementType.ExerciseEnergy);
        SummaryReportDataHolder summaryPageData = null;
        double registredTotalFoodEnergy = 0.0;
        double expectedExerciseEnergy = 0.0; 
        int registredExerciseEnergy = 0;
        // Milliseconds in a day; it turns the span of the period into a day count.
        final long dayLength = 24 * 3600 * 1000; 
        Calendar tmp;
        Calendar startTime = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();
        // Registered and expected values start at zero in the user's weight and energy units and
        // are filled in below.
        SummaryDataHolder registred = new SummaryDataHolder(0, new ValueUnitDataHolder(0.0, weightUnitHolder.getUnit()), 0, 0,              		
         		new ValueUnitDataHolder(0.0, exerciseEnergyUnitHolder.getUnit()), new ValueUnitDataHolder(0.0, foodEnergyUnitHolder.getUnit()),
        		new ValueUnitDataHolder(0.0, foodEnergyUnitHolder.getUnit()), new FoodCompositionDataHolder());
        SummaryDataHolder expected = new SummaryDataHolder(0, new ValueUnitDataHolder(0.0, weightUnitHolder.getUnit()), 0, 0,                   		
         		new ValueUnitDataHolder(0.0, exerciseEnergyUnitHolder.getUnit()), new ValueUnitDataHolder(0.0, foodEnergyUnitHolder.getUnit()),
         		new ValueUnitDataHolder(0.0, foodEnergyUnitHolder.getUnit()), new FoodCompositionDataHolder());
        ValueUnitDataHolder distanceWalked = new ValueUnitDataHolder(0.0, Units.Kilometer);
        // Per-day maps keyed by the start-of-day milliseconds: net exercise energy, net food
        // energy, lit stars and registration counts.
        HashMap<Long, Double> exerciseNetEnergy = new HashMap<>();
        HashMap<Long, Double> foodNetEnergy = new HashMap<>();
        HashMap<Long, Integer> litStars = new HashMap<>();
        HashMap<Long, Integer> numRegs = new HashMap<>();
        HashMap<WeekDay, Double> exercisePlan = new HashMap<>();
        HashMap<WeekDay, List<MetsRegimeItemDataHolder>> metsPlan = new HashMap<>();
        
        // A failed lookup of the stored blood-glucose unit is printed, and the report goes on with
        // bgDatabaseUnit as it stands.
        try
		{
			bgDatabaseUnit = Unit.selectVarDBUnitID(this.getReadableDatabase(), MeasurementType.AllBloodGlucose);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// summaryPageData is still null here, so an early cancellation returns null.
		if (dataLoader.isCancelled())
			return summaryPageData;		
    	double strideLength = selectSetting(SettingType.Stridelength);
		if (dataLoader.isCancelled())
			return summaryPageData;		
        List<ValueDataHolder> exerciseEnergy = this.selectDailySumEnergyExpenditure(DataUtils.getStartDayTime(startDate), DataUtils.getEndDayTime(endDate));
		if (dataLoader.isCancelled())
			return summaryPageData;		
        HashMap<String, MealEnergyDataHolder> foodEnergy = this.getEnergyList(DataUtils.getStartDayTime(startDate), DataUtils.getEndDayTime(endDate));
		if (dataLoader.isCancelled())
			return summaryPageData;		
        List<MeasureEventDataHolder> foodMeasureEvents = this.selectMeasureEvent(DataUtils.getStartDayTime(startDate), DataUtils.getEndDayTime(endDate));
		if (dataLoader.isCancelled())
			return summaryPageData;		
        OutputVarGoalDataHolder weightGoal = this.selectOutputGoalLimits(MeasurementType.Weight, weightUnitHolder.getUnit());
		if (dataLoader.isCancelled())
			return summaryPageData;		
        OutputVarGoalDataHolder bgGoal = this.selectOutputGoalLimits(MeasurementType.AllBloodGlucose, bgDatabaseUnit);
		if (dataLoader.isCancelled())
			return summaryPageData;		
        // Whole days in the period: integer division of the span plus 1. For example, from 00:00
        // on day 1 to 23:59:59 on day 7, the span is just under 7 days, giving 6 + 1 = 7.
        double numDaysInPeriod = (double)(1 + (DataUtils.getEndDayTime(endDate).getTime() - DataUtils.getStartDayTime(startDate).getTime()) / dayLength);
        // Expected registrations for readings are days times the sum of readings per frequency,
        // rounded up. For example, over 7 days with 1 weight reading per 7 days and 3 meals per
        // day, ceil(7 * (1/7 + 3)) = 22.
        int totalExpectedRegistrations = (int)Math.ceil(numDaysInPeriod * ((this.selectSetting(SettingType.WeightNumReadings) / this.selectSetting(SettingType.WeightReadingFrequency))
        		+ (this.selectSetting(SettingType.HeartRelatedNumReadings) / this.selectSetting(SettingType.HeartRelatedReadingFrequency))
        		+ (this.selectSetting(SettingType.FoodNumReadings) / this.selectSetting(SettingType.FoodReadingFrequency))
        		+ (this.selectSetting(SettingType.FastingBloodGlucoseNumReadings) / this.selectSetting(SettingType.FastingBloodGlucoseReadingFrequency))
        		+ (this.selectSetting(SettingType.PreprandialBloodGlucoseNumReadings) / this.selectSetting(SettingType.PreprandialBloodGlucoseReadingFrequency))
        		+ (this.selectSetting(SettingType.PostprandialBloodGlucoseNumReadings) / this.selectSetting(SettingType.PostprandialBloodGlucoseReadingFrequency))
        		+ (this.selectSetting(SettingType.NonSpecefiedBloodGlucoseNumReadings) / this.selectSetting(SettingType.NonSpecefiedBloodGlucoseReadingFrequency))));	        

		if (dataLoader.isCancelled())
			return summaryPageData;		
        // From this point a cancellation returns this holder, even if it is only partly filled.
        summaryPageData = new SummaryReportDataHolder(registred, expected, 0, distanceWalked, Calendar.getInstance());
        startTime.setTime(DataUtils.getStartDayTime(startDate));
        endTime.setTime(DataUtils.getEndDayTime(endDate));

        // Actual registrations across the whole period, from the start of the first day to the end
        // of the last.
        int totalRegistrations = MeasureEvent.selectNumberOfRegs(this.getReadableDatabase(), startTime.getTime(), endTime.getTime());
        
		if (dataLoader.isCancelled())
			return summaryPageData;		
        double steps;
		// Step goals for each weekday, with NaN (no goal) stored as 0.
		steps = InputVarGoal.selectMeasurementTypeGoal(this.getReadableDatabase(), MeasurementType.PedometerSteps, WeekDay.Monday);
        exercisePlan.put(WeekDay.Monday, Double.isNaN(steps) ? 0 : steps);
		steps = InputVarGoal.selectMeasurementTypeGoal(this.getReadableDatabase(), MeasurementType.PedometerSteps, WeekDay.Tuesday);
        exercisePlan.put(WeekDay.Tuesday, Double.isNaN(steps) ? 0 : steps);
		steps = InputVarGoal.selectMeasurementTypeGoal(this.getReadableDatabase(), MeasurementType.PedometerSteps, WeekDay.Wednesday);
        exercisePlan.put(WeekDay.Wednesday, Double.isNaN(steps) ? 0 : steps);
		steps = InputVarGoal.selectMeasurementTypeGoal(this.getReadableDatabase(), MeasurementType.PedometerSteps, WeekDay.Thursday);
        exercisePlan.put(WeekDay.Thursday, Double.isNaN(steps) ? 0 : steps);
		steps = InputVarGoal.selectMeasurementTypeGoal(this.getReadableDatabase(), MeasurementType.PedometerSteps, WeekDay.Friday);
        exercisePlan.put(WeekDay.Friday, Double.isNaN(steps) ? 0 : steps);
		steps = InputVarGoal.selectMeasurementTypeGoal(this.getReadableDatabase(), MeasurementType.PedometerSteps, WeekDay.Saturday);
        exercisePlan.put(WeekDay.Saturday, Double.isNaN(steps) ? 0 : steps);
		steps = InputVarGoal.selectMeasurementTypeGoal(this.getReadableDatabase(), MeasurementType.PedometerSteps, WeekDay.Sunday);
        exercisePlan.put(WeekDay.Sunday, Double.isNaN(steps) ? 0 : steps);
		if (dataLoader.isCancelled())
			return summaryPageData;		
        // Regime exercise items per weekday, used for expected counts and energy.
        metsPlan.put(WeekDay.Monday, MetsRegime.selectMetsRegimeItems(this.getReadableDatabase(), WeekDay.Monday));
        metsPlan.put(WeekDay.Tuesday, MetsRegime.selectMetsRegimeItems(this.getReadableDatabase(), WeekDay.Tuesday));
        metsPlan.put(WeekDay.Wednesday, MetsRegime.selectMetsRegimeItems(this.getReadableDatabase(), WeekDay.Wednesday));
        metsPlan.put(WeekDay.Thursday, MetsRegime.selectMetsRegimeItems(this.getReadableDatabase(), WeekDay.Thursday));
        metsPlan.put(WeekDay.Friday, MetsRegime.selectMetsRegimeItems(this.getReadableDatabase(), WeekDay.Friday));
        metsPlan.put(WeekDay.Saturday, MetsRegime.selectMetsRegimeItems(this.getReadableDatabase(), WeekDay.Saturday));
        metsPlan.put(WeekDay.Sunday, MetsRegime.selectMetsRegimeItems(this.getReadableDatabase(), WeekDay.Sunday));
		if (dataLoader.isCancelled())
			return summaryPageData;		
        // Walks each day once. It records that day's stars and registrations, sets both net
        // energies to 0, and adds the medicine and exercise regime counts to the expected
        // registrations. It also accumulates the expected steps and regime exercises for the day's
        // weekday.
        Calendar currentTime = (Calendar)startTime.clone();
        while (currentTime.before(endTime))
        {
        	// Running getNotificationData for each day makes this loop issue many queries per day
        	// of the period.
        	NotificationDataHolder nData = getNotificationData(currentTime.getTime());
        	exerciseNetEnergy.put(currentTime.getTimeInMillis(), 0.0);
        	foodNetEnergy.put(currentTime.getTimeInMillis(), 0.0);
        	litStars.put(currentTime.getTimeInMillis(), nData.getNumberOfLightedStars());
        	numRegs.put(currentTime.getTimeInMillis(), nData.getTotalNumberOfRegistrations());
        	// Regime medicine and exercise registrations are added on top of the reading-based
        	// expectation computed earlier.
        	totalExpectedRegistrations += MedicineRegime.selectNumberOfMedicinesInRegime(this.getReadableDatabase(), 
        			currentTime.getTime());
        	
        	totalExpectedRegistrations += MetsRegime.selectNumberOfExercisesInRegime(this.getReadableDatabase(), 
        			DataUtils.getWeekDay(currentTime.getTime()));
        	
        	// Expected steps add the weekday's goal, truncated to an int.
        	if (!Double.isNaN(exercisePlan.get(DataUtils.getWeekDay(currentTime.getTime()))))
        		expected.numPedometerSteps += exercisePlan.get(DataUtils.getWeekDay(currentTime.getTime())).intValue();
        	
        	// Each regime item of the weekday counts as one expected exercise.
        	List<MetsRegimeItemDataHolder> regimeItems = metsPlan.get(DataUtils.getWeekDay(currentTime.getTime()));
        	if (regimeItems != null)
        		for(@SuppressWarnings("unused") MetsRegimeItemDataHolder item: regimeItems)
        			expected.numExercises++;
        	
    		if (dataLoader.isCancelled())
    			return summaryPageData;		
    		currentTime.add(Calendar.DATE, 1);
        }

        // The most recent weight up to the end of the period is used for all energy estimates
        // below.
        double latestWeight = VarData.selectWeight(this.getReadableDatabase(), endTime.getTime(), weightUnitHolder.getUnit());
    	expected.totalRegistrations = totalExpectedRegistrations;        	
    	registred.totalRegistrations = totalRegistrations;        	
        // Sums the steps registered during the period.
        DailyStepsEnergyDataHolder registredPedometer = MyMetsData.selectDailySumSteps(this.getReadableDatabase(), startTime.getTime(), endTime.getTime());
        registred.numPedometerSteps = registredPedometer.numberOfSteps;
        // Steps times stride are treated as meters and converted to kilometers; for example, 10000
        // steps with a stride of 0.7 give 7 km.
        summaryPageData.distanceWalked.value = DataUtils.convertValue(registredPedometer.numberOfSteps * strideLength, Units.Meter, Units.Kilometer);
		if (dataLoader.isCancelled())
			return summaryPageData;		
        // Registered exercises are counted as the number of exercise items registered in the
        // period.
        registred.numExercises = MyMetsData.selectRegisteredExerciseItems(this.getReadableDatabase(), startTime.getTime(), endTime.getTime()).size(); 

		if (dataLoader.isCancelled())
			return summaryPageData;		
        // Weekly regime energy at the latest weight, converted from kilocalories into the user's
        // exercise energy unit.
        for (List<MetsRegimeItemDataHolder> regimeItems : metsPlan.values())
        {
        	for (MetsRegimeItemDataHolder item : regimeItems)
        	{
        		expectedExerciseEnergy += DataUtils.convertValue
        				(item.getEnergyExpenditure(latestWeight), 
        						Units.KiloCalorie,
        						exerciseEnergyUnitHolder.getUnit());
        		if (dataLoader.isCancelled())
        			return summaryPageData;		
        	}
        }
        
        // Weekly step total over the seven weekday goals.
        int weeklyExpectedPedometerSteps = 0;
        for (Double dailySteps : exercisePlan.values())
        {
        	weeklyExpectedPedometerSteps += dailySteps;
        	
        	if (dataLoader.isCancelled())
        		return summaryPageData;        		
        }
    	// Energy of the weekly steps, computed from the latest weight converted to kilograms.
    	double expectedPedometerStepsEnergy = DataUtils.convertValue(
    			DataUtils.calculateStepsEnergyExpenditure(
    					DataUtils.convertValue(latestWeight, weightUnitHolder.getUnit(), Units.Kilogram),
    					weeklyExpectedPedometerSteps,
    					strideLength),
    				Units.KiloCalorie, 
        			exerciseEnergyUnitHolder.getUnit());
        		
    	// Scales the weekly energies to the period length; for example, over 14 days a weekly 1000
    	// becomes 2000.
    	expected.totalExerciseEnergy.value = numDaysInPeriod * expectedExerciseEnergy / 7 + numDaysInPeriod * expectedPedometerStepsEnergy / 7;
		if (dataLoader.isCancelled())
			return summaryPageData;		
    	// The daily allowance at the end of the period, times the number of days; the average on
    	// the next line is therefore that allowance again.
    	expected.totalFoodEnergy.value = DataUtils.convertValue(this.selectMaxAllowedCalorieIntake(endTime.getTime()), Units.KiloCalorie, foodEnergyUnitHolder.getUnit()) * numDaysInPeriod; 
    	expected.averageFoodEnergy.value = expected.totalFoodEnergy.value / numDaysInPeriod;     	
		if (dataLoader.isCancelled())
			return summaryPageData;		
    	tmp = Calendar.getInstance();
    	double val;
    	// First pass over the days: exercise net energy starts at minus the energy of the
    	// weekday's step goal, and food net energy starts at minus the expected daily food energy.
    	currentTime = (Calendar)startTime.clone();
    	while (currentTime.before(endTime))
    	{
    		// The stored goals have NaN replaced by 0, so this check passes for every day in the
    		// loop.
    		if (!Double.isNaN(exercisePlan.get(DataUtils.getWeekDay(currentTime.getTime()))))
    		{
        		exerciseNetEnergy.put(currentTime.getTimeInMillis(), - DataUtils.convertValue(DataUtils.calculateStepsEnergyExpenditure(
        				DataUtils.convertValue(latestWeight, weightUnitHolder.getUnit(), Units.Kilogram),
        				exercisePlan.get(DataUtils.getWeekDay(currentTime.getTime())).intValue(),
        				strideLength),
        			Units.KiloCalorie,
        			exerciseEnergyUnitHolder.getUnit()));
    		}
    		    		    		
    		// Each day's key was set to 0 in the earlier loop, so food net energy becomes 0 minus
    		// the expected average.
    		val = expected.averageFoodEnergy.value;
	    	tmp.setTime(DataUtils.getStartDayTime(currentTime.getTime()));
    		if (foodNetEnergy.containsKey(tmp.getTimeInMillis()))
    			val = foodNetEnergy.get(tmp.getTimeInMillis()) - val; 
    			
    		foodNetEnergy.put(tmp.getTimeInMillis(), val);
    		
    		if (dataLoader.isCancelled())
    			return summaryPageData;		
    		currentTime.add(Calendar.DATE, 1);
    	}
    	// Second pass: each regime item's energy is subtracted on the start of the day of the
    	// item's own date.
    	currentTime = (Calendar)startTime.clone();
    	while (currentTime.before(endTime))
    	{    			    		    		    		
    		List<MetsRegimeItemDataHolder> regimeItems = metsPlan.get(DataUtils.getWeekDay(currentTime.getTime()));
    		if (regimeItems != null)
    		{
        		for(MetsRegimeItemDataHolder item: regimeItems)
               	{
               		double energy = DataUtils.convertValue(item.getEnergyExpenditure(latestWeight), Units.KiloCalorie, exerciseEnergyUnitHolder.getUnit());
               		// The key comes from item.getDate(), not from currentTime, so the energy lands
               		// on whatever day the item carries.
               		tmp.setTime(DataUtils.getStartDayTime(item.getDate()));
               		if (exerciseNetEnergy.containsKey(tmp.getTimeInMillis()))
               			energy = exerciseNetEnergy.get(tmp.getTimeInMillis()) - energy;
               		
               		exerciseNetEnergy.put(tmp.getTimeInMillis(), energy);
               		if (dataLoader.isCancelled())
               			return summaryPageData;		
               	}
    		}
    		if (dataLoader.isCancelled())
    			return summaryPageData;
    		currentTime.add(Calendar.DATE, 1);
        }

        // Registered exercise energy is added to each day's net value and also summed into the
        // period total.
        for(int i=0; i<exerciseEnergy.size(); i++)
        {
        	registredExerciseEnergy += DataUtils.convertValue(exerciseEnergy.get(i).value,
				Units.KiloCalorie,
				exerciseEnergyUnitHolder.getUnit());
        	val = DataUtils.convertValue(exerciseEnergy.get(i).value,
				Units.KiloCalorie,
				exerciseEnergyUnitHolder.getUnit());
        	tmp.setTime(DataUtils.getStartDayTime(exerciseEnergy.get(i).getDate()));
        	
    		if (exerciseNetEnergy.containsKey(tmp.getTimeInMillis()))
    		{
    			val += exerciseNetEnergy.get(tmp.getTimeInMillis());
    		}        		        	
    		exerciseNetEnergy.put(tmp.getTimeInMillis(), val);
       		if (dataLoader.isCancelled())
       			return summaryPageData;		
        }
        
    	// Registered food energy per meal is added to the net value of that meal's day and also
    	// summed; the net then equals registered minus expected.
    	for(MealEnergyDataHolder energy: foodEnergy.values())
    	{
    		registredTotalFoodEnergy += DataUtils.convertValue(energy.energy, Units.KiloCalorie, foodEnergyUnitHolder.getUnit());
    		val = DataUtils.convertValue(energy.energy, Units.KiloCalorie, foodEnergyUnitHolder.getUnit());
	    	tmp.setTime(DataUtils.getStartDayTime(energy.dtTm));
			if (foodNetEnergy.containsKey(tmp.getTimeInMillis()))
			{
				val += foodNetEnergy.get(tmp.getTimeInMillis());
			}        		        	
			foodNetEnergy.put(tmp.getTimeInMillis(), val);
			if (dataLoader.isCancelled())
				return summaryPageData;		
    	}
    	
		
    	// Combines all meal events of the period into one food composition.
    	registred.foodEnergyDistribution = this.getFoodComposition(foodMeasureEvents);
    	registred.totalFoodEnergy.value = registredTotalFoodEnergy;
    	// The registered average is divided by the calendar days of the period, including days
    	// without meals.
    	registred.averageFoodEnergy.value = registredTotalFoodEnergy / numDaysInPeriod;
    	registred.totalExerciseEnergy.value = registredExerciseEnergy;
    	
    	summaryPageData.weightGoalEnabled = weightGoal.isEnabled();
    	summaryPageData.bloodGlucoseGoalEnabled = bgGoal.isEnabled();
    	
    	// With a weekly rate set, the report shows the weight change from the period start to its
    	// end. With rate 0, it shows the average weight in the period next to the goal weight. In
    	// both cases the expected weight change is the weekly rate.
    	if (weightGoal.isEnabled())
    	{
    		List<MeasurementType> weightType = new ArrayList<>();
    		List<Units> weightUnit = new ArrayList<>();
    		weightType.add(MeasurementType.Weight);
    		weightUnit.add(weightUnitHolder.getUnit());
    		List<ValueDataHolder> weightValues = VarData.selectVarData(this.getReadableDatabase(), weightType, weightUnit, DataUtils.getStartDayTime(startDate), DataUtils.getEndDayTime(endDate), false);            	        
    		// The initial weight is used as the starting weight when no reading exists before the
    		// period.
    		double startWeight = Patient.selectInitialWeight(this.getReadableDatabase(), weightUnitHolder.getUnit());
    		// Reads weight readings up to the start of the period, and the last element becomes
    		// the starting weight.
    		List<ValueDataHolder> startWeightValues = VarData.selectVarData(this.getReadableDatabase(), weightType, weightUnit, new Date(0), DataUtils.getStartDayTime(startDate), 1, false);    		    		
    		if ((startWeightValues != null) && !startWeightValues.isEmpty())
    			startWeight = startWeightValues.get(startWeightValues.size() - 1).value;
    		
    		// Example: a start of 90 and a last reading in the period of 88 gives a weight loss of
    		// 2.
    		if (!DataUtils.doubleEquals(weightGoal.getWeekRate(), 0))
    		{   
    			double d = (weightValues != null) && (weightValues.size() > 0) ? weightValues.get(weightValues.size() - 1).value : latestWeight; 
    			summaryPageData.registredSummaryData.weightLoss.value = startWeight - d;
    		}
    		else
    		{
    			// Without readings in the period the starting weight serves as the average;
    			// otherwise the average is the mean of the readings.
    			double averageWeight = startWeight;    			
    			if ((weightValues != null) && !weightValues.isEmpty())
    			{    			
    				averageWeight = 0;
    				for (ValueDataHolder value : weightValues)
    				{
    					averageWeight += value.value;
    		    		if (dataLoader.isCancelled())
    		    			return summaryPageData;		
    				}
    				averageWeight /= weightValues.size();
    			}    				
                summaryPageData.registredSummaryData.averageWeight = new ValueUnitDataHolder(averageWeight, weightUnitHolder.getUnit());
                summaryPageData.expectedSummaryData.averageWeight = new ValueUnitDataHolder(weightGoal.upperLimit, weightUnitHolder.getUnit());
    		}    		        	    	
    		
    		// The expected weight change is the weekly rate itself, not scaled to the period
    		// length.
    		summaryPageData.expectedSummaryData.weightLoss.value = weightGoal.getWeekRate();
    	}
    	if (dataLoader.isCancelled())
			return summaryPageData;		
    	
        // Same in-range rule as selectBloodGlucoseGoalChartData, but pooled over the whole period
        // into a single percentage.
        if (bgGoal.isEnabled()) 
        {
	    	List<MeasurementType> mList = new ArrayList<>();
	    	List<Units> uList = new ArrayList<>();
	    	List<MeasurementLimitDataHolder> bgLimits = new ArrayList<>();
	    	List<List<ValueDataHolder>> bgData = new ArrayList<>();
	    	List<NameDataHolder> bgTypes = VarData.selectBloodGlucoseTypes();
	    	double numMeasurements = 0;
	    	double numMeasurementsWithinRange = 0;
	    		    		    	
	    	MeasurementLimitDataHolder limits;            	                
	    	uList.add(this.getMeasurementTypeUnit(MeasurementType.AllBloodGlucose).getUnit());
	    	mList.add(MeasurementType.AllBloodGlucose);
	    	for (NameDataHolder type : bgTypes)
	    	{
	    		mList.set(0, MeasurementType.getTypeByTagName(type.tagName));
	    		limits = this.selectLimits(mList.get(0), uList.get(0), LimitState.Normal);
	    		if (limits.lowerLimitExists() || limits.upperLimitExists())
	    		{
	    			bgLimits.add(limits);
	    			bgData.add(this.selectVarData(mList, uList, startTime.getTime(), endTime.getTime()));    			    				    		
	    		}
	    		if (dataLoader.isCancelled())
	    			return summaryPageData;		
	    	}
    	
			for (int i = 0; i < bgData.size(); i++)
			{
				List<ValueDataHolder> data = bgData.get(i);
				if (data != null)
				{
					limits = bgLimits.get(i);
					if (limits.lowerLimitExists() || limits.upperLimitExists())
					{
						// Every reading of a subtype with limits counts toward the total, whether
						// it falls in range or not.
						numMeasurements += data.size();
						for (ValueDataHolder dataPoint : data)
						{
							if (limits.lowerLimitExists() && limits.upperLimitExists())
							{
								if ((dataPoint.value >= limits.lowerLimit) && (dataPoint.value <= limits.upperLimit))								
									numMeasurementsWithinRange++;
							}
							else if (limits.lowerLimitExists() && !limits.upperLimitExists())
							{
								if (dataPoint.value >= limits.lowerLimit)
									numMeasurementsWithinRange++;
							}
							else if (!limits.lowerLimitExists() && limits.upperLimitExists())
							{
								if (dataPoint.value <= limits.upperLimit)
									numMeasurementsWithinRange++;									
							}
				       		if (dataLoader.isCancelled())
				       			return summaryPageData;		
						}
					}
				}
				if (dataLoader.isCancelled())
					return summaryPageData;		
			}	    								
        	
			summaryPageData.expectedSummaryData.bloodGlucoseGoalValue = bgGoal.upperLimit;
			// For example, 12 readings in range out of 16 give 75.0.
			summaryPageData.registredSummaryData.bloodGlucoseGoalValue = 100.0 * numMeasurementsWithinRange / numMeasurements;
        }
        
        // Candidate best days are those where both net food and net exercise energy are above a
        // tiny positive threshold.
        List<Long> bestDays = new ArrayList<>();
        for(Long ms: litStars.keySet())
        {
        	if ((foodNetEnergy.get(ms) > 1e-8f) && (exerciseNetEnergy.get(ms) > 1e-8f))        	        		
        		bestDays.add(ms);
    		if (dataLoader.isCancelled())
    			return summaryPageData;		
        }            
        
        // Exactly one candidate is taken directly. With none, every day becomes a candidate.
        if (!(bestDays.size() == 1))
        {
        	if (bestDays.size() == 0)
        	{
                for(Long ms: litStars.keySet())
                {
                	bestDays.add(ms);
                	if (dataLoader.isCancelled())
                		return summaryPageData;		
                }
        	}
        	
        	// Among the candidates, the first one with the most lit stars wins.
        	Long bestDay = bestDays.get(0);
        	boolean bestDayFound = false;
        	for(Long ms: bestDays)
        	{
                if (litStars.get(bestDay) < litStars.get(ms))
                {
                	bestDay = ms;
                	bestDayFound = true;        		
                }
        		if (dataLoader.isCancelled())
        			return summaryPageData;		
        	}            		        	            	            		
        	
        	// If no candidate has more stars than the first, the one with the most registrations
        	// is chosen instead.
        	if (!bestDayFound)
        	{
            	for(Long ms: bestDays)
            	{
                	if (numRegs.get(ms) > numRegs.get(bestDay))
                		bestDay = ms;        				    			
            		if (dataLoader.isCancelled())
            			return summaryPageData;		        		
            	}
        	}
            summaryPageData.dateOfBestDay.setTimeInMillis(bestDay);
        }
        else
        {
        	summaryPageData.dateOfBestDay.setTimeInMillis(bestDays.get(0));
        }

		if (dataLoader.isCancelled())
			return summaryPageData;		
        // Turns the share of expected registrations that were made into stars: 100 percent gives
        // 3, 66 or more gives 2, 33 or more gives 1, and anything lower leaves the value set by
        // the constructor.
        double starsPercentage;
        int goalRegs = totalExpectedRegistrations;
        // The missing share is clamped to 0 to 100 percent, so registering more than expected
        // still yields 100.
        starsPercentage = 100.0 * ((double)(goalRegs - totalRegistrations) / goalRegs);            	   
        starsPercentage = Math.min(100, Math.max(0, starsPercentage));
        // The missing share is truncated to an integer before being subtracted from 100. For
        // example, 15 of 20 gives 25 missing and 75 percent, which earns 2 stars.
        starsPercentage = 100 - (int)starsPercentage;
        // Tested with a tolerance because starsPercentage is a double.
        if (Math.abs(starsPercentage - 100) < 1e-8f)
        	summaryPageData.numLitStars = 3;
        else if (starsPercentage >= 66)
        	summaryPageData.numLitStars = 2;
        else if (starsPercentage >= 33)
        	summaryPageData.numLitStars = 1;
        
        return summaryPageData;
	}
    
	/**
	 * For each meal event, gathers its food items and dishes into one list and adds them to a
	 * single running composition.
	 */
	private FoodCompositionDataHolder getFoodComposition(List<MeasureEventDataHolder> foodMeasureEvents)
	{
		FoodCompositionDataHolder foodComposition = new FoodCompositionDataHolder();
		List<FoodItemDishMealDataHolder> allFoods = new ArrayList<>();

		for(MeasureEventDataHolder item: foodMeasureEvents)
		{
			// The list is cleared for each event so that earlier meals are not added again.
			allFoods.clear();
			allFoods.addAll(FoodData.getFoodItemsForMeasureEvent(this.getReadableDatabase(), item.id));
			allFoods.addAll(MyDishData.getMyDishesForMeasureEvent(this.getReadableDatabase(), item.id));
			DataUtils.updateFoodComposition(foodComposition, allFoods);		
		}	
		
		return foodComposition;
	}

	/**
	 * Returns the patient's initial weight converted into the given unit.
	 */
	public double selectInitialWeight(Units unit)
    {
		return Patient.selectInitialWeight(this.getReadableDatabase(), unit);
    }
	
	/**
	 * Insert a patient with default settings into the database
	 */
	public synchronized void insertDefaultPatient() 
	{
		// The clinical-study configuration creates the patient with one country database
		// selection, and every other configuration with the other.
		patient.insertPatient(
                this.getWritableDatabase(),
                configuration.getSystemConfiguration().equals(SystemConfigurations.ClinicalStudy) ? CountryDatabaseSelection.Poland : CountryDatabaseSelection.Sweden);
		// insertPatient drops the change-log triggers; later changes must be logged again.
		createTriggers(this.getWritableDatabase());
	}
	
	/**
	 * Builds the holder (localized unit name, decimals, unit) for the unit that the country
	 * setting assigns to this measurement type. Any failure in that lookup is logged, and the
	 * type's own default unit is used instead.
	 */
	public UnitDataHolder getMeasurementTypeUnit(MeasurementType measurementType)
	{
		UnitDataHolder holder;

        try {
            Units unit = DefaultUnits.MeasurementTypeUnits.get(CountryDatabaseSelection.getFirstKey((int)Setting.selectSetting(this.getReadableDatabase(), SettingType.CountryDatabaseSelection))).get(measurementType);
            holder = new UnitDataHolder(getContext().getResources().getString(unit.getResourceId()),
                    Unit.selectUnitDecimals(this.getReadableDatabase(), unit),
                    unit);
        }
        catch (Exception e) {
            // The error is only logged; the fallback below still yields a usable unit.
            LOG.error("Unable to get for measurement type with tag name" + measurementType.getTagName() + ".", e);
            holder = new UnitDataHolder(getContext().getResources().getString(measurementType.getDefaultUnits().getResourceId()),
                    Unit.selectUnitDecimals(this.getReadableDatabase(), measurementType.getDefaultUnits()),
                    measurementType.getDefaultUnits());
        }

		return holder;
	}
	
	/**
	 * Builds the same kind of holder for a given unit without consulting the country setting.
	 */
	public UnitDataHolder getUnit(Units unit)
	{
		return new UnitDataHolder(getContext().getResources().getString(unit.getResourceId()),
                Unit.selectUnitDecimals(this.getReadableDatabase(), unit),
                unit);

	}

	/**
	 * Returns the stored last sync time, which StartServerOperation uses as the lower bound for
	 * the next exchange.
	 */
	public Date getLastSyncTimeUtc()
	{
		return Sync.getLastSyncTimeUtc(this.getReadableDatabase());
	}

	/**
	 * The full path is dbPath and the file name joined directly, so any separator must already be
	 * part of dbPath.
	 */
	public String getDatabaseFileFullPath() {
		return this.dbPath + DatabaseName;
	}

	/**
	 * The medical record number reported here is the cached patient id, so it is null when no
	 * patient row is active.
	 */
	public String getPatientMrn() {
		return this.getCurrentPatientId();
	}

	/**
	 * Returns the stored patient creation time shifted into local time.
	 */
	public Calendar getPatientCreationTime() {
		Calendar  creationTimeLocal   = Calendar.getInstance();
		Date      creationTimeUtc     = Patient.selectCreationTime(this.getReadableDatabase());
		// The offset is the default zone's offset at the current moment, not at the creation time.
		int       offsetMillis        = TimeZone.getDefault().getOffset(Calendar.getInstance().getTimeInMillis());

		// For example, with an offset of two hours a stored 08:00 becomes 10:00 in the returned
		// calendar.
		creationTimeLocal.setTimeInMillis(creationTimeUtc.getTime() + offsetMillis);

		return creationTimeLocal;
	}
}

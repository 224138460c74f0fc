/*
 * Describes a food item, dish or meal with its nutrients, gram amount and the units it can be
 * measured in. Units and their gram conversion factors live in two parallel lists that share
 * indices, seeded with the gram unit and factor 1 at index 0, and a selected index points into
 * both. Nutrients are added one at a time so that energy and the highest-energy nutrient are
 * tracked as they arrive, and total energy is derived from that energy and gramAmount.
 */
package com.elrora.data.dataholders;

import com.elrora.data.DataUtils;
import com.elrora.data.ItemState;
import com.elrora.data.Units;
import com.elrora.data.tables.FoodItem;

import java.util.ArrayList;
import java.util.List;

public class FoodItemDishMealDataHolder extends PrimaryKeyDataHolder implements Cloneable {
	//Serial version uid
	private static final long serialVersionUID = 1717209391819159253L;

	//Fields
	public final ArrayList<NameDataHolder> foodUnits = new ArrayList<>();
	/**
	 * Gram factor for the unit at the same index in foodUnits; both lists must always grow
	 * together.
	 */
	public final ArrayList<Double> foodUnitConversions = new ArrayList<>();
	public ArrayList<FoodItemDishMealDataHolder> foodItems = new ArrayList<>();
	private ArrayList<NutritionDataHolder> nutrients = new ArrayList<>();
	private double energy;
	public double gramAmount;
	public ItemState state = ItemState.NEW;
	public NutritionDataHolder maxNutrition;
	public String foodGroupId;
	private int selectedFoodUnitIndex;

	// Meal specific attributes
	public double serveSize;
	public String mealDefinitionId;
	public boolean isMyDish;

	//Constructor
	/**Creates a new instance of the FoodItemDishMealDataHolder class.
	 * 
	 * @param id Id for the FoodItems in the database
	 * @param name Name of the FoodItem
	 */
	public FoodItemDishMealDataHolder(final String id,final String name, final String tagName) {
		super(id, name, tagName);
		// Seeds index 0 with the gram unit and factor 1, so the selected index starts on a valid
		// entry.
		foodUnits.add(new NameDataHolder(FoodItem.gramFoodUnit));
		foodUnitConversions.add((double) 1);
		selectedFoodUnitIndex = 0;
		state = ItemState.NEW;
	}

	//Methods
	public List<NutritionDataHolder> getNutrients() {
		return nutrients;
	}

	public void setNutrients(List<NutritionDataHolder> nutrients) {
		this.nutrients = new ArrayList<>();
		// Sends each entry through addNutrition so that energy and maxNutrition are updated the
		// same way as for single adds.
		for (NutritionDataHolder nutrition : nutrients) {
			this.addNutrition(nutrition);
		}
	}

	public double getGramAmount(double amount, NameDataHolder foodUnit) {
		int index = indexOfFoodUnit(foodUnit);
		if (index == -1) {
			throw new IndexOutOfBoundsException("Invalid food unit.");
		}
		// Converts an amount in the given unit to grams, e.g. 2 of a unit with factor 30 gives 60
		// g; a unit whose tag is not listed throws.
		return foodUnitConversions.get(index) * amount;
	}

	public double getAmountInFoodUnit(double gramAmount, NameDataHolder foodUnit) {
		int index = indexOfFoodUnit(foodUnit);
		if (index == -1) {
			throw new IndexOutOfBoundsException("Invalid food unit.");
		}
		return gramAmount / foodUnitConversions.get(index);
	}

	public double getAmountInSelectedFoodUnit(){
		double amount = gramAmount;
		// An out-of-range index leaves the amount in grams.
		if (selectedFoodUnitIndex > -1 && selectedFoodUnitIndex < foodUnits.size()) {
			amount = amount/foodUnitConversions.get(selectedFoodUnitIndex);
		}
		return amount;
	}
	/**Add a nutrition to the FoodItem
	 * 
	 * @param nutrition The nutrition to add to the FoodItem
	 */
	public void addNutrition(NutritionDataHolder nutrition) {
		// The energy entry only sets energy and is not stored in the nutrients list; every other
		// entry is stored and compared by getEnergy to keep the highest one in maxNutrition.
		if (nutrition.type == NutritionDataHolder.NUTRITION_TYPE.ENERC_KCAL) {
			energy = nutrition.value;
		} else {
			if (maxNutrition == null || nutrition.getEnergy() > maxNutrition.getEnergy()) {
			maxNutrition = nutrition;
		}

		this.nutrients.add(nutrition);
		}
	}

	public void addFoodUnit(NameDataHolder unit, double conversionFactor) {
		//do not add the tag-gram unit.
		if(!unit.tagName.equals(Units.Gram.getTagName())) {
			this.foodUnits.add(unit);
			this.foodUnitConversions.add(conversionFactor);
		}
	}

	public void setSelectedFoodUnitIndex(int index){
		if (index < 0 || index >= foodUnits.size()) {
			throw new IndexOutOfBoundsException("Invalid food unit.");
		}
		selectedFoodUnitIndex = index;
	}
	public void setSelectedFoodUnit(NameDataHolder foodUnit){

		int index = indexOfFoodUnit(foodUnit);
		if (index == -1) {
			throw new IndexOutOfBoundsException("Invalid food unit.");
		}
		selectedFoodUnitIndex = index;
	}

	public List<NameDataHolder> getAvailableFoodUnits(){
		return foodUnits;
	}

	public NameDataHolder getSelectedFoodUnit(){
		if(foodUnits.size() < 1){
			return null;
		}
		return foodUnits.get(selectedFoodUnitIndex);
	}

	private int indexOfFoodUnit(NameDataHolder foodUnit) {
		int index = -1;
		for (int i = 0; i < foodUnits.size(); i++) {

			// Matches by tag name only and returns the first hit, or -1 when nothing matches.
			if (foodUnits.get(i).tagName.equals(foodUnit.tagName)) {
				index = i;
				break;
			}

		}
		return index;
	}

	@Override
	public boolean equals(Object o){
	boolean result = false;
	if (o instanceof FoodItemDishMealDataHolder) {
		FoodItemDishMealDataHolder compareTo = (FoodItemDishMealDataHolder) o;
		// A null tag or name on this side matches any value; the gram amounts must also be equal
		// under doubleEquals.
		if((tagName == null || tagName.equals(compareTo.tagName)) && (name == null || name.equals(compareTo.name))){
			result = DataUtils.doubleEquals(gramAmount,compareTo.gramAmount);
		}
	}
	return  result;
	}

	public double getTotalEnergy() {

		// Scales energy by grams over 100, e.g. 200 with 150 g gives 300.
		return energy * gramAmount / 100.0;
	}
	
	public void setEnergy(double energy) {
		this.energy = energy;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public Object clone() {
		Object o = null;
		try {
			o = super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return o;
	}
}

/*
 * Tests meal entry across FoodInputModule and FoodInputPage, and the food search on
 * FoodGroupsPage. Its static helpers are shared with FoodDishTest: openFirstMeal switches the
 * first meal on and returns the intent for FoodInputPage, addFood hands a chosen item back as the
 * groups page's result, and food looks an item up by name. Energy flows from the page's result on
 * back press into the module's sum, its calorie text and the database.
 */
package com.elrora.mmm.action;

import static com.elrora.mmm.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.data.dataholders.MealEnergyDataHolder;
import com.elrora.mmm.Fixtures;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.business.Module;
import com.elrora.mmm.view.SimpleObjectRepresentation;
import com.elrora.mmm.widgets.ToggleButton;
import com.elrora.mmm.widgets.selector.MealTypeSelector;

import java.util.Calendar;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FoodMealTest {

	private PatientDBHelper db;

	@Before
	public void setUp() throws Exception {
		db = Fixtures.freshPatient();
	}

	/** Switches the first day meal on, confirms, and returns the FoodInputPage intent that opens it. */
	static Intent openFirstMeal(FoodInputModule module) {
		MealTypeSelector selector = module.findViewById(R.id.foodInputModuleMealTypeSelector);
		// The first row of the selector's first inner layout is the first meal of the day.
		View row = ((LinearLayout) selector.getChildAt(0)).getChildAt(0);
		((ToggleButton) row.findViewById(R.id.mi_toggle)).toggleSwitch();
		idle();
		// Switching a meal on asks for confirmation, and dialogYes confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogYes).performClick();
		idle();
		// The module then starts FoodInputPage for that meal.
		return shadowOf(module).getNextStartedActivity();
	}

	/** Adds an item of the food set to the open meal as if FoodGroupsPage had returned it. */
	static void addFood(InputPage<?> page, FoodItemDishMealDataHolder item) {
		page.findViewById(R.id.add_button).performClick();
		// The started intent only serves as the request to answer with the chosen item.
		Intent groups = shadowOf(page).getNextStartedActivity();
		shadowOf(page).receiveResult(groups, Activity.RESULT_OK, new Intent().putExtra("SELECTED_ITEM", item));
		idle();
	}

	static FoodItemDishMealDataHolder food(PatientDBHelper db, String name) {
		// get(0) throws when no food matches the name.
		return db.getAllFoodItems(name, null).get(0);
	}

	@Test
	public void twoFoodsOfAMealAddUpOnTheModuleAndInTheDatabase() {
		FoodInputModule module = Robolectric.buildActivity(FoodInputModule.class).setup().get();
		idle();
		Intent pageIntent = openFirstMeal(module);
		FoodInputPage page = Robolectric.buildActivity(FoodInputPage.class, pageIntent).setup().get();
		idle();

		// One serving each: apple 150 g at 52 kcal/100 g, banana 120 g at 89 kcal/100 g.
		addFood(page, food(db, "Apple"));
		addFood(page, food(db, "Banana"));
		// Back sets the page's result, which carries the meal's energy.
		page.onBackPressed();
		// The module gets the page's result as if the page had returned.
		shadowOf(module).receiveResult(pageIntent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
		idle();

		// 150 × 52 / 100 = 78 plus 120 × 89 / 100 = 106.8 gives 184.8.
		assertEquals(184.8, ((MealTypeSelector) module.findViewById(R.id.foodInputModuleMealTypeSelector)).getSumEnergy(), 0.05);
		// The calorie text rounds 184.8 to 185.
		assertEquals("185", ((TextView) module.findViewById(R.id.fia_calories_value)).getText().toString());
		Calendar start = ((MMMApplication) RuntimeEnvironment.getApplication()).getTodayDate();
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.DATE, 1);
		// One meal for today holds both foods' energy.
		HashMap<String, MealEnergyDataHolder> meals = db.getEnergyList(start.getTime(), end.getTime());
		assertEquals(1, meals.size());
		assertEquals(184.8, meals.values().iterator().next().energy, 0.05);
	}

	@Test
	public void theOpenRowComesBackAfterRecreationWhenRowsAboveItWereRemoved() {
		FoodInputModule module = Robolectric.buildActivity(FoodInputModule.class).setup().get();
		idle();
		ActivityController<FoodInputPage> controller = Robolectric.buildActivity(FoodInputPage.class, openFirstMeal(module)).setup();
		idle();
		FoodInputPage page = controller.get();
		addFood(page, food(db, "Apple"));
		addFood(page, food(db, "Banana"));
		addFood(page, food(db, "Orange"));
		LinearLayout rows = page.findViewById(R.id.foodItemSelector);
		// Opening the second row first makes the next tap move the open row to the third.
		rows.getChildAt(1).findViewById(R.id.name_container).performClick();
		// Orange, the third row, is remembered as the open one.
		rows.getChildAt(2).findViewById(R.id.name_container).performClick();
		// Removing the top row twice deletes Apple and then Banana, so Orange moves from index 2
		// to index 0.
		for (int i = 0; i < 2; i++) {
			rows.getChildAt(0).findViewById(R.id.item_remove).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.dialogYes).performClick();
			idle();
		}
		// Carrot takes index 1, so the open row's old index of 2 no longer points to any row.
		addFood(page, food(db, "Carrot"));
		// Recreating restores the rows and must place the open row by what it holds, not by its
		// old index.
		controller.recreate();
		idle();

		LinearLayout restored = controller.get().findViewById(R.id.foodItemSelector);
		assertEquals(2, restored.getChildCount());
		assertEquals("Carrot", ((TextView) restored.getChildAt(1).findViewById(R.id.item_name)).getText().toString());
	}

	@Test
	public void searchFindsAFoodByPartOfItsName() {
		// The groups page is opened as the food module does, with additional items shown.
		Intent intent = new Intent().putExtra("MODULE", Module.FOOD).putExtra("SHOW_ADDITIONAL", true);
		FoodGroupsPage page = Robolectric.buildActivity(FoodGroupsPage.class, intent).setup().get();

		((EditText) page.findViewById(R.id.stb_search_text)).setText("anan");
		// Idling lets the search run before the result list is read.
		idle();

		ListView result = page.findViewById(R.id.search_result);
		assertEquals(1, result.getAdapter().getCount());
		assertEquals("Banana", ((SimpleObjectRepresentation<?>) result.getAdapter().getItem(0)).representTitle());
	}
}

/*
 * Covers CreateDishPage, where foods are combined into a named dish: saving through the name
 * dialog, refusing empty and existing names, listing the dish under own dishes in FoodItemsPage,
 * adding it to a meal, and keeping an unsaved dish over a day shift. Helpers from FoodMealTest
 * open the first meal and add foods by handing result intents back to the page. Each test starts
 * from a freshly reset patient database, so dish counts start at zero.
 */
package com.elrora.mmm.action;

import static com.elrora.mmm.action.FoodMealTest.addFood;
import static com.elrora.mmm.action.FoodMealTest.food;
import static com.elrora.mmm.Fixtures.idle;
import static com.elrora.mmm.action.FoodMealTest.openFirstMeal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.dataholders.FoodItemDishMealDataHolder;
import com.elrora.mmm.Fixtures;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.business.Module;
import com.elrora.mmm.view.SimpleObjectRepresentation;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FoodDishTest {

	private PatientDBHelper db;

	@Before
	public void setUp() throws Exception {
		db = Fixtures.freshPatient();
	}

	/** Opens CreateDishPage, adds the foods, taps save and types the name into the name dialog. */
	private Dialog saveDish(String name, String... foods) {
		// A new page is built on each call, so every call tries to save a separate dish.
		CreateDishPage page = Robolectric.buildActivity(CreateDishPage.class).setup().get();
		for (String f : foods) {
			page.findViewById(R.id.add_button).performClick();
			Intent groups = shadowOf(page).getNextStartedActivity();
			// The page tells the groups page it was started for a custom dish.
			assertTrue(groups.getBooleanExtra("fromcustomdish", false));
			// food() takes the first food whose name matches.
			shadowOf(page).receiveResult(groups, android.app.Activity.RESULT_OK, new Intent().putExtra("SELECTED_ITEM", food(db, f)));
			idle();
		}
		page.findViewById(R.id.cdp_save_dish).performClick();
		// The save button opens the name dialog, taken here as the latest dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dishName)).setText(name);
		dialog.findViewById(R.id.dialogYes).performClick();
		idle();
		// The dialog is returned so the caller can check whether it is still showing.
		return dialog;
	}

	@Test
	public void aSavedDishIsListedUnderOwnDishesAndAddsItsEnergyToAMeal() {
		saveDish("Fruit salad", "Apple", "Banana");

		// MODULE FOOD with the own-dish group name makes FoodItemsPage list the saved dishes.
		Intent own = new Intent().putExtra("MODULE", Module.FOOD).putExtra("GROUP_NAME", FoodGroupsPage.FOOD_MYDISH_GROUP);
		ListView list = Robolectric.buildActivity(FoodItemsPage.class, own).setup().get().findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Fruit salad", ((SimpleObjectRepresentation<?>) list.getAdapter().getItem(0)).representTitle());

		FoodInputModule module = Robolectric.buildActivity(FoodInputModule.class).setup().get();
		idle();
		Intent pageIntent = openFirstMeal(module);
		FoodInputPage page = Robolectric.buildActivity(FoodInputPage.class, pageIntent).setup().get();
		idle();
		// The list item's object is the dish's data holder, added to the meal just as a single
		// food would be.
		FoodItemDishMealDataHolder dish = (FoodItemDishMealDataHolder) ((SimpleObjectRepresentation<?>) list.getAdapter().getItem(0)).object;
		addFood(page, dish);
		// The title names the meal that openFirstMeal switched on.
		assertEquals("What is in My breakfast", text(page, R.id.fia_wimf_title_gram));
		// Apple 150 g and banana 120 g: 17.1 + 24.36 g carbohydrate, 0.45 + 1.32 g protein, 0.3 + 0.36 g fat.
		assertEquals("41 g", text(page, R.id.fia_wimf_gram_carb_value));
		// Values show as whole grams: 17.1 + 24.36 = 41.46 carbohydrate shows as 41, 0.45 + 1.32 =
		// 1.77 protein as 2, and 0.3 + 0.36 = 0.66 fat as 1.
		assertEquals("2 g", text(page, R.id.fia_wimf_gram_prot_value));
		assertEquals("1 g", text(page, R.id.fia_wimf_gram_fat_value));
		page.onBackPressed();
		// Back sets the ENERGY extra: 150 × 52 / 100 = 78 plus 120 × 89 / 100 = 106.8 gives 184.8.
		assertEquals(184.8, shadowOf(page).getResultIntent().getDoubleExtra("ENERGY", 0), 0.05);
	}

	private static String text(FoodInputPage page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void anEmptyNameKeepsTheDialogAndAnExistingNameIsRefused() {
		// An empty name keeps the dialog open and saves nothing.
		Dialog dialog = saveDish("", "Apple");
		assertTrue(dialog.isShowing());
		assertEquals(0, db.getAllMyDishesCount());

		// The first dish named "Apples" is saved; the second with the same name is refused below
		// with a toast, leaving one dish.
		saveDish("Apples", "Apple");
		saveDish("Apples", "Banana");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.my_dish_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(1, db.getAllMyDishesCount());
	}

	@Test
	public void anExistingNameKeepsTheUnsavedDishOpen() {
		saveDish("Apples", "Apple");
		CreateDishPage page = Robolectric.buildActivity(CreateDishPage.class).setup().get();
		addFood(page, food(db, "Banana"));
		page.findViewById(R.id.cdp_save_dish).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dishName)).setText("Apples");
		dialog.findViewById(R.id.dialogYes).performClick();
		idle();

		// After the refused name the page stays open and saving is still possible.
		assertFalse(page.isFinishing());
		assertTrue(page.findViewById(R.id.cdp_save_dish).isEnabled());
	}

	@Test
	public void aDayShiftKeepsTheUnsavedDishEnergyAndItsSaveButton() throws Exception {
		ActivityController<CreateDishPage> controller = Robolectric.buildActivity(CreateDishPage.class).setup();
		controller.windowFocusChanged(true);
		CreateDishPage page = controller.get();
		addFood(page, food(db, "Apple"));
		MMMApplication app = (MMMApplication) RuntimeEnvironment.getApplication();
		Calendar yesterday = (Calendar) app.getTodayDate().clone();
		yesterday.add(Calendar.DATE, -1);
		// Moving the app's today one day back makes checkDayShift see a new day.
		Fixtures.field(MMMApplication.class, "todayDate").set(app, yesterday);
		assertTrue(app.checkDayShift());
		idle();

		// Apple 150 g at 52 kcal/100 g.
		assertEquals("78", ((TextView) page.findViewById(R.id.fia_calories_value)).getText().toString());
		// The energy is still 150 × 52 / 100 = 78, and the unsaved dish can still be saved.
		assertTrue(page.findViewById(R.id.cdp_save_dish).isEnabled());
	}
}

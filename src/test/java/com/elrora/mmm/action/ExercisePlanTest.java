/*
 * Checks ExercisesPlanPage for one weekday: choosing the day, adding an exercise through a
 * hand-made METSGroupsPage result, and removing it through the confirm dialog. Each step is
 * checked both on the page's rows and in the regime items the database keeps per weekday.
 */
package com.elrora.mmm.action;

import static com.elrora.mmm.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrora.data.PatientDBHelper;
import com.elrora.data.WeekDay;
import com.elrora.data.dataholders.MetsItemDataDataHolder;
import com.elrora.mmm.Fixtures;
import com.elrora.mmm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExercisePlanTest {

	private PatientDBHelper db;

	@Before
	public void setUp() throws Exception {
		db = Fixtures.freshPatient();
		Fixtures.bindableStepService();
	}

	@Test
	public void aPlanItemAddedForAWeekdayIsListedAndADeletedOneIsGone() {
		ExercisesPlanPage page = Robolectric.buildActivity(ExercisesPlanPage.class).setup().get();
		idle();
		// Selecting Wednesday must also change the day title.
		page.findViewById(R.id.wp_we).performClick();
		assertEquals(page.getString(R.string.ep_week_day_we), ((TextView) page.findViewById(R.id.weekDayText)).getText().toString());

		// Called directly with a null view, as the click handler does not need it here.
		page.onAddExerciseClick(null);
		Intent groups = shadowOf(page).getNextStartedActivity();
		assertEquals(METSGroupsPage.class.getName(), groups.getComponent().getClassName());
		// The default of true makes this pass only when the plan page explicitly asks for no
		// additional items.
		assertFalse(groups.getBooleanExtra("SHOW_ADDITIONAL", true));
		MetsItemDataDataHolder first = db.selectMetsItems(db.selectActivityGroups().get(0).id).get(0);
		// A result built by hand, the first item of the first group, stands in for running the
		// groups page.
		shadowOf(page).receiveResult(groups, Activity.RESULT_OK, new Intent().putExtra("SELECTED_ITEM", first));
		idle();

		ViewGroup rows = page.findViewById(R.id.itemSelector);
		assertEquals(1, rows.getChildCount());
		assertEquals(first.name, ((TextView) rows.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
		assertEquals(1, db.selectMetsRegimeItems(WeekDay.Wednesday).size());
		// Monday stays empty, so the item is stored only under the selected day.
		assertTrue(db.selectMetsRegimeItems(WeekDay.Monday).isEmpty());

		rows.getChildAt(0).findViewById(R.id.item_remove).performClick();
		// Removal asks for confirmation, and dialogYes confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogYes).performClick();
		idle();
		// The same row container is read again after removal.
		assertEquals(0, rows.getChildCount());
		assertTrue(db.selectMetsRegimeItems(WeekDay.Wednesday).isEmpty());
	}
}

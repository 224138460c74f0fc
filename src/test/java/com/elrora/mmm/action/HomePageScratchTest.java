package com.elrora.mmm.action;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elrora.data.PatientDBHelper;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(application = MMMApplication.class)
public class HomePageScratchTest {
	@Test
	public void scratch() throws Exception {
		Field instance = PatientDBHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PatientDBHelper db = PatientDBHelper.getInstance(RuntimeEnvironment.getApplication(), MMMApplication.getConfiguration());
		db.insertDefaultPatient();
		StepService steps = Robolectric.buildService(StepService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new android.content.ComponentName(RuntimeEnvironment.getApplication(), StepService.class), steps.onBind(null));
		HomePage page = Robolectric.buildActivity(HomePage.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int id : new int[] {R.id.hp_weight_counter, R.id.hp_food_counter, R.id.hp_glucose_counter, R.id.hp_pressure_counter, R.id.hp_medecine_counter, R.id.hp_exercises_counter}) {
			TextView t = page.findViewById(id);
			System.out.println("COUNTER " + page.getResources().getResourceEntryName(id) + "=" + t.getText() + " vis=" + t.getVisibility());
		}
		System.out.println("INFO1 vis=" + page.findViewById(R.id.hp_info_area1).getVisibility());
		System.out.println("next=" + shadowOf(page).getNextStartedActivity());
	}
}

package com.elrora.mmm;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.elrora.configuration.ProductionConfiguration;
import com.elrora.data.PatientDBHelper;
import com.elrora.mmm.action.StepService;
import com.elrora.stubserver.SyncServerStandIn;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the page tests share: a new database with the default patient, the server stand-in, the
 * step counter service and the main looper.
 */
public final class Fixtures {

	/** A new database with the default patient; the page loaders run at once on the calling thread. */
	public static PatientDBHelper freshPatient() throws Exception {
		// The helper is a process-wide singleton; each test has a new application and files.
		field(PatientDBHelper.class, "instance").set(null, null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PatientDBHelper db = PatientDBHelper.getInstance(RuntimeEnvironment.getApplication(), MMMApplication.getConfiguration());
		db.insertDefaultPatient();
		return db;
	}

	/** The server stand-in with the user anna/secret, as the production configuration's server. */
	public static SyncServerStandIn startServer() throws Exception {
		SyncServerStandIn server = new SyncServerStandIn(0);
		server.start();
		server.addUser("anna", "secret");
		System.setProperty(ProductionConfiguration.ServerUrlProperty, server.getBaseUrl());
		field(MMMApplication.class, "configuration").set(null, new ProductionConfiguration(RuntimeEnvironment.getApplication()));
		return server;
	}

	public static void stopServer(SyncServerStandIn server) {
		server.stop();
		System.clearProperty(ProductionConfiguration.ServerUrlProperty);
	}

	/** Pages bind to StepService; Robolectric hands them the binder of a created service. */
	public static StepService bindableStepService() {
		StepService service = Robolectric.buildService(StepService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), StepService.class), service.onBind(null));
		return service;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	public static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}

/*
 * Sets every Robolectric test up against one StubServer that stays running for the rest of the
 * run, with fresh app singletons and server settings. The static helpers find views, select menu
 * items the way the framework would and wait for background work by idling the main looper.
 */
package com.velralio;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.velralio.client.cache.CacheDatabase;
import com.velralio.model.InterfaceModel;
import com.velralio.model.LoginModel;
import com.velralio.model.Model;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** Starts the service stand-in once, points the server URL setting at it and gives each test fresh singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTest {
	/**
	 * Static, so the server is started by the first test only and reused by all later ones.
	 */
	protected static StubServer server;

	@Before
	public void startService() throws Exception {
		if (server == null) {
			server = new StubServer(new File("stubs/server"), 0, 0);
			server.start();
		}
		// Reset before each test, since some tests raise it to force the app-too-old answer.
		server.minVersion = 0;
		// Clears each class's static instance field by reflection, so the next getter call builds
		// a new singleton.
		for (Class<?> c : new Class<?>[] { LoginModel.class, InterfaceModel.class, CacheDatabase.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// Both the static Model fields and the saved preferences point at the server; the terms
		// are marked as accepted so MainActivity does not leave for them.
		Model.serverUrl = server.getUrl();
		Model.acceptCertFromUrl = server.getUrl();
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_soonr_serverurl", server.getUrl())
				.putString("acceptCertificate", server.getUrl()).putBoolean("pref_tos_accepted", true).commit();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Logs demo in and loads the interface, as MainActivity does. */
	protected static void login() {
		LoginModel.getLoginModel().login("demo", "demo");
		InterfaceModel.getInterfaceModel().loadModel();
	}

	/** Makes the service forget the session, as after a timeout. */
	protected static void expireSession() throws Exception {
		Field session = LoginModel.class.getDeclaredField("session");
		session.setAccessible(true);
		session.set(LoginModel.getLoginModel(), "expired");
	}

	/** The first view of the type in the tree. */
	protected static <T> T find(View v, Class<T> type) {
		// Depth-first in child order; v itself counts, and the result is null when no view of the
		// type is found.
		T found = type.isInstance(v) ? type.cast(v) : null;
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			found = find(((ViewGroup) v).getChildAt(i), type);
		}
		return found;
	}

	/** Prepares the options menu as the framework does and selects the item. */
	protected static void menu(Activity a, int id) {
		// Builds the options menu through the panel callbacks, so the activity's own create and
		// prepare code runs.
		RoboMenu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		// The home button is not part of the options menu, so a bare item carries its id instead.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, id == android.R.id.home ? new RoboMenuItem(id) : menu.findItem(id));
	}

	/** Runs the main looper until the condition holds (background work posts to it), for at most 20 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Measured on the wall clock, since background threads run in real time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Each round runs what background work posted to the main thread, then sleeps 20 ms to
			// let those threads go on.
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}

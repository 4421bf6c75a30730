package com.velralio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.velralio.activities.LoginActivity;
import com.velralio.activities.MainActivity;
import com.velralio.activities.TermsOfServiceActivity;

import android.preference.PreferenceManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class StartLoginTest extends ServiceTest {

	@Test
	public void newUserGoesToTermsThenLoginThenSeesRootFolder() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_tos_accepted", false).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(TermsOfServiceActivity.class.getName(), next.getComponent().getClassName());

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_tos_accepted", true).commit();
		login();
		final MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView view = (ListView) list.findViewById(R.id.folder_list);
		waitFor(() -> view.getAdapter() != null);
		assertEquals("Documents", view.getAdapter().getItem(0));
		assertEquals("Home", list.getTitle().toString());
	}
}

/*
 * Hosts a WebPageFragment built from the launch extras, and makes the action bar's up button close
 * the activity.
 */
package com.velralio.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.velralio.R;
import com.velralio.dialog.fragments.WebPageFragment;

public class WebPageActivity extends PasscodeBaseActivity {

	WebPageFragment webFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_actions_activity);

		// The fragment is created only on first launch; after a restore the fragment manager
		// brings it back, and webFragment stays null in that instance.
		if (savedInstanceState == null) {
			// first time

			FragmentManager fragmentManager = getSupportFragmentManager();
			webFragment = WebPageFragment.newInstance(getIntent().getExtras());

			fragmentManager.beginTransaction().replace(R.id.webactions_fragment, webFragment).commit();

		}
		ActionBar actionBar = getSupportActionBar();
		// The null check covers a theme without an action bar, where up navigation is simply not
		// offered.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}

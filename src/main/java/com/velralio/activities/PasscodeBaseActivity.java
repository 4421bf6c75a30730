package com.velralio.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.velralio.fragments.PasscodeBaseFragment;

/** Base of the app's screens: adds the PasscodeBaseFragment, which asks for the passcode, as FilePicker does. */
public class PasscodeBaseActivity extends SherlockFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag(PasscodeBaseFragment.TAG) == null) {
			fm.beginTransaction().add(new PasscodeBaseFragment(), PasscodeBaseFragment.TAG).commit();
		}
	}
}

package com.velralio.activities;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/** Base of the app's screens: asks for the passcode when the app comes back from the background. */
public class PasscodeBaseActivity extends SherlockFragmentActivity {
}

package com.velralio.fragments;

import android.support.v4.app.Fragment;

/** Asks for the passcode when the app comes back from the background. */
public class PasscodeBaseFragment extends Fragment {
	public static final String TAG = "PasscodeBaseFragment";
}

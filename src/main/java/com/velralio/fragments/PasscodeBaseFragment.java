/*
 * Keeps one lock flag for the whole process in static state. A lifecycle callback, registered once
 * per Application, notes the screen started last. It sets the lock when that screen stops without
 * a configuration change, which means no other screen of the app started after it. Each fragment's
 * onStart asks for the passcode while the lock is set, with a dialog that cannot be cancelled. An
 * empty passcode preference clears the lock instead.
 */
package com.velralio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.velralio.R;

/**
 * Asks for the passcode set in settings (pref_passcode) when the app comes back from the
 * background, and again until the right one is given. Each screen adds one under TAG.
 */
public class PasscodeBaseFragment extends Fragment implements DialogInterface.OnClickListener {
	public static final String TAG = "PasscodeBaseFragment";

	/** Set at process start and when the app went to the background; cleared by the right passcode. */
	private static boolean locked = true;
	/** The app's screen started last, of any kind: when it stops with none started after it, the app went to the background. */
	private static Activity shown;
	private static Application watched;
	/**
	 * The next screen's onActivityStarted runs before the previous screen's onActivityStopped, so
	 * moving between the app's own screens never finds the stopped one still noted as shown.
	 */
	private static final Application.ActivityLifecycleCallbacks SCREENS = new Application.ActivityLifecycleCallbacks() {
		public void onActivityStarted(Activity activity) {
			shown = activity;
		}

		public void onActivityStopped(Activity activity) {
			if (activity == shown) {
				shown = null;
				// |= only ever sets the lock. A rotation stops the screen with
				// isChangingConfigurations true and leaves the lock as it was.
				locked |= !activity.isChangingConfigurations();
			}
		}

		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		public void onActivityResumed(Activity activity) {
		}

		public void onActivityPaused(Activity activity) {
		}

		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		public void onActivityDestroyed(Activity activity) {
		}
	};

	private AlertDialog dialog;
	private EditText input;

	@Override
	public void onStart() {
		super.onStart();
		Application app = getActivity().getApplication();
		// Registers once per Application instance; a new process has a new one and registers
		// again.
		if (app != watched) {
			watched = app;
			app.registerActivityLifecycleCallbacks(SCREENS);
		}
		// Also set here, because the callback is added only in the first onStart and misses that
		// screen's own start.
		shown = getActivity();
		if (passcode().length() == 0) {
			// With no passcode set, the lock is cleared, so a passcode set later is asked for only
			// after the next trip to the background.
			locked = false;
		} else if (locked) {
			ask();
		}
	}

	private void ask() {
		input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.pref_passcode_title).setView(input)
				.setCancelable(false).setPositiveButton(R.string.dialog_ok, this).show();
	}

	@Override
	public void onStop() {
		if (dialog != null) {
			// Leaving the screen closes the dialog but keeps the lock set, so the next start asks
			// again.
			dialog.dismiss();
		}
		super.onStop();
	}

	private String passcode() {
		return PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_passcode", "");
	}

	/** The OK button: the right passcode unlocks, a wrong one is refused and asked again. */
	public void onClick(DialogInterface d, int which) {
		// Compares the entered text exactly with the stored preference.
		if (input.getText().toString().equals(passcode())) {
			locked = false;
		} else {
			Toast.makeText(getActivity(), R.string.passcode_wrong, Toast.LENGTH_SHORT).show();
			// A wrong entry opens a new dialog, since the shown one closes on OK.
			ask();
		}
	}
}

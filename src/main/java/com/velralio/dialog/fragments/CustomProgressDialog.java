/*
 * Keeps title, maximum, progress and a cancel listener in fields, and builds a horizontal
 * ProgressDialog from them each time the fragment makes its dialog. Setters called before then
 * only fill the fields.
 */
package com.velralio.dialog.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/** A progress dialog as a fragment: title, maximum, progress and a cancel listener. */
public class CustomProgressDialog extends DialogFragment {
	private String title;
	private int max = 100;
	private int progress;
	private DialogInterface.OnCancelListener cancelListener;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		// Before the dialog exists, only the field changes, and onCreateDialog applies it later.
		if (getDialog() != null) {
			((ProgressDialog) getDialog()).setProgress(progress);
		}
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		cancelListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(title);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(max);
		dialog.setProgress(progress);
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only a listener set on this instance is told, since it is held in a plain field and not
		// in the fragment's state.
		super.onCancel(dialog);
		if (cancelListener != null) {
			cancelListener.onCancel(dialog);
		}
	}
}

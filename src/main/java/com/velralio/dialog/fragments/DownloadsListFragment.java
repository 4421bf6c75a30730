/*
 * Reads the download folder's entries when the dialog is built and shows their names as list
 * items. A tap asks Util for a chooser of apps that view that file, with a type taken from its
 * name. When no app takes it, a short message shows instead.
 */
package com.velralio.dialog.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.velralio.R;
import com.velralio.util.Util;

import java.io.File;

/** Lists the files of the download folder; a tap offers one to another app. */
public class DownloadsListFragment extends DialogFragment implements DialogInterface.OnClickListener {
	private File[] files;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// listFiles gives null when the folder is missing or cannot be read; an empty array then
		// gives an empty list.
		files = new File(Environment.getExternalStorageDirectory(), getString(R.string.downloadFolderName)).listFiles();
		if (files == null) {
			files = new File[0];
		}
		String[] names = new String[files.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = files[i].getName();
		}
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.downloadFolderName).setItems(names, this).create();
	}

	public void onClick(DialogInterface dialog, int which) {
		// which indexes files, in the same order as the names shown.
		Intent chooser = Util.createFilteredChooser(getActivity(), Intent.ACTION_VIEW, Uri.fromFile(files[which]), Util.getMimeType(files[which].getName()),
				getString(R.string.dialog_open_with));
		// A null chooser means no installed app takes this file and type.
		if (chooser != null) {
			startActivity(chooser);
		} else {
			Toast.makeText(getActivity(), R.string.info_could_not_find_application, Toast.LENGTH_SHORT).show();
		}
	}
}

/*
 * Reads the transfer items from the cache database once, when the dialog is made, and shows one
 * line per item: its label, a dash, then its state.
 */
package com.velralio.dialog.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velralio.R;
import com.velralio.client.TransferQueueItem;
import com.velralio.client.cache.CacheDatabase;

import java.util.List;

/** Lists the items of the upload queue with their state. */
public class TransferQueueFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		List<TransferQueueItem> items = CacheDatabase.getInstance(getActivity()).getTransferItems();
		String[] lines = new String[items.size()];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = items.get(i).getLabel() + " - " + items.get(i).getState();
		}
		// No click listener is given, so a tap on a line runs nothing of this code.
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.menu_transfers).setItems(lines, null).create();
	}
}

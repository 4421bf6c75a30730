package com.velralio.fragments;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

/** Shows the pictures and PDFs of a folder (its viewer context). */
public class DocumentViewerFragment extends SherlockFragment {
	public static DocumentViewerFragment newInstance(String viewerContextId, String selectedId) {
		DocumentViewerFragment fragment = new DocumentViewerFragment();
		Bundle args = new Bundle();
		args.putString("viewerContextId", viewerContextId);
		args.putString("viewerSelectedId", selectedId);
		fragment.setArguments(args);
		return fragment;
	}

	public String getParentId() {
		return null;
	}

	public String getParentLabel() {
		return null;
	}
}

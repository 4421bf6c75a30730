package com.velralio.fragments;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

/** A grid of a folder's documents. */
public class DocumentViewerIndexFragment extends SherlockFragment {
	public static DocumentViewerIndexFragment newInstance(String viewerContextId, String selectedId) {
		DocumentViewerIndexFragment fragment = new DocumentViewerIndexFragment();
		Bundle args = new Bundle();
		args.putString("viewerContextId", viewerContextId);
		args.putString("viewerSelectedId", selectedId);
		fragment.setArguments(args);
		return fragment;
	}
}

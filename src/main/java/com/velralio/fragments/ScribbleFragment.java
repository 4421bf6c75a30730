package com.velralio.fragments;

import com.velralio.scribble.ScribbleFragmentBase;

import java.util.ArrayList;

/** Annotates a PDF of the service. */
public class ScribbleFragment extends ScribbleFragmentBase {
	public enum ScribbleLoadStatus { SUCCESS, FAILED }

	public static ScribbleFragment newInstance(String url, String rcid, String fileid, String mimetype, String parentid, String parentLabel,
			String filename, boolean isNewScribble, boolean scribbleMode, boolean canModify, String fileToReopen, boolean scribbleEnabled,
			ArrayList<String> scannedImages) {
		return new ScribbleFragment();
	}
}

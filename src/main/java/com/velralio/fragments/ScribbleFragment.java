/*
 * Supplies the load-result values that IOpenEditImpl checks, and a factory that packs the opening
 * parameters into the argument bundle read by ScribbleFragmentBase; the annotating itself is
 * inherited.
 */
package com.velralio.fragments;

import android.os.Bundle;

import com.velralio.scribble.ScribbleFragmentBase;

import java.util.ArrayList;

/** Annotates a PDF of the service. */
public class ScribbleFragment extends ScribbleFragmentBase {
	public enum ScribbleLoadStatus { SUCCESS, FAILED }

	/** The arguments use NewScribbleActivity's extra names, so the base reads both. */
	public static ScribbleFragment newInstance(String url, String rcid, String fileid, String mimetype, String parentid, String parentLabel,
			String filename, boolean isNewScribble, boolean scribbleMode, boolean canModify, String fileToReopen, boolean scribbleEnabled,
			ArrayList<String> scannedImages) {
		// The keys are fixed strings: a key renamed here but not where it is read leaves that
		// value null or false.
		Bundle b = new Bundle();
		b.putString("url", url);
		b.putString("rcid", rcid);
		b.putString("fileid", fileid);
		b.putString("mimetype", mimetype);
		b.putString("parentid", parentid);
		b.putString("parentLabel", parentLabel);
		b.putString("filename", filename);
		b.putBoolean("newScribble", isNewScribble);
		b.putBoolean("scribbleMode", scribbleMode);
		b.putBoolean("canModify", canModify);
		b.putString("fileToReopen", fileToReopen);
		ScribbleFragment fragment = new ScribbleFragment();
		fragment.setArguments(b);
		return fragment;
	}
}

package com.velralio.activities;

import com.velralio.newscribble.ScribbleComponent;
import com.velralio.scribble.ScribbleFragmentBase;

/** A new document from camera scans, or a local PDF to annotate. */
public class NewScribbleFragment extends ScribbleFragmentBase {
	public ScribbleComponent getComponent() {
		return component;
	}
}

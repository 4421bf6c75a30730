/*
 * What a scribble fragment needs from its host: fullscreen, navigation visibility and the fragment
 * itself.
 */
package com.velralio.scribble;

import com.velralio.fragments.ScribbleFragment;

/** The activity that hosts a scribble fragment. */
public interface IScribbleActivity {
	void setFullscreen(boolean mode);

	ScribbleFragment getScribbleFragment();

	void setNavVisibility(boolean visible);
}

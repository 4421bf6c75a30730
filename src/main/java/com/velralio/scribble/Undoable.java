/*
 * A change that the undo stack can take back. undo also comes in a form that takes a refresh flag.
 */
package com.velralio.scribble;

/** A change to the document that can be taken back. */
public interface Undoable {
	int getAnnotCount();

	void undo();

	void undo(boolean isRefreshNeeded);
}

/*
 * Keeps changes in last-in, first-out order. undo takes back the newest change and does nothing
 * when none is left.
 */
package com.velralio.newscribble;

import com.velralio.scribble.Undoable;

import java.util.ArrayDeque;
import java.util.Deque;

/** The stack of changes that undo takes back. */
public class UndoDecorator {
	private final Deque<Undoable> undoables = new ArrayDeque<Undoable>();

	public void add(Undoable undoable) {
		// ArrayDeque rejects null, so adding null throws.
		undoables.push(undoable);
	}

	/** Takes back the last change, if any. */
	public void undo() {
		if (!undoables.isEmpty()) {
			undoables.pop().undo();
		}
	}
}

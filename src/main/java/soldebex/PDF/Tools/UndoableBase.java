/*
 * Base for undo actions: it holds an annotation count, set once in the constructor and never
 * changed, and leaves both undo forms to subclasses.
 */
package soldebex.PDF.Tools;

import com.velralio.scribble.Undoable;

public abstract class UndoableBase implements Undoable {

    private int annotCount;

    public UndoableBase(int annotCount) {
        this.annotCount = annotCount;
    }

    @Override
    public int getAnnotCount() {
        return annotCount;
    }

    @Override
    public abstract void undo();

    @Override
    public abstract void undo(boolean isRefreshNeeded);
}

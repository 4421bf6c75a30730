/*
 * Specializes the freehand creation tool to highlight mode and reports 15 as its mode.
 */
package soldebex.PDF.MyTools;

import com.velralio.newscribble.SettingsState;
import com.velralio.newscribble.UndoDecorator;

import soldebex.PDF.PDFViewCtrl;

public class HighlightCreate extends MyFreehandCreate
{
    public HighlightCreate(PDFViewCtrl pdfViewCtrl, SettingsState settingsState, UndoDecorator undoDecorator)
    {
        super(pdfViewCtrl, settingsState, undoDecorator);
        this.mode = FreehandMode.HIGHLIGHT;
        // Matches the value getMode returns, so the next tool mode equals this tool's own mode.
        mNextToolMode = 15;
    }

    @Override
    public int getMode()
    {
        return 15;
    }
}

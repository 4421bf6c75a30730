package soldebex.PDF.MyTools;

import com.velralio.newscribble.SettingsState;
import com.velralio.newscribble.UndoDecorator;

import soldebex.PDF.PDFViewCtrl;

/** Turns touch strokes into ink annotations on the PDF view. */
public class MyFreehandCreate {
	public enum FreehandMode { PEN, HIGHLIGHT }

	protected FreehandMode mode = FreehandMode.PEN;
	protected int mNextToolMode;

	public MyFreehandCreate(PDFViewCtrl pdfViewCtrl, SettingsState settingsState, UndoDecorator undoDecorator) {
	}

	public int getMode() {
		return 14;
	}
}

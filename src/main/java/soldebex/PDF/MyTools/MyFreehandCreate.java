/*
 * Collects each touch point of a stroke as alternating x and y values and, when the finger lifts
 * on a document that has at least one page, copies them into a float array for PDFViewCtrl.addInk.
 * The colour and width come from SettingsState for the pen, or from the highlight colour at eight
 * times the pen width. The same up event registers an undo entry holding the new annotation, and
 * may then detach this listener from the view.
 */
package soldebex.PDF.MyTools;

import android.view.MotionEvent;
import android.view.View;

import com.velralio.newscribble.SettingsState;
import com.velralio.newscribble.UndoDecorator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Tools.UndoableBase;

/**
 * Turns a touch stroke on the PDF view into an ink annotation and gives the undo stack an
 * UndoableBase that removes it. Unless mNextToolMode is the tool's own mode, the tool leaves the
 * view after one stroke.
 */
public class MyFreehandCreate implements View.OnTouchListener {
	/**
	 * Read only at the up event, to pick the colour and the width factor of the whole stroke.
	 */
	public enum FreehandMode { PEN, HIGHLIGHT }

	/** The pan tool: the view only shows the page. */
	private static final int PAN = 1;
	/** Translucent yellow. */
	private static final int HIGHLIGHT_COLOR = 0x66ffff00;

	protected FreehandMode mode = FreehandMode.PEN;
	/**
	 * Compared with getMode() after every finished stroke; with the default PAN the two differ, so
	 * the listener removes itself.
	 */
	protected int mNextToolMode = PAN;
	private final PDFViewCtrl pdfViewCtrl;
	private final SettingsState settingsState;
	private final UndoDecorator undoDecorator;
	/**
	 * Flat x,y pairs of the current stroke, in touch order, so its size is always even.
	 */
	private final List<Float> stroke = new ArrayList<Float>();

	public MyFreehandCreate(PDFViewCtrl pdfViewCtrl, SettingsState settingsState, UndoDecorator undoDecorator) {
		this.pdfViewCtrl = pdfViewCtrl;
		this.settingsState = settingsState;
		this.undoDecorator = undoDecorator;
	}

	public int getMode() {
		return 14;
	}

	public boolean onTouch(View v, MotionEvent event) {
		// A down event starts a new stroke by dropping the previous points; the down point itself
		// is then added below, so down, move, up gives six floats.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			stroke.clear();
		}
		stroke.add(event.getX());
		stroke.add(event.getY());
		// a new scribble has no page before its first scan: a stroke there does nothing
		if (event.getAction() == MotionEvent.ACTION_UP && pdfViewCtrl.getDoc().getNumberOfPages() > 0) {
			// Unboxes the list for addInk; the stroke (10,10), (40,60), (80,20) becomes {10, 10,
			// 40, 60, 80, 20}.
			float[] xy = new float[stroke.size()];
			for (int i = 0; i < xy.length; i++) {
				xy[i] = stroke.get(i);
			}
			boolean pen = mode == FreehandMode.PEN;
			try {
				// A highlight is eight times as wide as the pen, so a pen width of 2 gives 16.
				final PDAnnotation annot = pdfViewCtrl.addInk(xy, pen ? settingsState.getPenColor() : HIGHLIGHT_COLOR,
						settingsState.getPenWidth() * (pen ? 1 : 8));
				// The count is read after addInk, so it already includes the new annotation.
				undoDecorator.add(new UndoableBase(pdfViewCtrl.getAnnotCount()) {
					public void undo() {
						undo(true);
					}

					public void undo(boolean isRefreshNeeded) {
						try {
							pdfViewCtrl.removeAnnot(annot);
						} catch (IOException e) {
							// the page's annotations cannot be read: nothing to remove
						}
						// With false the ink is removed from the page, but the view is not
						// invalidated here.
						if (isRefreshNeeded) {
							pdfViewCtrl.invalidate();
						}
					}
				});
			} catch (IOException e) {
				// the page's annotations cannot be read: the stroke is dropped
			}
			// Detaching here is what makes the tool leave after one stroke: later touches no
			// longer reach this listener.
			if (mNextToolMode != getMode()) {
				v.setOnTouchListener(null);
			}
		}
		// Every event is consumed, so the view keeps sending the moves and the up of the gesture
		// that began with the down.
		return true;
	}
}

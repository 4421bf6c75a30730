/*
 * Builds its own layout, a tool bar over a PDF view, and registers the undo decorator, plus the
 * scan decorator for a new scribble. In onActivityCreated it opens the document from a local path,
 * as an empty new document, or through a ScribbleLoaderThread that reports to the host activity.
 * Tool buttons and menu items both go through onAction, which does nothing until a document is
 * open. Picking a tool installs a drawing touch listener that feeds the undo stack. Saving writes
 * to the edit folder, then optionally queues an upload (with printing) and finishes the activity.
 */
package com.velralio.scribble;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.velralio.AndroidApplication;
import com.velralio.R;
import com.velralio.client.cache.CacheFileIdentificator;
import com.velralio.fragments.IOpenEditImpl;
import com.velralio.newscribble.ImageProcessingDecorator;
import com.velralio.newscribble.ScribbleComponent;
import com.velralio.newscribble.SettingsState.Decorators;
import com.velralio.newscribble.UndoDecorator;
import com.velralio.tasks.IOpenEditFragment;
import com.velralio.tasks.ScribbleLoaderThread;
import com.velralio.util.Util;

import java.io.File;
import java.io.IOException;

import soldebex.PDF.MyTools.HighlightCreate;
import soldebex.PDF.MyTools.MyFreehandCreate;
import soldebex.PDF.PDFViewCtrl;

/**
 * Shows a PDF (a local file, a new one for camera scans, or one it downloads) with buttons for the
 * pen and highlighter tools, and undo, save and print (and scan, for a new scribble) in the action
 * bar; saving writes it to the scribble edit folder under the document's name and queues its upload.
 */
public class ScribbleFragmentBase extends SherlockFragment implements View.OnClickListener {
	/** VIEW until the user picks a tool: only then is there something to save. */
	public enum ViewMode { VIEW, PEN, HIGHLIGHT }

	/**
	 * Parallel arrays: TOOLS[i] is labelled with TOOL_LABELS[i], and ACTIONS[i] with
	 * ACTION_LABELS[i].
	 */
	private static final int[] TOOLS = { R.id.scribble_pen, R.id.scribble_highlight };
	private static final int[] TOOL_LABELS = { R.string.scribble_pen, R.string.scribble_highlight };
	/**
	 * Scan is last, so a count of 3 shows undo, save and print without it.
	 */
	private static final int[] ACTIONS = { R.id.scribble_undo, R.id.scribble_save, R.id.scribble_print, R.id.scribble_scan };
	private static final int[] ACTION_LABELS = { R.string.scribble_undo, R.string.scribble_save, R.string.scribble_print, R.string.scribble_scan };

	protected final ScribbleComponent component = new ScribbleComponent();
	private final UiState uiState = new UiState();
	private PDFViewCtrl pdfView;
	private File localPdf;

	public static class UiState {
		private ViewMode viewMode = ViewMode.VIEW;

		public ViewMode getViewMode() {
			return viewMode;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/** A new scribble can scan; a document the user may not modify is only shown. */
	private int actionCount() {
		// Gives 4 for a new scribble (all actions), 3 when canModify is set (no scan) and 0
		// otherwise, which also hides the tool buttons.
		return isNewScribble() ? 4 : getArguments().getBoolean("canModify") ? 3 : 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(getActivity());
		root.addView(bar);
		// Tool buttons are added only when some action is allowed, so a document that may not be
		// modified cannot be drawn on.
		for (int i = 0; actionCount() > 0 && i < TOOLS.length; i++) {
			Button b = new Button(getActivity());
			b.setId(TOOLS[i]);
			b.setText(TOOL_LABELS[i]);
			b.setOnClickListener(this);
			bar.addView(b);
		}
		pdfView = new PDFViewCtrl(getActivity());
		// A height of 0 with a weight of 1 lets the PDF view take all the height below the bar.
		root.addView(pdfView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		// The undo decorator is always added, which the casts in onAction and setMode rely on.
		component.addDecorator(Decorators.Undo, new UndoDecorator());
		if (isNewScribble()) {
			component.addDecorator(Decorators.ImageProcessing, new ImageProcessingDecorator(getActivity(), pdfView));
		}
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		// A present "local_uri" key wins even when its value is null. In that case "fileToReopen"
		// is ignored and the new-document or download branch runs.
		String local = args.containsKey("local_uri") ? args.getString("local_uri") : args.getString("fileToReopen");
		if (local != null) {
			openLocalPdf(new File(local));
		} else if (isNewScribble()) {
			pdfView.newDocument();
		} else {
			// The host activity must implement IOpenEditImpl.IOpenEditActivity, or this cast
			// throws.
			IOpenEditFragment callback = ((IOpenEditImpl.IOpenEditActivity) getActivity()).getIOpenEditActivityImpl();
			callback.onShowProgressDialog();
			ScribbleLoaderThread loader = new ScribbleLoaderThread(callback, args.getString("filename"), args.getString("mimetype"),
					args.getString("rcid"), getFileId(), getParentId(), args.getString("url"));
			// The thread is handed to the callback before it starts, so the callback already holds
			// it when the first report arrives.
			callback.setScribbleOpenThread(loader);
			loader.start();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		for (int i = 0; i < actionCount(); i++) {
			menu.add(Menu.NONE, ACTIONS[i], i, ACTION_LABELS[i]).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids that onAction does not handle go on to the superclass.
		return onAction(item.getItemId()) || super.onOptionsItemSelected(item);
	}

	public void onClick(View v) {
		onAction(v.getId());
	}

	/** Runs the tool or action of the id; false when it is none of them or no document is open. */
	private boolean onAction(int id) {
		// Every id is refused until a document is open, so menu items fall through to the
		// superclass.
		if (pdfView.getDoc() == null) {
			return false;
		}
		switch (id) {
			case R.id.scribble_pen:
				setMode(ViewMode.PEN);
				break;
			case R.id.scribble_highlight:
				setMode(ViewMode.HIGHLIGHT);
				break;
			// The undo decorator always exists here, because onCreateView adds it.
			case R.id.scribble_undo:
				((UndoDecorator) component.returnDecorator(Decorators.Undo)).undo();
				break;
			case R.id.scribble_save:
				saveChanges(true, true);
				break;
			case R.id.scribble_print:
				// Printing also uploads and finishes, and passes print on to the upload queue.
				saveChanges(true, true, true);
				break;
			case R.id.scribble_scan:
				// the activity's onActivityResult takes the picture from MediaStore
				getActivity().startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 987);
				break;
			default:
				return false;
		}
		return true;
	}

	private void setMode(ViewMode mode) {
		uiState.viewMode = mode;
		UndoDecorator undo = (UndoDecorator) component.returnDecorator(Decorators.Undo);
		// Only PEN and HIGHLIGHT reach this method, and anything but PEN installs the highlighter.
		// Both tools share the settings and the undo stack.
		pdfView.setOnTouchListener(mode == ViewMode.PEN ? new MyFreehandCreate(pdfView, component.getUState(), undo)
				: new HighlightCreate(pdfView, component.getUState(), undo));
	}

	public UiState getUiState() {
		return uiState;
	}

	public String getParentId() {
		return getArguments().getString("parentid");
	}

	public String getParentLabel() {
		return getArguments().getString("parentLabel");
	}

	public String getFileId() {
		return getArguments().getString("fileid");
	}

	public boolean isNewScribble() {
		return getArguments().getBoolean("newScribble");
	}

	/** The opened file, null while none is. */
	public File getLocalPdf() {
		return localPdf;
	}

	public void saveChanges(boolean upload, boolean finish) {
		saveChanges(upload, finish, false);
	}

	/**
	 * Writes the document to the scribble edit folder, queues its upload if asked (printed once
	 * uploaded if asked) and finishes the activity if asked.
	 */
	public void saveChanges(boolean upload, boolean finish, boolean print) {
		// The file is named by the "filename" argument, so saving the same document again
		// overwrites it.
		File file = new File(CacheFileIdentificator.getScribblePdfEditDir(), getArguments().getString("filename"));
		try {
			pdfView.save(file);
		} catch (IOException e) {
			// After a failed save nothing is uploaded and the activity stays open.
			showMessage(R.string.scribble_save_failed);
			return;
		}
		if (upload) {
			// parentid must be numeric, because uploadFile parses it as a long. The file is queued
			// as not unique.
			Util.uploadFile((AndroidApplication) getActivity().getApplication(), Uri.fromFile(file), getArguments().getString("rcid"),
					getParentId(), false, print);
		}
		if (finish) {
			getActivity().finish();
		}
	}

	/** Opens the PDF file, with the pen when the scribble starts in scribble mode. */
	public void openLocalPdf(File pdf) {
		try {
			pdfView.openPDF(pdf);
			// Set only after a successful open, so getLocalPdf stays null when opening fails.
			localPdf = pdf;
			if (getArguments().getBoolean("scribbleMode")) {
				setMode(ViewMode.PEN);
			}
		} catch (IOException e) {
			showMessage(R.string.scribble_conversion_failed_message);
		}
	}

	public void showMessage(int messageId) {
		Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
	}

	/** Shows the navigation again. */
	public void exitFullscreen() {
		((IScribbleActivity) getActivity()).setNavVisibility(true);
	}
}

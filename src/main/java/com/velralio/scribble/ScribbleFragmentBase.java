package com.velralio.scribble;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;

/** Shows a PDF and lets the user annotate it, then saves and uploads it. */
public class ScribbleFragmentBase extends SherlockFragment {
	public enum ViewMode { VIEW, PEN, HIGHLIGHT }

	private final UiState uiState = new UiState();

	public static class UiState {
		private ViewMode viewMode = ViewMode.VIEW;

		public ViewMode getViewMode() {
			return viewMode;
		}
	}

	public UiState getUiState() {
		return uiState;
	}

	public String getParentId() {
		return null;
	}

	public String getParentLabel() {
		return null;
	}

	public String getFileId() {
		return null;
	}

	public boolean isNewScribble() {
		return false;
	}

	public File getLocalPdf() {
		return null;
	}

	public void saveChanges(boolean upload, boolean finish) {
	}

	/** Opens the downloaded PDF. */
	public void openLocalPdf(File pdf) {
	}

	public void showMessage(int messageId) {
	}

	public void exitFullscreen() {
	}
}

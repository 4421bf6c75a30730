package com.velralio.fragments;

import android.support.v4.app.Fragment;

import com.velralio.dialog.fragments.CustomProgressDialog;
import com.velralio.tasks.IOpenEditFragment;
import com.velralio.tasks.OpenEditLoaderThread;
import com.velralio.tasks.ScribbleLoaderThread;

import java.io.File;
import java.util.ArrayList;

/** Headless fragment that follows the document loader threads for its activity. */
public class IOpenEditImpl extends Fragment implements IOpenEditFragment {
	public static final String TAG = "IOpenEditImpl";

	public interface IOpenEditActivity {
		IOpenEditFragment getIOpenEditActivityImpl();

		void openPdfFile(String url, File localFile, String filename, String parentid, String parentLabel, String fileid, String rcid,
				String mimetype, boolean isNewScribble, boolean canModify, ArrayList<String> scannedImages, boolean deleteFile);
	}

	public void setOpenEditThread(OpenEditLoaderThread thread) {
	}

	public void setScribbleOpenThread(ScribbleLoaderThread thread) {
	}

	public ScribbleLoaderThread getScribbleLoader() {
		return null;
	}

	public void setEditFile(String path, String fileId) {
	}

	public void setEditFile(String path, String fileId, String filename, String parentId) {
	}

	public void onLoadDocumentFinished(ScribbleFragment.ScribbleLoadStatus status) {
	}

	public void onShowProgressDialog() {
	}

	public void onHideProgressDialog() {
	}

	public void onProgressUpdate(long percent) {
	}

	public void registerProgressDialog(CustomProgressDialog dialog) {
	}
}

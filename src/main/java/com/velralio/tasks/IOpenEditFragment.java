/*
 * Callback that a host implements for document loading. The fragment shows progress and registers
 * a ScribbleLoaderThread before starting it. LoaderThread then reports percent progress and a
 * SUCCESS or FAILED status through onProgressUpdate and onLoadDocumentFinished.
 */
package com.velralio.tasks;

import com.velralio.dialog.fragments.CustomProgressDialog;
import com.velralio.fragments.ScribbleFragment;

import java.io.FileNotFoundException;

/** What the document loader threads report to: progress, the loaded file and the outcome. */
public interface IOpenEditFragment {
	void setOpenEditThread(OpenEditLoaderThread thread);

	void setScribbleOpenThread(ScribbleLoaderThread thread);

	ScribbleLoaderThread getScribbleLoader();

	void setEditFile(String path, String fileId) throws FileNotFoundException;

	void setEditFile(String path, String fileId, String filename, String parentId) throws FileNotFoundException;

	void onLoadDocumentFinished(ScribbleFragment.ScribbleLoadStatus status);

	void onShowProgressDialog();

	void onHideProgressDialog();

	void onProgressUpdate(long percent);

	void registerProgressDialog(CustomProgressDialog dialog);
}

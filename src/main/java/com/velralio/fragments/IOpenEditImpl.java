/*
 * Survives activity recreation through setRetainInstance, holding the running loader threads and
 * the progress dialog while activities come and go. Loader threads call its progress methods from
 * their own threads. Each method posts its work to the current activity's UI thread, and drops it
 * when no activity is attached. When a load ends, the scribble loader is taken out and its file
 * goes either to the activity's scribble fragment or to the activity itself; a failure shows a
 * dialog instead. Files opened for editing are registered with the application by path and ids.
 */
package com.velralio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.velralio.AndroidApplication;
import com.velralio.R;
import com.velralio.dialog.fragments.CustomProgressDialog;
import com.velralio.scribble.IScribbleActivity;
import com.velralio.tasks.IOpenEditFragment;
import com.velralio.tasks.OpenEditLoaderThread;
import com.velralio.tasks.ScribbleLoaderThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Headless fragment, retained across configuration changes, that follows the document loader
 * threads of its activity: shows their progress, records files opened for editing and opens a
 * loaded PDF.
 */
public class IOpenEditImpl extends Fragment implements IOpenEditFragment {
	public static final String TAG = "IOpenEditImpl";

	/** The activity that opens a loaded PDF. */
	public interface IOpenEditActivity {
		IOpenEditFragment getIOpenEditActivityImpl();

		void openPdfFile(String url, File localFile, String filename, String parentid, String parentLabel, String fileid, String rcid,
				String mimetype, boolean isNewScribble, boolean canModify, ArrayList<String> scannedImages, boolean deleteFile);
	}

	/**
	 * Set by whoever starts a load, and read by the cancel listener at the moment of cancel, not
	 * when the dialog was shown.
	 */
	private OpenEditLoaderThread openEditThread;
	private ScribbleLoaderThread scribbleLoader;
	private CustomProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the fields below through a rotation, while getActivity moves to the new activity.
		setRetainInstance(true);
	}

	public void setOpenEditThread(OpenEditLoaderThread thread) {
		openEditThread = thread;
	}

	public void setScribbleOpenThread(ScribbleLoaderThread thread) {
		scribbleLoader = thread;
	}

	public ScribbleLoaderThread getScribbleLoader() {
		return scribbleLoader;
	}

	public void setEditFile(String path, String fileId) throws FileNotFoundException {
		// With no file name or parent id, the parent reaches the application as null.
		setEditFile(path, fileId, null, null);
	}

	public void setEditFile(String path, String fileId, String filename, String parentId) throws FileNotFoundException {
		try {
			((AndroidApplication) getActivity().getApplication()).addEditLockedFile(path, fileId, parentId);
		} catch (IOException e) {
			// An IOException from the application is rethrown as FileNotFoundException, the only
			// checked type declared, keeping its message.
			throw new FileNotFoundException(e.getMessage());
		}
	}

	/** Hands a loaded PDF to the activity (to a scribble activity's fragment), else shows the failure. */
	public void onLoadDocumentFinished(final ScribbleFragment.ScribbleLoadStatus status) {
		// The hide is posted before the result runnable, so on the UI thread the dialog closes
		// before a failure dialog or a PDF appears.
		onHideProgressDialog();
		runOnUiThread(new Runnable() {
			public void run() {
				Activity activity = getActivity();
				// Taken and cleared on the UI thread, so a second finish finds null and opens
				// nothing, and a later cancel no longer reaches this loader.
				ScribbleLoaderThread loader = scribbleLoader;
				scribbleLoader = null;
				// A failure shows the message whether or not a loader was set. A success with no
				// scribble loader does nothing here.
				if (status != ScribbleFragment.ScribbleLoadStatus.SUCCESS) {
					new AlertDialog.Builder(activity).setTitle(R.string.scribble_conversion_failed_title)
							.setMessage(R.string.scribble_conversion_failed_message).setCancelable(false)
							.setPositiveButton(R.string.dialog_ok, null).show();
				} else if (loader != null && activity instanceof IScribbleActivity) {
					((IScribbleActivity) activity).getScribbleFragment().openLocalPdf(loader.getFile());
				} else if (loader != null) {
					// The cast requires the activity to implement IOpenEditActivity, whose
					// openPdfFile the loader uses.
					loader.open((IOpenEditActivity) activity);
				}
			}
		});
	}

	public void onShowProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog = new CustomProgressDialog();
				progressDialog.setTitle(getString(R.string.dialog_download_title));
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling the dialog cancels each loader that is set at that time.
						if (openEditThread != null) {
							openEditThread.cancel();
						}
						if (scribbleLoader != null) {
							scribbleLoader.cancel();
						}
					}
				});
				progressDialog.show(getFragmentManager(), "progress_dialog");
			}
		});
	}

	public void onHideProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					// dismissAllowingStateLoss is used because this can run after the activity
					// saved its state, where a plain dismiss would throw.
					progressDialog.dismissAllowingStateLoss();
					progressDialog = null;
				}
			}
		});
	}

	public void onProgressUpdate(final long percent) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					// The dialog takes an int; a percent such as 42 fits without loss.
					progressDialog.setProgress((int) percent);
				}
			}
		});
	}

	public void registerProgressDialog(CustomProgressDialog dialog) {
		// Replaces the tracked dialog, so hide and progress then act on this one.
		progressDialog = dialog;
	}

	private void runOnUiThread(Runnable runnable) {
		Activity activity = getActivity();
		// With no activity attached, for example between a rotation's old and new activity, the
		// work is dropped, not queued.
		if (activity != null) {
			activity.runOnUiThread(runnable);
		}
	}
}

/*
 * Hosts a full-screen document viewer fragment and serves as the callback target while a document
 * is fetched for opening in another app. On first creation onCreate builds the viewer from the
 * intent's "viewerContextId" and "viewerSelectedId" extras. After recreation it picks up the
 * fragment the manager restored. Between onStart and onStop the activity observes the interface
 * and login models, and logs the user out on certain login errors. The IOpenEditFragment callbacks
 * drive a progress dialog and, on success, offer a chooser for the cached edit file; the
 * scribble-related callbacks do nothing here.
 */
package com.velralio.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velralio.AndroidApplication;
import com.velralio.R;
import com.velralio.client.cache.CacheFileIdentificator;
import com.velralio.client.json.LoginResult;
import com.velralio.client.json.LoginResult.LoginResultCode;
import com.velralio.dialog.fragments.CustomProgressDialog;
import com.velralio.dialog.fragments.DownloadsListFragment;
import com.velralio.dialog.fragments.TransferQueueFragment;
import com.velralio.fragments.DocumentViewerIndexFragment;
import com.velralio.fragments.ScribbleFragment;
import com.velralio.model.InterfaceModel;
import com.velralio.model.LoginModel;
import com.velralio.model.MediaModel;
import com.velralio.model.Model;
import com.velralio.tasks.IOpenEditFragment;
import com.velralio.tasks.OpenEditLoaderThread;
import com.velralio.tasks.ScribbleLoaderThread;
import com.velralio.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Observable;
import java.util.Observer;

public class DocumentViewerIndexActivity extends PasscodeBaseActivity implements Observer, IOpenEditFragment {
    public final static int IMAGE_CAPTURE_RESULT = 0;
    public final static int VIDEO_CAPTURE_RESULT = 1;
    public final static int PICK_FILE_RESULT = 2;
    public final static int ANNOTATE_FILE_RESULT = 3;

    /**
     * Dialog ids passed straight to onCreateDialog.
     */
    private static final int DIALOG_LOGOUT = 0;
    private static final int DIALOG_DOWNLOADS = 2;
    private static final int DIALOG_TRANSFERS = 3;
    /**
     * onShowProgressDialog casts the result of this case to ProgressDialog, so the DIALOG_PROGRESS
     * branch must keep returning one.
     */
    private static final int DIALOG_PROGRESS = 4;

    protected static final String LOG_TAG = "DocumentViewerIndexActivity";

    private InterfaceModel ifModel;

    /**
     * Kept only as a reference: on recreation it is looked up again rather than rebuilt.
     */
    private DocumentViewerIndexFragment viewerFragment;

    /**
     * Set through setOpenEditThread. onPause and the progress dialog's cancel listener stop it
     * through this field, and a successful load reads its model.
     */
    private OpenEditLoaderThread openEditLoaderThread;

    /**
     * Set to true when the logout confirmation is built and back to false by either of its
     * buttons.
     */
    boolean showLogoutDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AndroidApplication) getApplication()).clearMenuPreload();
        // Window features must be requested before setContentView adds content, so this order
        // cannot change.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.viewer_activity);

        final Bundle extras = getIntent().getExtras();
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // A null state means first creation, so the intent must carry extras. On recreation the
        // fragment manager has already restored the viewer, and adding it again would stack a
        // second copy.
        if (savedInstanceState == null) {
            String viewerContextId = extras.getString("viewerContextId");
            String viewerSelectedId = extras.getString("viewerSelectedId");
            final DocumentViewerIndexFragment viewer = DocumentViewerIndexFragment.newInstance(viewerContextId,
                    viewerSelectedId);

            fragmentManager.beginTransaction().replace(R.id.viewer_fragment, viewer).commit();
            viewerFragment = viewer;
        } else {
            viewerFragment = (DocumentViewerIndexFragment) fragmentManager.findFragmentById(R.id.viewer_fragment);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits model notifications to the visible
        // period. It also keeps the singleton models from holding this activity once it stops.
        ifModel = InterfaceModel.getInterfaceModel();

        ifModel.addObserver(this);
        LoginModel.getLoginModel().addObserver(this);
    }

    @Override
    protected void onStop() {
        ifModel.deleteObserver(this);
        LoginModel.getLoginModel().deleteObserver(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Start uploading edited files
        if (Model.connectionState.isDataConnectionAvailable()) {
            Util.uploadEditedFiles(getApplicationContext());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops any document load still running, so a finished load cannot open
        // a chooser over another screen.
        if (openEditLoaderThread != null) {
            openEditLoaderThread.cancel();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_PROGRESS:
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setTitle("Downloading document");
            dialog.setCancelable(true);
            // Cancelling with back stops the loader thread as well as closing the dialog.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (openEditLoaderThread != null) {
                        openEditLoaderThread.cancel();
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
            break;
        case DIALOG_LOGOUT:
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.logout_title);
            builder.setMessage(R.string.logout_question).setCancelable(false)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            Util.doLogoutUser(DocumentViewerIndexActivity.this, null, LoginActivity.class);
                            showLogoutDialog = false;
                            dialog.cancel();
                        }
                    }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showLogoutDialog = false;
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            dialog = alert;
            showLogoutDialog = true;
            alert.show();

            break;
        case DIALOG_TRANSFERS:

            TransferQueueFragment transferDialogFragment = new TransferQueueFragment();
            transferDialogFragment.setCancelable(true);
            transferDialogFragment.show(getSupportFragmentManager(), "transfers_dialog");
            // DialogFragment.show only commits a transaction, so getDialog can still be null at
            // this point; hence the null check.
            dialog = transferDialogFragment.getDialog();
            if (dialog != null) {
                dialog.setCanceledOnTouchOutside(true);
            }
            break;
        case DIALOG_DOWNLOADS:
            // If the download folder does not exist under external storage, the method returns
            // null and no downloads list is shown.
            File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), getResources()
                    .getString(R.string.downloadFolderName));
            if (root == null || !root.exists()) {
                return null;
            }

            DownloadsListFragment dialogFragment = new DownloadsListFragment();

            dialogFragment.setCancelable(true);
            dialogFragment.show(getSupportFragmentManager(), "downloads_dialog");

            dialog = dialogFragment.getDialog();
            if (dialog != null) {
                dialog.setCanceledOnTouchOutside(true);
            }

            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every recognised item reports true; unknown ids fall through to the superclass result.
        boolean result = true;

        switch (item.getItemId()) {
        case R.id.menu_transfers:
            onCreateDialog(DIALOG_TRANSFERS);
            break;

        case R.id.menu_downloads:
            onCreateDialog(DIALOG_DOWNLOADS);
            break;

        case R.id.menu_settings:
            Intent intent = new Intent(DocumentViewerIndexActivity.this, SettingsActivity.class);
            startActivity(intent);
            break;
        case R.id.menu_logout:
            onCreateDialog(DIALOG_LOGOUT);
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Remove menu items
        menu.clear();
        // Clearing on every prepare leaves the options menu empty each time it is shown.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only login model notifications are acted on; interface model notifications reach this
        // method and are ignored.
        if (observable instanceof LoginModel) {
            LoginModel loginModel = LoginModel.getLoginModel();
            final LoginResult result = loginModel.getLoginResult();

            switch (loginModel.getModelResultType()) {
            case ERROR:
                // Logout happens only on an explicit false result with one of three codes. For
                // example, incorrectCredentials logs out with no toast, agentDeletedFromService
                // shows a toast first, and a null result or any other code is ignored.
                if (result.getLoginResult() != null && result.getLoginResult() == false
                        && (result.getLoginResultCode() == LoginResultCode.incorrectCredentials
                                || result.getLoginResultCode() == LoginResultCode.agentDeletedFromService || result
                                .getLoginResultCode() == LoginResultCode.appVersionTooOld)) {
                    // must perform logout if a user has logged in
                    runOnUiThread(new Runnable() {
                        // The UI work is posted with runOnUiThread, so a notification arriving on
                        // another thread can still show toasts and start the logout.
                        @Override
                        public void run() {
                            if (result.getLoginResultCode() == LoginResultCode.agentDeletedFromService) {
                                // UI notification that agent is deleted
                                Toast.makeText(DocumentViewerIndexActivity.this, R.string.login_activity_agent_deleted, Toast.LENGTH_LONG)
                                        .show();
                            } else if (result.getLoginResultCode() == LoginResultCode.appVersionTooOld) {
                                Toast.makeText(DocumentViewerIndexActivity.this, R.string.login_activity_app_too_old, Toast.LENGTH_LONG)
                                        .show();
                            }
                            Util.doLogoutUser(DocumentViewerIndexActivity.this, null, LoginActivity.class);
                        }
                    });

                }
                break;
            default:
                break;
            }
        }

    }

    @Override
    public void setOpenEditThread(OpenEditLoaderThread thread) {
        // The thread must be stored before loading finishes, because the SUCCESS branch reads its
        // model without a null check.
        openEditLoaderThread = thread;
    }

    @Override
    public void onLoadDocumentFinished(final ScribbleFragment.ScribbleLoadStatus status) {
        // Dismissing first means both outcomes leave no progress dialog on screen.
        onHideProgressDialog();
        switch (status) {
        case SUCCESS:
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MediaModel model = openEditLoaderThread.getModel();
                    // The edit copy is located by definition id, parent id and file name. If it is
                    // null or missing, nothing is opened and no message is shown.
                    File editFile = CacheFileIdentificator.getFileForEditing(model.getDefinitionId(), model.getParentId(),
                            model.getFilename());

                    if (editFile != null && editFile.exists()) {
                        // The chooser is limited to apps that handle the item's MIME type. A null
                        // result means no app fits, which is logged and reported with a short
                        // toast.
                        Intent editIntent = Util.createFilteredChooser(DocumentViewerIndexActivity.this, Intent.ACTION_VIEW, Uri.fromFile(editFile),
                                model.getMimeType(), getString(R.string.dialog_open_with));
                        if (editIntent != null) {
                            startActivity(editIntent);
                        } else {
                            Log.e(LOG_TAG, String.format("Could not create chooser for item: %1$s mimetype: %2$s", editFile.getName(),
                                    model.getMimeType()));
                            Toast.makeText(DocumentViewerIndexActivity.this, R.string.info_could_not_find_application, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            break;
        // Any status other than SUCCESS shows the same conversion-failed alert, which the user
        // must dismiss with OK.
        default:
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DocumentViewerIndexActivity.this);
                    builder.setTitle(R.string.scribble_conversion_failed_title).setMessage(R.string.scribble_conversion_failed_message)
                            .setCancelable(false).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
            break;
        }
    }

    /**
     * Written on the UI thread by onShowProgressDialog. It is read by the hide and progress
     * callbacks and stays null until the first show.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onShowProgressDialog() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Each call builds and shows a fresh dialog through the DIALOG_PROGRESS case,
                // replacing the reference to any earlier one.
                progressDialog = (ProgressDialog) onCreateDialog(DIALOG_PROGRESS);
            }
        });
    }

    @Override
    public void onHideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onProgressUpdate(final long percent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    // The long is narrowed to int. With ProgressDialog's default maximum of 100, a
                    // value of 42 fills 42 percent of the bar.
                    progressDialog.setProgress((int) percent);
                }
            }
        });
    }

    /**
     * This and the following overrides only satisfy IOpenEditFragment; the viewer never uses
     * scribble loading or edit-file registration.
     */
    @Override
    public void setScribbleOpenThread(ScribbleLoaderThread thread) {
        // not needed for the document viewer
    }

    @Override
    public void setEditFile(String filepath, String contextid) throws FileNotFoundException {
        // not needed for the document viewer
    }

    @Override
    public ScribbleLoaderThread getScribbleLoader() {
        // not needed for the document viewer
        return null;
    }

    @Override
    public void setEditFile(String filepath, String contextid, String filename, String parentid) throws FileNotFoundException {
        // not needed for the document viewer
    }

    @Override
    public void registerProgressDialog(CustomProgressDialog dlg) {
        // not needed for the document viewer
    }

}

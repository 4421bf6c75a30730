/*
 * Hosts a ScribbleFragment built from the launch extras and keeps a ScribbleActivityState across
 * configuration changes: onRetainCustomNonConfigurationInstance hands the state over, and onCreate
 * takes it back. On resume after a normal start, any edited file recorded in the state is hashed
 * and compared with the hash stored earlier. An unchanged copy is deleted and its lock marked as
 * not edited; a changed one is queued for upload and moved over the cached original. Back and home
 * either save the fragment's changes or, when nothing was edited, delete the local PDF and leave.
 * Cancelling the progress dialog stops whichever loader thread the state holds.
 */
package com.velralio.activities;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.velralio.AndroidApplication;
import com.velralio.R;
import com.velralio.client.TransferQueueItem;
import com.velralio.client.cache.CacheDatabase;
import com.velralio.client.cache.CacheFileIdentificator;
import com.velralio.client.json.ViewerContext;
import com.velralio.dao.LockDAO;
import com.velralio.dialog.fragments.CustomProgressDialog;
import com.velralio.fragments.IOpenEditImpl;
import com.velralio.fragments.ScribbleFragment;
import com.velralio.model.InterfaceModel;
import com.velralio.model.ItemModel;
import com.velralio.model.Model;
import com.velralio.orientation.ScribbleActivityState;
import com.velralio.scribble.IScribbleActivity;
import com.velralio.scribble.ScribbleFragmentBase;
import com.velralio.tasks.IOpenEditFragment;
import com.velralio.tasks.OpenEditLoaderThread;
import com.velralio.tasks.ScribbleLoaderThread;
import com.velralio.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * Hosts the scribble fragment, which lets the user annotate a document.
 */

public class ScribbleActivity extends PasscodeBaseActivity
implements IOpenEditImpl.IOpenEditActivity, IScribbleActivity {
    public static final String LOG_TAG = "ScribbleActivity";
    /**
     * Shared with the cancel listener and the lifecycle methods; onCreate swaps in the retained
     * instance when one exists, so any thread or edit-file fields it holds survive rotation.
     */
    private ScribbleActivityState state;
    public static final String EXTRA_PARENT_LABEL = "parent_label";
    public static final String EXTRA_PARENT_ID = "parent_id";
    public static final String EXTRA_NEW_SCRIBBLE = "newScribble";
    /**
     * Set only by setNavVisibility, as the inverse of the navigation bar's visibility;
     * onBackPressed reads it to decide whether Back first leaves fullscreen.
     */
    private boolean isFullscreen;
    /**
     * The three edit-file keys are written together in onSaveInstanceState, and only when an edit
     * file path is set, so onCreate checks just this one key.
     */
    private static final String STATE_EDIT_FILE = "state_edit_file";
    private static final String STATE_EDIT_FILEHASH = "state_edit_filehash";
    private static final String STATE_EDIT_FILEID = "state_edit_fileid";

    /**
     * Dialog id handled by onCreateDialog; no other id builds a dialog there.
     */
    private static final int DIALOG_PROGRESS = 4;

    static final public int REQUEST_CODE = 34;
    private CustomProgressDialog progressDialog;

    /**
     * A running scribble loader means the document never finished opening, so cancelling clears it
     * from the state and closes the activity. Otherwise any open-edit loader is cancelled and only
     * the dialog goes away, leaving the scribble view open.
     */
    private DialogInterface.OnCancelListener progressDlgCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            ScribbleLoaderThread lt = state.getLoaderThread();
            if (lt != null) {
                lt.cancel();
                state.setLoaderThread(null);
                ScribbleActivity.this.finish();
            } else {
                OpenEditLoaderThread et = state.getOpenEditLoaderThread();
                if (et != null) {
                    et.cancel();
                }
                //close dialog
                dialog.dismiss();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scribble_activity);

        // Bundle values
        Bundle b = getIntent().getExtras();
        // Missing string extras come back as null and are passed on to the fragment as null.
        String url = b.getString("url");
        String filename = b.getString("filename");
        String parentid = b.getString("parentid");
        String parentLabel = b.getString("parentLabel");
        String fileid = b.getString("fileid");
        String rcid = b.getString("rcid");
        String mimetype= b.getString("mimetype");
        // getBoolean yields false for an absent key, so a launch without these flags opens an
        // existing file, not in scribble mode, with scribbling disabled and no modify rights.
        Boolean isNewScribble = b.getBoolean("newScribble");
        Boolean startScribbleOnLaunch = b.getBoolean("scribbleMode");
        Boolean enableScribble = b.getBoolean("scribbleEnabled");
        Boolean canModify = b.getBoolean("canModify");
        String fileToReopen = b.getString("fileToReopen");

        ArrayList<String> scannedImages=null;
        // scannedImages stays null unless the caller sent the key; the array is copied into a list
        // because the fragment factory takes an ArrayList.
        if (b.containsKey("scannedImages")) {
            // newScribble
            String [] images = b.getStringArray("scannedImages");
            scannedImages = new ArrayList<String>();

            for (String image : images) {
                scannedImages.add(image);
            }
        }

        // On honeycomb tablets the action bar is left as it is; elsewhere the file name becomes
        // the title and home acts as up.
        if (!Util.isHoneycombTablet(this)) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
                    | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);

            actionBar.setTitle(filename);
        }

        FragmentManager fm = getSupportFragmentManager();
        // The fragment manager restores tagged fragments after recreation, so the helper is added
        // only when it is not already there, which keeps exactly one instance.
        if(fm.findFragmentByTag(IOpenEditImpl.TAG) == null) {
            fm.beginTransaction().add(new IOpenEditImpl(), IOpenEditImpl.TAG).commit();
        }
        // Create a new activity state; a retained one replaces it below
        // when the activity is restored
        state = new ScribbleActivityState();
        FragmentManager fragmentManager = getSupportFragmentManager();

        // A fresh fragment is created only on first launch; after a restore the fragment manager
        // has already put the old one back in the container.
        if (savedInstanceState == null) {
            // We have just launched the activity (onCreate)
            ScribbleFragment scribble = ScribbleFragment.newInstance(url, rcid, fileid, mimetype, parentid, parentLabel, filename, isNewScribble, startScribbleOnLaunch, canModify, fileToReopen, enableScribble, scannedImages);

            fragmentManager.beginTransaction().replace(R.id.scribble_fragment, scribble).commit();
        } else {
            // The activity has been restored, so reuse the retained
            // activity state if there is one

            Object lastCustomConfigurationInstance = getLastCustomNonConfigurationInstance();
            // This is non-null only when the previous instance returned its state from
            // onRetainCustomNonConfigurationInstance; after a process restart the fresh state
            // built above is kept.
            if (lastCustomConfigurationInstance != null) {
                state = (ScribbleActivityState) lastCustomConfigurationInstance;
            }

            // Bundle values override the retained ones, so an edit still pending when the process
            // was killed is checked again in onResume.
            if (savedInstanceState.containsKey(STATE_EDIT_FILE)) {
                state.editFilePath = savedInstanceState.getString(STATE_EDIT_FILE);
                state.editFileId = savedInstanceState.getString(STATE_EDIT_FILEID);
                state.editFileHash = savedInstanceState.getString(STATE_EDIT_FILEHASH);
            }
        }


    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent i = new Intent();
                // The result gives the caller the parent folder id and label so it can return to
                // that folder.
                i.putExtra(EXTRA_PARENT_ID, getScribbleFragment().getParentId());
                i.putExtra(EXTRA_PARENT_LABEL, getScribbleFragment().getParentLabel());
                setResult(RESULT_OK, i);
                ScribbleFragment fragment = getScribbleFragment();

                if (fragment != null) {
                    // A new scribble or any mode other than VIEW is saved, and the activity is not
                    // finished here. Only an untouched document has its local PDF deleted and the
                    // activity closed right away.
                    if ( fragment.isNewScribble() ) {
                        fragment.saveChanges(true,true);
                    } else if ( fragment.getUiState().getViewMode() != ScribbleFragmentBase.ViewMode.VIEW) {
                        fragment.saveChanges(true,true);
                    } else {
                        //no changes
                        File file = fragment.getLocalPdf();
                        if (file!= null) {
                            file.delete();
                        }
                        finish();
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each lock in the application's edit-locked list that equals the state's lock file is flagged
     * as not edited. Nothing happens when the application object is not an AndroidApplication.
     */
    private void setFileToUnlock() {
        if ((getApplication() instanceof AndroidApplication)) {
            AndroidApplication app = (AndroidApplication) getApplication();

            for (LockDAO lock : app.getEditLockedFiles()) {
                if (lock.equals(state.getLockFile())) {
                    lock.setEdited(false);
                }
            }
        }
    }
    /**
     * Handles a file that was handed off for editing. Its MD5 is compared with the hash taken when
     * the edit began: equal means no change was made; different means the new content is uploaded
     * and replaces the cached copy.
     */
    private void downloadConvertedPdf() {
        if (state.editFilePath != null) {
            try {
                String hash = Util.getMD5Hash(new FileInputStream(state.editFilePath));
                // upload only in case there is a change
                if (hash.equals(state.editFileHash)) {
                    File f = new File(state.editFilePath);
                    FileUtils.deleteQuietly(f);
                    setFileToUnlock();
                } else {

                    ScribbleFragment scribble = getScribbleFragment();

                    // The message is shown only if the fragment currently displays the same file;
                    // without a data connection the out-of-sync text replaces the converting text.
                    if (scribble.getFileId().equals(state.editFileId)) {

                        int messageId = R.string.scribble_converting;
                        if ( !Model.connectionState.isDataConnectionAvailable()) {
                            messageId = R.string.scribble_out_of_sync;
                        }

                        scribble.showMessage(messageId);
                    }
                    if (state.editFileId != null) {
                        File editFile = new File(state.editFilePath);
                        File folder = editFile.getParentFile();
                        // The edited file's folder name is used as the parent id for the upload,
                        // so the edit copy must live in a folder named after its parent.
                        String parentId = folder.getName();
                        ItemModel itemModel = ItemModel.getItemModel(InterfaceModel
                                .getInterfaceModel(), state.editFileId);
                        // Loading from cache fills the item model when it is not in memory;
                        // without an item result nothing is uploaded or moved, and the edit copy
                        // stays where it is.
                        if (!itemModel.isLoadedInMemory()) {
                            itemModel.loadOnlyFromCache();
                        }
                        if (itemModel.getItemResult() != null) {
                            String rcid = itemModel.getItemDefinition().getRcid();
                            // Enqueue file for upload/overwrite
                            Util.uploadFile((AndroidApplication) getApplication(), Uri.fromFile(editFile), rcid, parentId, false, false);

                            CacheFileIdentificator origfi = new CacheFileIdentificator("images", state.editFileId, ViewerContext.UrlType.CONTENTS);
                            File orig = origfi.getFile();
                            // moveFile refuses to overwrite an existing target, so the old cached
                            // contents file is deleted first.
                            FileUtils.deleteQuietly(orig);
                            FileUtils.moveFile(new File(state.editFilePath), orig);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // Read and move errors are only printed; the fields below are cleared in every
                // case, so a failed edit file is not processed again on the next resume.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            state.editFilePath = null;
            state.editFileHash = null;
            state.editFileId = null;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        // The retained state arrives with the configuration-changed flag set, so a rotation does
        // not run the edit check a second time; the flag is reset at the end of this method.
        if (!state.isConfigurationChanged()) {
            downloadConvertedPdf();
        }

        // If there is a connection and there is a file that has not
        // been successfully uploaded yet then mark it as no longer
        // edited and restart the transfer queue.

        if (Model.connectionState.isDataConnectionAvailable()) {

            CacheDatabase db = CacheDatabase
                    .getInstance(getApplicationContext());

            // A pending transfer item found while connected is marked as not edited and the
            // transfer queue is restarted, so its upload is not held back by the edit flag.
            TransferQueueItem item = db.getPendingItem();

            if (item != null) {
                Log.w(LOG_TAG,
                        "There are more than one new documents in upload queue");
                item.setEdited(false);
                // upload the document as soon as possible
                ((AndroidApplication) getApplicationContext())
                .startTransferQueue(getApplicationContext());

            }
        }

        state.setConfigurationChanged(false);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Save activity state before onDestroy so the state would
        // be available later when onCreate of a new activity
        // instance is called after the current instance is destroyed.
        Log.w(LOG_TAG, "onRetainCustomNonConfigurationInstance");
        // Setting the flag here lets the next instance's onResume skip the edit-file check.
        state.setConfigurationChanged(true);
        return state;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both loader threads are detached before the instance is saved, because this instance may
        // be destroyed while they still run.
        OpenEditLoaderThread et = state.getOpenEditLoaderThread();

        // detach running loader threads from this activity instance
        if (et != null) {
            et.detach();
        }

        ScribbleLoaderThread lt = state.getLoaderThread();

        if (lt != null) {
            lt.detach();
        }

        super.onSaveInstanceState(outState);

        // The edit fields go into the bundle too, so they also survive process death, which the
        // retained state object does not.
        if (state.editFilePath != null) {
            outState.putString(STATE_EDIT_FILE, state.editFilePath);
            outState.putString(STATE_EDIT_FILEID, state.editFileId);
            outState.putString(STATE_EDIT_FILEHASH, state.editFileHash);
        }
    }

    @Override
    public void onBackPressed() {
        // Back checks in this order: leave fullscreen first; then, while a loader thread runs,
        // cancel it and go back. Otherwise the same save-or-discard rule as the home button
        // applies.
        ScribbleFragment fragment = getScribbleFragment();
        if (fragment != null) {
            if (isFullscreen) {
                fragment.exitFullscreen();
            } else {
                ScribbleLoaderThread lt = state.getLoaderThread();
                // Only when loader thread is active
                if (lt != null) {
                    lt.cancel();
                    super.onBackPressed();
                } else {
                    if ( fragment.isNewScribble() ) {
                        fragment.saveChanges(true,true);
                    } else if ( fragment.getUiState().getViewMode() != ScribbleFragmentBase.ViewMode.VIEW) {
                        fragment.saveChanges(true,true);
                    } else {
                        //no changes
                        File file = fragment.getLocalPdf();
                        if (file!= null) {
                            file.delete();
                        }
                        super.onBackPressed();
                    }
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    @TargetApi(11)
    protected Dialog onCreateDialog(int id) { 
        // The progress dialog is shown as a dialog fragment and kept in progressDialog. The method
        // returns null, so the activity's own dialog handling manages nothing; the maximum of 100
        // gives a percentage scale, and cancelling goes to progressDlgCancelListener.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_PROGRESS:
                CustomProgressDialog prgdialog = new CustomProgressDialog();
                prgdialog.setTitle(getString(R.string.dialog_download_title));
                prgdialog.setMax(100);
                prgdialog.setCancelable(true);
                prgdialog.setOnCancelListener(progressDlgCancelListener);
                FragmentManager fm = getSupportFragmentManager();
                prgdialog.show(fm, "progress_dialog");

                progressDialog=prgdialog;
                break;
        }
        return dialog;
    }



    @Override
    public void openPdfFile(String url, File localFile, String filename, String parentid,
            String parentLabel, String fileid, String rcid, String mimetype,
            boolean isNewScribble, boolean canModify, ArrayList<String> scannedImages,
            boolean deleteFile) {
    }

    @Override
    public void setFullscreen(boolean mode) {
        //Fullscreen is set true/false based on visible NAVI Bar
    }


    /**
     * Returns null when the container holds no ScribbleFragment, which onBackPressed checks for.
     */
    @Override
    public ScribbleFragment getScribbleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return (ScribbleFragment) fragmentManager.findFragmentById(R.id.scribble_fragment);
    }

    @Override
    public void setNavVisibility(boolean visible) {
        // A hidden navigation bar counts as fullscreen for the Back handling.
        isFullscreen = !visible;
    }

    /**
     * Looks up the helper fragment by tag and adds a new one under that tag when none is found,
     * returning it in both cases.
     */
    @Override
    public IOpenEditFragment getIOpenEditActivityImpl() {
        FragmentManager fm = getSupportFragmentManager();
        IOpenEditFragment iOpenEditActivity = (IOpenEditFragment)getSupportFragmentManager().findFragmentByTag(IOpenEditImpl.TAG);
        if (iOpenEditActivity == null) {
            iOpenEditActivity = new IOpenEditImpl();
            fm.beginTransaction().add((Fragment)iOpenEditActivity,IOpenEditImpl.TAG).commit();
            return iOpenEditActivity;
        }else{
            return iOpenEditActivity;
        }
    }
}

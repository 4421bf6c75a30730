/*
 * Hosts the scribble editor fragment, which gets its arguments from the intent's extras, plus a
 * helper IOpenEditImpl fragment found by tag. It also post-processes camera photos when the
 * image-processing decorator is active. openPdfFile either starts another NewScribbleActivity on
 * an existing local file or, without one, starts a background ScribbleLoaderThread that reports
 * through the IOpenEditImpl fragment. When that helper fragment cannot be found, openPdfFile does
 * nothing.
 */
package com.velralio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Window;

import com.velralio.R;
import com.velralio.fragments.IOpenEditImpl;
import com.velralio.newscribble.ImageProcessingDecorator;
import com.velralio.newscribble.SettingsState;
import com.velralio.tasks.IOpenEditFragment;
import com.velralio.tasks.ScribbleLoaderThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class NewScribbleActivity extends PasscodeBaseActivity implements IOpenEditImpl.IOpenEditActivity {
    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    private NewScribbleFragment scribbleFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Requested before super.onCreate and setContentView, because window features must be set
        // before any content is added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scribble_activity);

        setTitle(getIntent().getStringExtra("filename"));
        FragmentManager fm = getSupportFragmentManager();

        // Check to see if we have retained the fragment
        if (savedInstanceState == null) {
            // The fragment receives the intent's extras unchanged as its arguments, so keys such
            // as "filename" reach it as the launcher set them.
            scribbleFragment = new NewScribbleFragment();
            scribbleFragment.setArguments(getIntent().getExtras());
            fm.beginTransaction().replace(R.id.scribble_fragment, scribbleFragment).commit();

            // Add the IOpenEditImpl instance
            if (fm.findFragmentByTag(IOpenEditImpl.TAG) == null) {
                fm.beginTransaction().add(new IOpenEditImpl(), IOpenEditImpl.TAG).commit();
            }
        } else {
            // After recreation the restored editor fragment is looked up again; onActivityResult
            // and getFragment depend on this field.
            scribbleFragment = (NewScribbleFragment) fm.findFragmentById(R.id.scribble_fragment);
        }

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        //if scribble activity is started by camera.
        if (requestCode == 987 &&
            scribbleFragment.getComponent().getUState().hasDecorator(SettingsState.Decorators.ImageProcessing)) {
            if (resultCode == RESULT_OK) {
                // Postprocess the photo.
                final ImageProcessingDecorator scribbleDecorator = (ImageProcessingDecorator)
                    scribbleFragment.getComponent().returnDecorator(SettingsState.Decorators.ImageProcessing);
                // The decorator reads the captured image's path from the MediaStore and then
                // processes that file.
                final String capturedImageFilePath = scribbleDecorator.readImageNameFromMediaStore();
                scribbleDecorator.processImageScan(capturedImageFilePath, false);
            }
        }

    }
    public NewScribbleFragment getFragment() {
        return scribbleFragment;
    }

    @Override
    public IOpenEditFragment getIOpenEditActivityImpl() {
        final FragmentManager fm = getSupportFragmentManager();
        // Returns the tagged helper fragment, creating and adding a new one when none is
        // registered yet.
        IOpenEditFragment iOpenEditActivity = (IOpenEditFragment) getSupportFragmentManager().findFragmentByTag(IOpenEditImpl.TAG);
        if (iOpenEditActivity == null) {
            iOpenEditActivity = new IOpenEditImpl();
            fm.beginTransaction().add((Fragment)iOpenEditActivity, IOpenEditImpl.TAG).commit();
        }
        return iOpenEditActivity;
    }

    @Override
    public void openPdfFile(final String url,
                            File localFile,
                            final String filename,
                            final String parentid,
                            final String parentLabel,
                            final String fileid,
                            final String rcid,
                            final String mimetype,
                            final boolean isNewScribble,
                            final boolean canModify,
                            final ArrayList<String> scannedImages,
                            final boolean deleteFile) {
        // With deleteFile set, an existing local copy is removed and nulled, so control falls to
        // the background-loading branch below.
        if (deleteFile && (localFile != null && localFile.exists())) {
            localFile.delete();
            localFile = null;
        }
        if (localFile != null && localFile.exists()) {
            Intent scribbleIntent = new Intent(this, NewScribbleActivity.class);

            scribbleIntent.putExtra("url", url); // full url
            scribbleIntent.putExtra("local_uri", localFile.getAbsolutePath());
            scribbleIntent.putExtra("parentid", parentid);
            scribbleIntent.putExtra("filename", filename);
            scribbleIntent.putExtra("fileid", fileid);
            scribbleIntent.putExtra("mimetype", mimetype);

            scribbleIntent.putExtra("canModify", canModify);
            scribbleIntent.putExtra("newScribble", isNewScribble); // new scribble

            // pass along the scanned images
            if (scannedImages != null) {
                // Converted to a String array because that is the form the extra is stored in.
                String[] images = scannedImages.toArray(new String[scannedImages.size()]);
                scribbleIntent.putExtra("extra_scanned_images", images);
            }
            final FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(IOpenEditImpl.TAG);
            if (fragment != null && fragment instanceof IOpenEditFragment) {
                IOpenEditFragment openActivity = (IOpenEditFragment) fragment;
                try {
                    // The local path is registered with the helper fragment before launching. A
                    // FileNotFoundException is only logged, and the activity still starts.
                    openActivity.setEditFile(localFile.getAbsolutePath(), null, filename, parentid);
                } catch (FileNotFoundException e) {
                    Log.e(LOG_TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
            startActivityForResult(scribbleIntent, ScribbleActivity.REQUEST_CODE);
        } else {
            final FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(IOpenEditImpl.TAG);
            // Without the tagged helper fragment, no progress dialog is shown and no loader
            // starts.
            if (fragment != null && fragment instanceof IOpenEditFragment) {
                IOpenEditFragment openActivity = (IOpenEditFragment) fragment;
                openActivity.onShowProgressDialog();

                //Open in background
                ScribbleLoaderThread loaderThread = new ScribbleLoaderThread(openActivity, filename, mimetype, rcid, fileid, parentid, url);
                // The thread is handed to the helper before start, so the helper already holds it
                // when the thread begins.
                openActivity.setScribbleOpenThread(loaderThread);
                loaderThread.start();
            }
        }
    }
}

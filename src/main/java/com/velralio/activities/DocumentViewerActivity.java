/*
 * Shows a document in a viewer fragment under an overlay action bar that hides itself a few
 * seconds after each showing. Menu items open transfer, download and logout dialogs or the
 * settings screen. On first creation the activity builds the viewer fragment from intent extras
 * and adds an IOpenEditImpl fragment under its tag. Open and edit requests go through that
 * fragment to loader threads, which call back here through onShowProgressDialog, onProgressUpdate
 * and onLoadDocumentFinished. While started it observes the login model and logs the user out
 * after certain failed logins.
 */
package com.velralio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velralio.AndroidApplication;
import com.velralio.R;
import com.velralio.client.cache.CacheFileIdentificator;
import com.velralio.client.json.LoginResult;
import com.velralio.dialog.fragments.CustomProgressDialog;
import com.velralio.dialog.fragments.DownloadsListFragment;
import com.velralio.dialog.fragments.TransferQueueFragment;
import com.velralio.fragments.DocumentViewerFragment;
import com.velralio.fragments.IOpenEditImpl;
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
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 	The activity used for displaying pictures and PDF folders. It's married together with
 * 	the DocumentViewerFragment which in turn contains the DocumentView.
 * 
 */
public class DocumentViewerActivity extends PasscodeBaseActivity implements Observer, IOpenEditFragment, IOpenEditImpl.IOpenEditActivity {
		
	protected final static String LOG_TAG = DocumentViewerActivity.class.getSimpleName();
	
	private InterfaceModel interfaceModel;
	
	/**
	 * Ids handled by onCreateDialog. Menu handlers and onShowProgressDialog call onCreateDialog
	 * directly, so each call builds and shows a new dialog rather than reusing a managed one.
	 */
	private static final int DIALOG_LOGOUT = 0;
	private static final int DIALOG_DOWNLOADS = 2;
	private static final int DIALOG_TRANSFERS = 3;
	private static final int DIALOG_PROGRESS = 4;
	/**
	 * Set through setOpenEditThread. It is cancelled in onPause and when the progress dialog is
	 * cancelled, and onLoadDocumentFinished reads its model.
	 */
	private OpenEditLoaderThread openEditLoaderThread;
	/**
	 * Assigned on the UI thread by onShowProgressDialog. It stays null until the first showing and
	 * keeps the old instance after dismissal.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * True while the logout alert is open; either button resets it.
	 */
	boolean showLogoutDialog;
	/**
	 * Milliseconds that showActionbar waits before posting hideActionBar.
	 */
	private int ActionBarHideDelay = 3000;
	/**
	 * Title read from the action bar at creation, restored when showActionbar gets a null title.
	 */
	private CharSequence genericTitle;
	/**
	 * Only created when an action bar exists; while it is null, showActionbar does nothing.
	 */
	private Handler handler;
	
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((AndroidApplication) getApplication()).clearMenuPreload();
    // Window features must be requested before setContentView. With the overlay, the bar draws
    // over the viewer, so hiding it does not resize the content.
    requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    setContentView(R.layout.viewer_activity);
   
    Bundle b = this.getIntent().getExtras(); 
    FragmentManager fragmentManager = getSupportFragmentManager();
    // Only on first creation. After recreation the fragment manager restores both fragments, and
    // adding them again would duplicate them.
    if(savedInstanceState==null){
	    String viewerContextId = b.getString("viewerContextId");
	    String selectedId = b.getString("viewerSelectedId");

	    DocumentViewerFragment viewer = DocumentViewerFragment.newInstance(viewerContextId, selectedId);
	    fragmentManager.beginTransaction()
	    	.replace(R.id.viewer_fragment, viewer)
	    	.commit();
	    // The tag check keeps a single IOpenEditImpl instance, the one that openPdfFile and
	    // getIOpenEditActivityImpl look up.
	    if(fragmentManager.findFragmentByTag(IOpenEditImpl.TAG) == null){
	    	fragmentManager.beginTransaction().add(new IOpenEditImpl(), IOpenEditImpl.TAG).commit();			
			}
    }
    
    ActionBar actionBar = getSupportActionBar();
    if(actionBar != null){
    	genericTitle =  actionBar.getTitle();
    	handler = new Handler();
    	actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }
  
  @Override
	protected void onStart() {
		super.onStart();

		// Observers are registered in onStart and removed in onStop, so model updates only reach
		// this activity while it is visible, and interfaceModel is always set before onStop uses it.
		interfaceModel = InterfaceModel.getInterfaceModel();
		interfaceModel.addObserver(this);
		
		LoginModel.getLoginModel().addObserver(this);
	}

	@Override
	protected void onStop() {
		interfaceModel.deleteObserver(this);

		LoginModel.getLoginModel().deleteObserver(this);
		super.onStop();
	}
	
  @Override
  protected void onResume() {
      super.onResume();
      //TODO this has to be placed somewhere more independent
      if (Model.connectionState.isDataConnectionAvailable())
         Util.uploadEditedFiles(getApplicationContext());
  }
  
  @Override
  protected void onPause() {
      super.onPause();     
      // Cancels any running open/edit download when the activity leaves the foreground.
      if (openEditLoaderThread != null) {
          openEditLoaderThread.cancel();
      }
  }
  
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRANSFERS:
			TransferQueueFragment transferDialog = new TransferQueueFragment();
			transferDialog.setCancelable(true);
			transferDialog.show(getSupportFragmentManager(),"transfers_dialog");
			// DialogFragment.show commits asynchronously, so getDialog can still be null here. In
			// that case null is returned while the fragment shows itself later.
			dialog = transferDialog.getDialog();
			if(dialog != null){
				dialog.setCanceledOnTouchOutside(true);	
			}
			break;
		case DIALOG_DOWNLOADS:
			// The downloads list only opens when the download folder exists on external storage;
			// otherwise nothing is shown and null is returned.
			final File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), getResources().getString(R.string.downloadFolderName));
			if ( (root != null) && root.exists() ) {
				DownloadsListFragment dialogFragment = new DownloadsListFragment();
				dialogFragment.setCancelable(true);
				dialogFragment.show(getSupportFragmentManager(),"downloads_dialog");
				dialog = dialogFragment.getDialog();
				if(dialog != null){
					dialog.setCanceledOnTouchOutside(true);	
				}
			}
			break;
		case DIALOG_PROGRESS:
			// Horizontal style with the default maximum of 100, so the percentages that
			// onProgressUpdate passes map straight onto the bar.
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setTitle("Downloading document");			
			dialog.setCancelable(true);
			// Cancelling the dialog also cancels the loader thread, so the download stops together
			// with the dialog.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(R.string.logout_title);
		    builder.setMessage(R.string.logout_question)
		    	.setCancelable(false)
		    	.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
		            	Util.doLogoutUser(DocumentViewerActivity.this, null, LoginActivity.class);
						showLogoutDialog = false;
		                dialog.cancel();
		            }
		        })
		    	.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
		    			showLogoutDialog = false;
		    			dialog.cancel();
		            }
		        });
			AlertDialog alert = builder.create();
			// Set before show so the flag is already true when the alert appears; both buttons
			// clear it.
			showLogoutDialog = true;
			alert.show();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		switch(item.getItemId()) {
		// The up button returns the viewer's parent id and label to the caller with RESULT_OK,
		// then closes.
		case android.R.id.home:
			Intent i = new Intent();
			i.putExtra("parent_id", getDocumentViewerFragment().getParentId());
			i.putExtra("parent_label", getDocumentViewerFragment().getParentLabel());
			setResult(Activity.RESULT_OK, i);
			finish();
			retValue = true;
			break;
		case R.id.menu_transfers:
			onCreateDialog(DIALOG_TRANSFERS);
			retValue = true;
			break;
		case R.id.menu_downloads:
			onCreateDialog(DIALOG_DOWNLOADS);
			retValue = true;
			break;
		case R.id.menu_settings:
	        Intent intent = new Intent(this, SettingsActivity.class);
	        startActivity(intent);
			retValue = true;
			break;
		case R.id.menu_logout:
			onCreateDialog(DIALOG_LOGOUT);
			retValue = true;
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is emptied each time it is prepared, so only what the superclass adds back is
        // shown.
        menu.clear();
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only LoginModel notifications are acted on; updates from InterfaceModel fall through
		// with no effect.
		if (observable instanceof LoginModel) {
			final LoginModel model = LoginModel.getLoginModel();
			final LoginResult result = model.getLoginResult();
			
			switch (model.getModelResultType()) {
			case ERROR:
				// The Boolean is checked for null before unboxing. Only an explicit false combined
				// with one of the three codes below leads to logout.
				if ( (result.getLoginResult() != null) && (!result.getLoginResult()) ) {
					if ( (result.getLoginResultCode() ==LoginResult.LoginResultCode.incorrectCredentials) ||
							(result.getLoginResultCode() ==LoginResult.LoginResultCode.agentDeletedFromService) ||
								(result.getLoginResultCode() ==LoginResult.LoginResultCode.appVersionTooOld) ) {
						// Observable calls update on whichever thread sent the notification, so
						// the toast and the logout are moved to the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {	
								// Incorrect credentials log out without a toast; the other two
								// codes show their message first.
								if (result.getLoginResultCode() == LoginResult.LoginResultCode.agentDeletedFromService) {
									Toast.makeText(DocumentViewerActivity.this, R.string.login_activity_agent_deleted,  Toast.LENGTH_LONG).show();
								} else if (result.getLoginResultCode() == LoginResult.LoginResultCode.appVersionTooOld) {
									Toast.makeText(DocumentViewerActivity.this, R.string.login_activity_app_too_old,  Toast.LENGTH_LONG).show();
								}								
								Util.doLogoutUser(DocumentViewerActivity.this, null, LoginActivity.class);
							}
						});
					}
				}
				break;
			default:
				break;
			}
		}
	}
	@Override
	public void setEditFile(String path, String fileId) throws FileNotFoundException {		
	}

	@Override
	public void setEditFile(String path, String fileId, String filename, String parentId) throws FileNotFoundException {
	}
	
	
	@Override
	public IOpenEditFragment getIOpenEditActivityImpl() {
		FragmentManager fm = getSupportFragmentManager();
		// Returns the tagged fragment if present. Otherwise it creates and adds one, and the new
		// instance is returned at once even though the commit runs later.
		IOpenEditFragment iOpenEditActivity = (IOpenEditFragment)getSupportFragmentManager().findFragmentByTag(IOpenEditImpl.TAG);
		if(iOpenEditActivity==null){
			iOpenEditActivity = new IOpenEditImpl();
			fm.beginTransaction()
				.add((Fragment)iOpenEditActivity, IOpenEditImpl.TAG)
				.commit();
		}
		return iOpenEditActivity;
	}
	
	@Override
	public void setOpenEditThread(OpenEditLoaderThread t) {
		this.openEditLoaderThread = t;
		
	}
	@Override
	public void onLoadDocumentFinished(ScribbleFragment.ScribbleLoadStatus status) {
		// The progress dialog is dismissed before either outcome is shown.
		this.onHideProgressDialog();
        switch(status) {
        case SUCCESS:
            runOnUiThread(new Runnable() {
                public void run() {
                	// Relies on openEditLoaderThread having been set through setOpenEditThread for
                	// the load that just finished.
                	MediaModel model = openEditLoaderThread.getModel();
                    // The edited copy is looked up in the cache by definition id, parent id and
                    // filename. If it is absent, success ends silently.
                    File editFile = CacheFileIdentificator.getFileForEditing(model.getDefinitionId(), model.getParentId(), model.getFilename());
                    if (editFile != null && editFile.exists()) {
                        Intent chooserIntent = Util.createFilteredChooser(DocumentViewerActivity.this, Intent.ACTION_VIEW, 
                                    Uri.fromFile(editFile), model.getMimeType(), DocumentViewerActivity.this.getString(R.string.dialog_open_with));
                        // A null chooser means no installed app handles the MIME type, so the user
                        // gets a toast and the failure is logged.
                        if(chooserIntent != null){
                            startActivity(chooserIntent);
                        }else{
                            Log.e(LOG_TAG, 
                                String.format(
                                       "Could not create chooser for item: %1$s mimetype: %2$s",
                                       editFile.getName(), model.getMimeType()
                                    ));
                            Toast.makeText(DocumentViewerActivity.this, R.string.info_could_not_find_application, Toast.LENGTH_SHORT).show();
                        }
                    }    
                }
            });
            break;
        default:
            runOnUiThread(new Runnable() {
                public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(DocumentViewerActivity.this);
                builder.setTitle(R.string.scribble_conversion_failed_title);
                builder.setMessage(R.string.scribble_conversion_failed_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
                              dialog.cancel();
                          }
                    });                                                
                AlertDialog db = builder.create();                                                  
                db.show();   
                }                                           
            });
        }

	}

	@Override
	public void onShowProgressDialog() {
		// Dialogs must be built on the UI thread. Until this runnable runs, progressDialog is
		// still null and early progress updates are skipped.
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog = (ProgressDialog)onCreateDialog(DIALOG_PROGRESS);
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
			public void run() {
				if (progressDialog != null) {
					// Percent arrives as a long and is narrowed to int for setProgress.
					progressDialog.setProgress((int)percent);							
				}
			}
		});
	}
	
	private DocumentViewerFragment getDocumentViewerFragment(){
		// Finds the viewer by its container id, the same id that onCreate's replace used.
		return ((DocumentViewerFragment)getSupportFragmentManager().findFragmentById(R.id.viewer_fragment));
	}
	
  public void registerProgressDialog(CustomProgressDialog progressDialog){
	  //not implemented
  }
  public void setScribbleOpenThread(ScribbleLoaderThread scribbleLoaderThread){
	  //not implemented
  }
  public ScribbleLoaderThread getScribbleLoader(){
	  //not implemented
	  return null;
  }
  
  /**
   * Hides the action bar; posted with a delay by showActionbar.
   */
  Runnable hideActionBar = new Runnable(){
		public void run() {
			getSupportActionBar().hide();
		}
	};
	
	public void showActionbar(String title){
		if(handler!=null){
			if(title!=null){
				getSupportActionBar().setTitle(title);
			}else{
				getSupportActionBar().setTitle(genericTitle);
			}
			getSupportActionBar().show();
			//remove previous delayed task if any
			handler.removeCallbacks(hideActionBar);
			handler.postDelayed(hideActionBar, ActionBarHideDelay);
		}
	}
	
	@Override
	public void openPdfFile( 
			String url, File localFile, String filename, String parentid, String parentLabel, String fileid, String rcid, String mimetype, boolean isNewScribble, boolean canModify,
										ArrayList<String> scannedImages, boolean deleteFile){
		// Deleting first makes the existence check below fail, so the file is fetched again
		// through the loader thread instead of opened from disk.
		if(deleteFile){
			if(localFile!=null && localFile.exists()){
				localFile.delete();
			}
		}
		
		// An existing local copy opens directly in NewScribbleActivity, with all file details
		// passed as extras.
		if (localFile != null && localFile.exists()) {
			Intent i = new Intent(this, NewScribbleActivity.class);
			i.putExtra( "url", url );
			i.putExtra( "local_uri", localFile.getAbsolutePath() );
			i.putExtra( "parentid", parentid );
			i.putExtra( "filename", filename );
			i.putExtra( "fileid", fileid );
			i.putExtra( "mimetype", mimetype );
			i.putExtra( "canModify", canModify);
			i.putExtra( "newScribble", isNewScribble );
			// The list is converted to a String array for the intent extra; a null list adds no
			// extra.
			if(scannedImages!=null){
				String[] images = scannedImages.toArray( new String[scannedImages.size()] );
				i.putExtra( "extra_scanned_images", images);
			}
			// ScribbleActivity.REQUEST_CODE marks the result coming back from the scribble screen.
			startActivityForResult(i, ScribbleActivity.REQUEST_CODE);
		}else{

			FragmentManager fm = getSupportFragmentManager();
			Fragment fragment = fm.findFragmentByTag(IOpenEditImpl.TAG);
			// The instanceof check also rules out null. Without the tagged fragment, no download
			// starts and no progress dialog appears.
			if(fragment!=null && fragment instanceof IOpenEditFragment){
				IOpenEditFragment openActivity = (IOpenEditFragment)fragment; 
				openActivity.onShowProgressDialog();
	  			// The thread reports to the IOpenEditImpl fragment, not to this activity, so its
	  			// progress and results are handled there.
	  			final ScribbleLoaderThread t = new ScribbleLoaderThread(openActivity, filename, mimetype, rcid, fileid, parentid, url);
	  			openActivity.setScribbleOpenThread(t);
	  			t.start();
			}
		}
	}

}

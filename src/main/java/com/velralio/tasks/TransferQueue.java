/*
 * Runs as a low-priority background thread that uploads the database's pending items one at a time
 * while a data connection exists and the interface model is loaded. For each item it settles a
 * MIME type and a file extension, opens the source stream and shows an upload notification whose
 * progress a timer reads from that stream. It then uploads through NetworkUtilities and parses the
 * JSON reply. The item's state is written back to the database after each change, so an item set
 * back to Pending can be taken again on a later pass. On success it reloads models, sends local
 * broadcasts and may restart MainActivity; when the loop ends it clears app.transferQueueThread.
 */
package com.velralio.tasks;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import ch.boye.httpclientandroidlib.entity.mime.content.InputStreamBody;

import com.velralio.AndroidApplication;
import com.velralio.R;
import com.velralio.activities.MainActivity;
import com.velralio.client.NetworkUtilities;
import com.velralio.client.TransferQueueItem;
import com.velralio.client.cache.CacheDatabase;
import com.velralio.client.cache.CacheFileIdentificator;
import com.velralio.model.ContainerModel;
import com.velralio.model.InterfaceModel;
import com.velralio.model.ItemModel;
import com.velralio.model.LoginModel;
import com.velralio.model.Model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * This thread runs in background and processes pending files.
 */
public class TransferQueue extends Thread {
	/** 2 seconds waiting time. */
	private static final long SLEEP_TIME = 2000;
	private static final String LOG_TAG = "TransferQueue";

	public static AtomicBoolean uiThreadIsRunning = new AtomicBoolean(false);
	
	/**
	 * Written through setStopped from other threads and read before each loop pass, hence
	 * volatile; an upload already under way still runs to its end.
	 */
	private volatile boolean isStopped = false;
	/**
	 * Set by setContext; run uses the application as its context and only clears this reference
	 * once the queue is empty.
	 */
	private WeakReference<Context> wrContext;
	private AndroidApplication app;
	/**
	 * Optional UI handler; run sends it message 1987 after a successful upload and 1990 when reply
	 * handling throws IllegalAccessException, and sends nothing when it is null.
	 */
	private Handler handler;
	
	/**
	 * Default constructor for the transfer queue.
	 *  
	 * @param app the Android application class
	 */
	public TransferQueue(AndroidApplication app) {
		this.app = app;
		this.setPriority(MIN_PRIORITY);
		this.setName("TransferQueue");
	}
	
	@Override
	public void run() {
		CacheDatabase db = CacheDatabase.getInstance(app);
		
		// Without a data connection no item is touched; pending items stay in the database for a
		// later run.
		if (!Model.connectionState.isDataConnectionAvailable())
		{
			Log.w(LOG_TAG, "We are disconnected => transfer queue won't be run");
		}
		else 
		{
			InterfaceModel ifModel = InterfaceModel.getInterfaceModel();
			// The print URL and the model reloads read from the interface model, so without it in
			// memory the thread ends without processing any item.
			if (ifModel.isLoadedInMemory())
			{
				// take next pending item
				while (!(isStopped) && Model.connectionState.isDataConnectionAvailable())
				{
					final TransferQueueItem tfqItem = db.getPendingItem();  
				    if (tfqItem == null)
					{
				    	// An empty queue ends the thread here, after it clears the context
				    	// reference and the application's handle to this thread.
				    	wrContext.clear();
						app.transferQueueThread = null;
						return; // no more items
					}
							
					Context context = app;
					
					try {
						Long printFileId = null;
						boolean notify = true;
						
						Log.i(LOG_TAG, "thread started");
						
						ContentResolver resolver = context.getContentResolver();
						// getType() may return null; fall back to the item's stored MIME type
						String mime = resolver.getType(tfqItem.getSourceUri());
						if (mime == null)
						{
							mime = tfqItem.getMimeType();
						}
						
						// append an extension derived from the MIME type if the label has none
						int indexOfDot = tfqItem.getLabel().lastIndexOf(".");
						if (indexOfDot == -1 || indexOfDot + 1 > tfqItem.getLabel().length())
						{
							String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
							// For a label "scan" with MIME type application/pdf, MimeTypeMap gives
							// "pdf" and the label becomes "scan.pdf"; with no known extension the
							// label is kept.
							if (extension != null)
							{
								tfqItem.setLabel(tfqItem.getLabel() + "." + extension);
								// The renamed item goes to addTransferItem, as after each state
								// change below, so the database copy carries the new label.
								db.addTransferItem(tfqItem);
							}
						}
						
						// prepare strings and objects for the notifications
						String finalNotificationText = context.getString(R.string.info_file_uploaded, tfqItem.getLabel());
						String uploadingNotificationTicker = context.getString(R.string.info_uploading_file, tfqItem.getLabel());
						String finalNotificationTextFail = context.getString(R.string.info_upload_fail);
						
						final InputStream stream = resolver.openInputStream(tfqItem.getSourceUri());

						// available() is taken as the total size; the timer later subtracts the
						// bytes still available to get the bytes sent, and a value of 0 means no
						// timer is scheduled.
						final int maxSize = stream.available();
						
						// Size in whole KiB by integer division, e.g. 2500 bytes gives 2.
						String uploadSizeText = context.getString(R.string.info_filesize, (stream.available() / 1024));
						
						
						// The same id is used for the progress notification, its updates and its
						// cancellation after the upload.
						final int currId = AndroidApplication.getNextNotificationId();
						final NotificationManager mManager = 
								(NotificationManager) context.
									getSystemService(Context.NOTIFICATION_SERVICE);
						final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).
							    setSmallIcon(R.drawable.notification_icon);
						
						Intent notificationIntent = new Intent(context, MainActivity.class);
						PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
						
						// set and display the (1st) notification
						mBuilder.setTicker(uploadingNotificationTicker)
							  .setContentTitle(uploadingNotificationTicker)
							  .setContentText(uploadingNotificationTicker + " " + uploadSizeText)
							  .setContentIntent(contentIntent);
						
						mManager.notify(currId, mBuilder.build());
						
						final InputStreamBody input;
						if (mime != null)
						{
							input = new InputStreamBody(stream, mime, tfqItem.getLabel());
						} else {
							input = new InputStreamBody(stream, tfqItem.getLabel());
						}
						
						/* 
						 * Timer used to schedule progress indicator updates; it stops
						 * when no progress has been made for a minute.
						 */
						final Timer timer = new Timer(false);
						// Canceled in the finally block after the upload, or by the task itself
						// once progress has not grown for 60 seconds, which also removes the
						// notification.
						if (maxSize != 0)
						{
							timer.scheduleAtFixedRate(new TimerTask() {
								long lastProgressChange = System.currentTimeMillis();
								int lastKnownProgress = 0;
								
								@Override
								public void run() {
									int progress = maxSize;
									try {
										// With maxSize 4096 and 1024 bytes still available,
										// progress is 3072 and the bar shows 75; if available()
										// throws, progress stays at maxSize and the bar shows 100.
										progress = maxSize - input.getInputStream().available();
										
										if (progress > lastKnownProgress)
										{ 
											lastProgressChange = System.currentTimeMillis(); 
											lastKnownProgress = progress; 
										}
										
									} catch (IOException e) {
										Log.e(LOG_TAG, e.toString());
									}

									Log.d(LOG_TAG, "progress is " + progress);
									
									// The 100L makes the product a long, so a large progress value
									// cannot overflow int before the division by maxSize.
									mManager.notify(
										    currId,
										    mBuilder.setProgress(100, (int) (progress * 100L / maxSize), false)
									        .build());									
									
									if (lastProgressChange < System.currentTimeMillis() - 60000) {
										mManager.cancel(currId);
										timer.cancel();
									}
								}
								
							}, 1000, 1000); //this will schedule repeatable task; first attempt after 1 second, next attempts every second 
						}

						boolean success = false;
						// Any exception from the upload or the reply handling lands in the catch
						// below and counts against the item.
						try {
							tfqItem.setState(TransferQueueItem.TransferState.Transfering);
							db.addTransferItem(tfqItem);
							
							InputStream responseStream = NetworkUtilities.uploadFile(
									tfqItem.getRemoteClientId(), Long.toString(tfqItem.getFolderId()), 
									tfqItem.getLabel(), tfqItem.isUnique(), input);
							if (responseStream != null)
							{
								try {
									String responseData = IOUtils.toString(responseStream);
									
									JSONObject data = new JSONObject(responseData);
									//The response should be e.g.: {"result":{"fileID":"2"}}
									
									if (LoginModel.checkErrorCodeAndTryLogin(data))
									{
										notify = false;
										tfqItem.setState(TransferQueueItem.TransferState.Pending);
										success = false;
									} else if(data.has("result")) {
										// A "result" key means success; for a reply
										// {"result":{"fileID":"2"}}, getLong converts the string
										// and printFileId becomes 2.
										success = true;
										tfqItem.setState(TransferQueueItem.TransferState.Completed);
										if (handler != null)
										{
											handler.sendEmptyMessage(1987);
										}
										
										JSONObject result = data.getJSONObject("result");
										printFileId = result.getLong("fileID");
											
										ItemModel.getItemModel(ifModel, Long.toString(printFileId)).loadModel();

										// delete the uploaded file if it lies in one of the app's upload or edit directories
										File uploads = CacheFileIdentificator.getUploadsDir();
										File pdfOrigEditDir = CacheFileIdentificator.getOrigPdfEditDir();
										File pdfScribbleEditDir = CacheFileIdentificator.getScribblePdfEditDir();
										
										// Only file: URIs become a File, so sources with other
										// schemes, such as content:, are never deleted.
										File upload = "file".equals(tfqItem.getSourceUri().getScheme()) ? new File(new URI(tfqItem.getSourceUri().toString())) : null;
										if (upload != null) {
											if (uploads != null && upload.getAbsolutePath().startsWith(uploads.getAbsolutePath())) {
												upload.delete();	
											} else if (pdfOrigEditDir != null && upload.getAbsolutePath().startsWith(pdfOrigEditDir.getAbsolutePath())) {
												upload.delete(); //don't need to keep those files anymore
											} else if (pdfScribbleEditDir != null && upload.getAbsolutePath().startsWith(pdfScribbleEditDir.getAbsolutePath())) {
												upload.delete(); //don't need to keep those files anymore
											}
										}
										
										Intent intent = new Intent("upload-finished-event");
										intent.putExtra("fileId", Long.toString(printFileId));
										intent.putExtra("rcid", tfqItem.getRemoteClientId());
										intent.putExtra("mimetype", tfqItem.getMimeType());
										intent.putExtra("parentid", Long.toString(tfqItem.getFolderId()));
										intent.putExtra("filename", tfqItem.getLabel());
										intent.putExtra("url", tfqItem.getLabel());
										// The new id is added to editedFilesName before the
										// broadcast is sent.
										app.editedFilesName.add(Long.toString(printFileId));
										LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
									}
								} catch (IllegalAccessException e) {	
									// Reply handling threw IllegalAccessException: the handler
									// gets 1990, and only the message "fileIsLocked" leads to a
									// retry, any other message is rethrown to the catch below.
									if (handler != null)
									{
										Message mess = Message.obtain();
										mess.what = 1990; // message ID for a locked file upload error
										handler.sendMessage(mess);										
									}
									
									if ("fileIsLocked".equals(e.getMessage()))
									{
										String filename = tfqItem.getLabel();
										
										int dotpos = filename.lastIndexOf(".");
										// For "report.pdf" the label becomes "report (name).pdf",
										// name being Model.getUsername(); a label with no dot, or
										// whose only dot is first, is kept, and the item is
										// retried under the new label.
										if (dotpos > 0)
										{
											String basename = filename.substring(0, dotpos);
											String extension = filename.substring(dotpos);
											tfqItem.setLabel(basename + " (" + Model.getUsername() + ")" + extension);
										}
										success = false;
										notify = false;
										tfqItem.setState(TransferQueueItem.TransferState.Pending);
									} else {
										throw new Exception(e.getMessage());
									}
								} finally {
									// Closes the reply stream on every path, the rethrow included.
									responseStream.close();
								}							
							}
							else {
								success = false;
								notify = false;
								tfqItem.setState(TransferQueueItem.TransferState.Pending);
							}
						    
							db.addTransferItem(tfqItem);
							
						} catch (Exception ex) {
							// The first and second failures return the item to Pending without a
							// notification; the third marks it Failed and notifies.
							tfqItem.setFailCount(tfqItem.getFailCount() + 1);
							if (tfqItem.getFailCount() >= 3) {
								tfqItem.setState(TransferQueueItem.TransferState.Failed);
								notify = true;
							} else {
								tfqItem.setState(TransferQueueItem.TransferState.Pending);
								notify = false;
							}
							db.addTransferItem(tfqItem);
						    Log.i("FormReviewer", "Upload failed: " , ex);
						    success = false;
						} finally {
							// Runs whether or not the upload threw, so the timer stops and the
							// source stream closes before the progress notification is canceled.
							timer.cancel();
					    	stream.close();
						}
						

						/*
						 *  upload method has finished, thus cancel the progress notification
						 */
						mManager.cancel(currId);
														

						if (!success) {
							finalNotificationText = finalNotificationTextFail;
							// Waits two seconds after a failed upload before the loop takes the
							// next item, so an item just returned to Pending is not resent at
							// once.
							Thread.sleep(SLEEP_TIME);
						} else {
							ContainerModel cModel = ContainerModel.getContainerModel(ifModel, tfqItem.getFolderId().toString());
							// Reloads the interface model and the target folder's container model
							// off this thread.
							LoadModelTask itemModelTask = new LoadModelTask(ifModel);
							itemModelTask.execute();
							LoadModelTask containerModelTask = new LoadModelTask(cModel);
							containerModelTask.execute();									
							
							// When MainActivity is on top, it is started again with onlyRefresh
							// for the target folder so its listing refreshes.
							if (isAppOnForeground(app)) {
								Intent intent = new Intent(app, MainActivity.class);
								intent.putExtra("parentId", Long.toString(tfqItem.getFolderId()));
								intent.putExtra("onlyRefresh", true);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								app.startActivity(intent);
							}
	
							if (tfqItem.isPrint())
							{
								String printUrl = ifModel.getInterfaceResult().getBaseUrls().getPrint();
								// The print URL joins the server URL, the print base URL and the
								// new file id; printFileId is always set on this success path.
								String url = String.format("%1$s%2$s%3$s", Model.serverUrl, printUrl, printFileId.toString());
								Intent intent = new Intent("SAVEANDPRINT");
								intent.putExtra("url", url);
								LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
							}
						}
						
						int finalNotificationId = AndroidApplication.getNextNotificationId();
						Intent finalNotificationIntent = new Intent(context, MainActivity.class);
						finalNotificationIntent.putExtra("parentId", Long.toString(tfqItem.getFolderId()));
						if (printFileId != null) {
							finalNotificationIntent.putExtra("fileId", Long.toString(printFileId));
							// For an id within int range Long.hashCode equals the value, so fileID
							// 2 uses notification id 2 and a later upload giving the same id
							// replaces it.
							finalNotificationId = printFileId.hashCode();
						}
						// A different data URI per notification keeps PendingIntent.getActivity,
						// called with request code 0 each time, from matching an earlier intent
						// and reusing its extras.
						finalNotificationIntent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
						contentIntent = PendingIntent.getActivity(context, 0, finalNotificationIntent, 0);
						final NotificationCompat.Builder finalBuilder = new NotificationCompat.Builder(context).
							    setSmallIcon(R.drawable.notification_icon);
						
						finalBuilder.setTicker(finalNotificationText)
							  .setContentTitle(finalNotificationText)
							  .setContentText(uploadSizeText)
							  .setContentIntent(contentIntent);
						
						// notify is false for each retry case: login error, locked file, null
						// reply and fewer than three failures.
						if (notify) {
							mManager.notify(finalNotificationId, finalBuilder.build());
						}
						
					} catch (Exception e)
					{
						// Errors outside the inner try, such as opening the stream or the
						// success-path work, mark the item Failed at once without using the fail
						// count.
						Log.e(LOG_TAG, "" + e.getMessage());
						e.printStackTrace();
						tfqItem.setState(TransferQueueItem.TransferState.Failed);
						db.addTransferItem(tfqItem);
					}
				}
				// Reached when the thread is stopped or the connection drops.
				app.transferQueueThread = null;
			} else {
				//won't run. We can't do anything without interface
			}
		}
    }

	private boolean isAppOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
		// Only the most recent task is checked; its top activity must be MainActivity by exact
		// class name.
		List<ActivityManager.RunningTaskInfo> runningTaskInfoList =  activityManager.getRunningTasks(1);
		ComponentName componentInfo = runningTaskInfoList.get(0).topActivity;
		return (componentInfo != null && "com.velralio.activities.MainActivity".equals(componentInfo.getClassName()));
	}

	/**
	 * Define this Observer's context
	 */
	public void setContext(Context context) {
		// A null context clears the current reference; a non-null one replaces it with a new weak
		// reference.
		if (context == null) {
			if (this.wrContext != null) {
				this.wrContext.clear();
			}
		} else {
			this.wrContext = new WeakReference<Context>(context);			
		}
	}

	/**
	 * stop process after current execution is finished
	 * @param isStopped state of thread, on true is stopped, on default 
	 *        or if set to false, is going to continue processing forever
	 */
	public void setStopped(boolean isStopped) {
		this.isStopped = isStopped;
	}

	public boolean isStopped() {
		return isStopped;
	}

	/**
	 * Get the Handler for broadcasting messages to the UI
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Set the Handler to allow this class to broadcast back to the UI
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
}

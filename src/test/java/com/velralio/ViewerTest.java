/*
 * Tests the viewer screens on folder 2 of the server. DocumentViewerActivity pages through the
 * folder's items, hides its action bar after a delay, and offers transfers, annotate, open-with,
 * up and logout from its menu. DocumentViewerIndexActivity shows the folder as a grid, downloads a
 * tapped document and hands it to another app, uploads an edited copy when it resumes, and opens
 * files from the Download folder. When a relogin fails, both screens go back to LoginActivity.
 */
package com.velralio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.GridView;
import android.widget.ImageView;

import com.velralio.activities.DocumentViewerActivity;
import com.velralio.activities.DocumentViewerIndexActivity;
import com.velralio.activities.LoginActivity;
import com.velralio.activities.NewScribbleActivity;
import com.velralio.client.NetworkUtilities;
import com.velralio.client.TransferQueueItem;
import com.velralio.client.cache.CacheDatabase;
import com.velralio.client.cache.CacheFileIdentificator;
import com.velralio.client.json.ItemDefinition;
import com.velralio.client.json.ViewerContext;
import com.velralio.model.ContainerModel;
import com.velralio.model.InterfaceModel;
import com.velralio.model.Model;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ViewerTest extends ServiceTest {

	/**
	 * Opens folder 2 with the item of id selected shown first.
	 */
	private static ActivityController<? extends Activity> start(Class<? extends Activity> c, String selected) {
		Intent intent = new Intent(app(), c).putExtra("viewerContextId", "2").putExtra("viewerSelectedId", selected);
		return Robolectric.buildActivity(c, intent).setup();
	}

	/** The next activity started, waiting for it. */
	private static Intent started() throws Exception {
		// Polls the application's started activities; the one-element array lets the lambda hand
		// the intent back.
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return next[0];
	}

	private static void handles(String type) throws Exception {
		// Registers an activity with an ACTION_VIEW filter for the MIME type, so the app finds a
		// handler for that type.
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataType(type);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	/** The view of the activity's viewer fragment. */
	private static View content(Activity a) {
		// The first child of the fragment's root: a ViewPager in the viewer, a GridView in the
		// index.
		return ((ViewGroup) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.viewer_fragment).getView()).getChildAt(0);
	}

	@Test
	public void viewerShowsPicturesWithActionBarMenuAndUp() throws Exception {
		login();
		// A pending transfer, so the transfers dialog has a row to show.
		CacheDatabase.getInstance(app()).addTransferItem(new TransferQueueItem(Uri.parse("file:///a.txt"), "text/plain", "a.txt", "r", 2L, false, false));
		final DocumentViewerActivity viewer = (DocumentViewerActivity) start(DocumentViewerActivity.class, "4").get();
		final ViewPager pager = (ViewPager) content(viewer);
		final File cached = new CacheFileIdentificator("images", "4", ViewerContext.UrlType.CONTENTS).getFile();
		// Waits for the pages beside the selected one and for the picture's download into the
		// cache.
		waitFor(() -> pager.getChildCount() > 1 && cached.exists());
		// Item 4 sits at index 1 of the folder; index 0 is sample.pdf.
		assertEquals(1, pager.getCurrentItem());
		ImageView page = null;
		// Keeps the last ImageView child of the pager.
		for (int i = 0; i < pager.getChildCount(); i++) {
			page = pager.getChildAt(i) instanceof ImageView ? (ImageView) pager.getChildAt(i) : page;
		}
		final ImageView image = page;
		waitFor(() -> image.getDrawable() != null);

		// A tap shows the action bar with the picture's name; three seconds of looper time hide it
		// again.
		image.performClick();
		assertTrue(viewer.getSupportActionBar().isShowing());
		assertEquals("photo.png", viewer.getSupportActionBar().getTitle());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertFalse(viewer.getSupportActionBar().isShowing());

		menu(viewer, R.id.menu_transfers);
		ShadowLooper.idleMainLooper();
		// The first row names the pending transfer added above.
		assertEquals("a.txt - Pending", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0));

		pager.setCurrentItem(0);
		assertEquals("sample.pdf", viewer.getSupportActionBar().getTitle());
		menu(viewer, R.id.menu_annotate);
		// Annotate copies the PDF to a local file and opens it in NewScribbleActivity through
		// local_uri.
		Intent scribble = started();
		assertEquals(NewScribbleActivity.class.getName(), scribble.getComponent().getClassName());
		assertTrue(new File(scribble.getStringExtra("local_uri")).exists());
		handles("application/pdf");
		menu(viewer, R.id.menu_open_with);
		// Open with wraps a view intent for sample.pdf in a chooser.
		assertEquals("sample.pdf", ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getData().getLastPathSegment());

		menu(viewer, android.R.id.home);
		// Up leaves the folder's id and label in the result.
		assertEquals("2", shadowOf(viewer).getResultIntent().getStringExtra("parent_id"));
		assertEquals("Documents", shadowOf(viewer).getResultIntent().getStringExtra("parent_label"));

		menu(viewer, R.id.menu_logout);
		// button1 is the positive button of the logout confirmation.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void indexDownloadsADocumentAndOffersItToAnotherApp() throws Exception {
		login();
		handles("text/plain");
		Activity index = start(DocumentViewerIndexActivity.class, "5").get();
		final GridView grid = (GridView) content(index);
		waitFor(() -> grid.getAdapter() != null);
		// notes.txt is at position 2 of the grid.
		assertEquals("notes.txt", grid.getAdapter().getItem(2));
		grid.performItemClick(null, 2, 0);
		// A progress dialog is shown while the document downloads.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("notes.txt", view.getData().getLastPathSegment());
		// The view intent goes to the package registered by handles.
		assertEquals("org.example.viewer", view.getPackage());

		// No registered app handles item 1, so a toast tells the user.
		grid.performItemClick(null, 1, 0);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app().getString(R.string.info_could_not_find_application), ShadowToast.getTextOfLatestToast());

		// An unreachable server URL makes the download fail, and a dialog with the
		// conversion-failed title is shown.
		Model.serverUrl = "https://localhost:1";
		grid.performItemClick(null, 2, 0);
		final String failed = app().getString(R.string.scribble_conversion_failed_title);
		waitFor(() -> failed.equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
	}

	@Test
	public void editedDocumentIsUploadedWhenTheViewerResumes() throws Exception {
		login();
		handles("text/plain");
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), DocumentViewerIndexActivity.class);
		// The upload queue checks the running tasks, so the index screen is put on top.
		shadowOf((ActivityManager) app().getSystemService(Activity.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		ActivityController<? extends Activity> index = start(DocumentViewerIndexActivity.class, "5");
		final GridView grid = (GridView) content(index.get());
		waitFor(() -> grid.getAdapter() != null);
		grid.performItemClick(null, 2, 0);
		started();
		// Resuming while the file is unchanged queues no upload.
		index.pause().resume();
		final CacheDatabase db = CacheDatabase.getInstance(app());
		assertTrue(db.getTransferItems().isEmpty());

		// Changing the editing copy makes the next resume queue its upload.
		FileUtils.writeStringToFile(CacheFileIdentificator.getFileForEditing("5", "2", "notes.txt"), "edited", "UTF-8");
		index.pause().resume();
		waitFor(() -> db.getTransferItems().get(0).getState() == TransferQueueItem.TransferState.Completed);
		ContainerModel folder = ContainerModel.getContainerModel(InterfaceModel.getInterfaceModel(), "2");
		folder.loadModel();
		String uploaded = null;
		for (ItemDefinition item : folder.getViewerContext().getItems()) {
			// The edited copy is uploaded under a new name that carries the user name.
			if (item.getLabel().equals("notes (demo).txt")) {
				String url = InterfaceModel.getInterfaceModel().getContentsUrl(item.getId());
				uploaded = IOUtils.toString(NetworkUtilities.openConnection(url).getInputStream(), "UTF-8");
			}
		}
		assertEquals("edited", uploaded);
	}

	@Test
	public void failedReloginLogsTheViewersOut() throws Exception {
		login();
		// An expired session with a wrong stored password fails the relogin: the viewer finishes
		// and LoginActivity starts, with no toast.
		expireSession();
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("password", "wrong").commit();
		Activity viewer = start(DocumentViewerActivity.class, "4").get();
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(viewer.isFinishing());
		assertNull(ShadowToast.getLatestToast());

		login();
		expireSession();
		// A minimum version of 1000 makes the relogin fail as app too old, which is also shown as
		// a toast.
		server.minVersion = 1000;
		Activity index = start(DocumentViewerIndexActivity.class, "5").get();
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(index.isFinishing());
		assertEquals(app().getString(R.string.login_activity_app_too_old), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsDialogOpensAFileOfTheDownloadFolder() throws Exception {
		login();
		handles("text/plain");
		// Lets txt resolve to text/plain, the type handles registered.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		File folder = new File(Environment.getExternalStorageDirectory(), "Download");
		// With no Download folder the menu item shows no dialog fragment.
		FileUtils.deleteQuietly(folder);
		FragmentActivity index = (FragmentActivity) start(DocumentViewerIndexActivity.class, "5").get();
		menu(index, R.id.menu_downloads);
		ShadowLooper.idleMainLooper();
		assertNull(index.getSupportFragmentManager().findFragmentByTag("downloads_dialog"));

		// One file in the folder, so the dialog has a row at position 0.
		FileUtils.writeStringToFile(new File(folder, "a.txt"), "a", "UTF-8");
		menu(index, R.id.menu_downloads);
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// Clicking that row opens a.txt through a chooser.
		Intent view = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("a.txt", view.getData().getLastPathSegment());
	}
}

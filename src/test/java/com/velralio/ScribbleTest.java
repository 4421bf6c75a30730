/*
 * Robolectric tests of the PDF scribble screens against the server set up by ServiceTest. A PDF
 * tapped in the Documents folder is opened, drawn on with pen and highlight, undone once and
 * uploaded when up is pressed, then reopened and printed. Other tests reopen a cached copy, show a
 * failed download, and turn a camera photo into a new scribble. The helpers fake touch strokes,
 * tap list items, open the scribble screen from the tap's intent and download an uploaded file
 * back for PDFBox checks.
 */
package com.velralio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velralio.activities.MainActivity;
import com.velralio.activities.NewScribbleActivity;
import com.velralio.activities.ScribbleActivity;
import com.velralio.activities.WebPageActivity;
import com.velralio.client.json.ItemDefinition;
import com.velralio.model.ContainerModel;
import com.velralio.model.InterfaceModel;
import com.velralio.tasks.ScribbleLoaderThread;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import soldebex.PDF.PDFViewCtrl;

public class ScribbleTest extends ServiceTest {

	/**
	 * Opens file fileid of folder 2 as sample.pdf, allowed to be changed and scribbled on, without
	 * going through the list.
	 */
	private static Intent intent(String fileid) {
		return new Intent(app(), ScribbleActivity.class).putExtra("url", InterfaceModel.getInterfaceModel().getContentsUrl(fileid)).putExtra("fileid", fileid)
				.putExtra("parentid", "2").putExtra("filename", "sample.pdf").putExtra("canModify", true).putExtra("scribbleEnabled", true);
	}

	/**
	 * Sends one gesture: the first pair as DOWN, the last as UP, the rest as MOVE; (10,10, 40,60,
	 * 80,20) gives DOWN(10,10), MOVE(40,60), UP(80,20). A single pair sends only DOWN, so nothing
	 * is drawn.
	 */
	private static void stroke(PDFViewCtrl v, float... xy) {
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[i], xy[i + 1], 0));
		}
	}

	/** Logs in and lets the upload queue see a task on top, as a device has. */
	@Before
	public void loginOnDevice() {
		login();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), ScribbleActivity.class);
		// The ActivityManager shadow reports just this task as running.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Taps the item of that label once the list shows it; returns what that started for a result. */
	private static ShadowActivity.IntentForResult tap(MainActivity main, String label) throws Exception {
		final ListView list = (ListView) main.findViewById(R.id.folder_list);
		// The list loads in the background, so this waits until the label is in the adapter before
		// clicking it.
		waitFor(() -> list.getAdapter() != null && ((ArrayAdapter<String>) list.getAdapter()).getPosition(label) >= 0);
		list.performItemClick(null, ((ArrayAdapter<String>) list.getAdapter()).getPosition(label), 0);
		shadowOf(main).getNextStartedActivity(); // the same start, kept as a plain one too
		// Null when the tap only changed the folder shown instead of starting an activity for a
		// result.
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** The launcher showing the Documents folder, tapped in the root. */
	private static MainActivity documents() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Tapping a folder just changes the listing, so nothing is started for a result.
		assertNull(tap(main, "Documents"));
		return main;
	}

	/** The scribble screen that the tap started, once its PDF is loaded, with the pen picked. */
	private static ScribbleActivity open(ShadowActivity.IntentForResult tapped) throws Exception {
		assertEquals(ScribbleActivity.REQUEST_CODE, tapped.requestCode);
		ScribbleActivity a = Robolectric.buildActivity(ScribbleActivity.class, tapped.intent).setup().get();
		// The PDF is downloaded in the background; drawing before the local file exists would find
		// no document.
		waitFor(() -> a.getScribbleFragment().getLocalPdf() != null);
		a.findViewById(R.id.scribble_pen).performClick();
		return a;
	}

	/** Waits for the upload queue to finish and loads the PDF of that name from folder 2 of the service. */
	private static PDDocument uploaded(String label) throws Exception {
		// Waits until the upload queue is done, reloads folder 2 and downloads the matching item
		// with ScribbleLoaderThread; returns null when no item has that label.
		waitFor(() -> ((AndroidApplication) app()).transferQueueThread == null);
		ContainerModel folder = ContainerModel.getContainerModel(InterfaceModel.getInterfaceModel(), "2");
		folder.loadModel();
		for (ItemDefinition item : folder.getViewerContext().getItems()) {
			if (item.getLabel().equals(label)) {
				// Its rcid is checked against the text null, not against a null reference.
				assertNotEquals("null", item.getRcid());
				String url = InterfaceModel.getInterfaceModel().getContentsUrl(item.getId());
				ScribbleLoaderThread loader = new ScribbleLoaderThread(null, label, null, null, item.getId(), "2", url);
				// run() is called directly, so the download finishes on this thread before getFile
				// is read.
				loader.run();
				return Loader.loadPDF(loader.getFile());
			}
		}
		return null;
	}

	@Test
	public void pdfTappedInTheListIsAnnotatedUploadedOnUpThenPrinted() throws Exception {
		MainActivity main = documents();
		ShadowActivity.IntentForResult tapped = tap(main, "sample.pdf");
		ScribbleActivity a = open(tapped);
		// The progress dialog of the download is still the latest dialog after loading.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		PDFViewCtrl v = find(a.getWindow().getDecorView(), PDFViewCtrl.class);
		stroke(v, 10, 10, 40, 60, 80, 20);
		stroke(v, 90, 90, 120, 120); // the pen has left after its stroke
		a.findViewById(R.id.scribble_highlight).performClick();
		stroke(v, 10, 100, 200, 100);
		stroke(v, 10, 150, 200, 150);
		// Three annotations: the first pen stroke and both highlight strokes, so index 0 is the
		// pen and index 2 the last highlight.
		List<PDAnnotation> annots = v.getDoc().getPage(0).getAnnotations();
		assertEquals(3, annots.size());
		PDAnnotationInk pen = (PDAnnotationInk) annots.get(0), highlight = (PDAnnotationInk) annots.get(2);
		// The highlight is drawn eight times wider and translucent, while the pen stays fully
		// opaque.
		assertTrue(highlight.getBorderStyle().getWidth() > pen.getBorderStyle().getWidth());
		assertTrue(highlight.getConstantOpacity() < 1 && pen.getConstantOpacity() == 1);
		// Undo removes the last added annotation, leaving two.
		menu(a, R.id.scribble_undo);
		assertEquals(2, v.getAnnotCount());

		// Up finishes the scribble screen with a result that starts the upload.
		menu(a, android.R.id.home);
		assertTrue(a.isFinishing());
		main.onBackPressed(); // the list shows another folder: the result shows the PDF's again
		waitFor(() -> main.getTitle().toString().equals("Home"));
		// The result from up makes MainActivity show the PDF's folder again and queue the upload.
		shadowOf(main).receiveResult(tapped.intent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		waitFor(() -> main.getTitle().toString().equals("Documents"));
		// The uploaded copy has two annotations, so the undone stroke is not saved.
		assertEquals(2, uploaded("sample.pdf").getPage(0).getAnnotations().size());

		a = open(tap(main, "sample.pdf"));
		// One stroke changes the document before printing.
		stroke(find(a.getWindow().getDecorView(), PDFViewCtrl.class), 10, 10, 40, 60);
		menu(a, R.id.scribble_print);
		assertTrue(a.isFinishing());
		// Printing finishes the scribble screen and starts the print page from MainActivity, not
		// at once, so this waits for it.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent print = shadowOf(main).getNextStartedActivity();
		WebPageActivity web = Robolectric.buildActivity(WebPageActivity.class, print).setup().get();
		// The print page of file id 3 on the server is loaded in the web view.
		assertEquals(server.getUrl() + "/print/3", shadowOf(find(web.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		shadowOf(web).clickMenuItem(android.R.id.home);
		assertTrue(web.isFinishing());
	}

	@Test
	public void unchangedBackDeletesTheCopyAndAFailedDownloadIsShown() throws Exception {
		// A copy of the sample in the cache, given as the file to reopen, so nothing is downloaded
		// and no progress dialog appears.
		File copy = new File(app().getCacheDir(), "copy.pdf");
		FileUtils.copyFile(new File("stubs/server/data/sample.pdf"), copy);
		ScribbleActivity a = Robolectric.buildActivity(ScribbleActivity.class, intent("3").putExtra("fileToReopen", copy.getPath())).setup().get();
		assertEquals(copy, a.getScribbleFragment().getLocalPdf());
		assertNull(ShadowDialog.getLatestDialog());
		a.onBackPressed();
		// Back without changes finishes and deletes the reopened copy.
		assertTrue(a.isFinishing() && !copy.exists());

		// Id 99 is not on the server: the download fails, an alert is shown and no local PDF is
		// set.
		ScribbleActivity missing = Robolectric.buildActivity(ScribbleActivity.class, intent("99")).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertNull(missing.getScribbleFragment().getLocalPdf());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void newScribbleFromTheMenuTurnsACameraScanIntoAGreyPage() throws Exception {
		// Inserting a MediaStore row yields the file path in its DATA column, where the photo is
		// written.
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
		Cursor c = app().getContentResolver().query(app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row),
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		c.moveToFirst();
		File photo = new File(c.getString(0));
		photo.getParentFile().mkdirs();
		// A 60 by 40 all-red JPEG at that path is taken as the camera's picture.
		Bitmap red = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(photo);
		red.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		MainActivity main = documents();
		menu(main, R.id.menu_new_scribble);
		Intent scribble = shadowOf(main).getNextStartedActivity();
		// The new scribble's file name is chosen by MainActivity and read back to find the upload
		// later.
		String name = scribble.getStringExtra("filename");
		NewScribbleActivity a = Robolectric.buildActivity(NewScribbleActivity.class, scribble).setup().get();
		a.findViewById(R.id.scribble_pen).performClick();
		stroke(find(a.getWindow().getDecorView(), PDFViewCtrl.class), 10, 10, 40, 60); // no page yet: nothing happens
		menu(a, R.id.scribble_scan);
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera returns OK with no data, so the photo is read from the file written above.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);

		menu(a, R.id.scribble_save);
		assertTrue(a.isFinishing());
		tap(main, name); // the queue reloads the folder shown
		PDDocument scan = uploaded(name);
		// The scan is saved as a one-page PDF.
		assertEquals(1, scan.getNumberOfPages());
		PDResources res = scan.getPage(0).getResources();
		// Reads the centre pixel, (30,20), of the page's first image.
		int rgb = ((PDImageXObject) res.getXObject(res.getXObjectNames().iterator().next())).getImage().getRGB(30, 20);
		int grey = 255 * 30 / 100; // pure red's luminance
		// Checks the blue, green and red bytes (shifts 0, 8 and 16) each against 255 * 30 / 100 =
		// 76, within 6 for JPEG and conversion error.
		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals(grey, rgb >> shift & 255, 6);
		}
	}
}

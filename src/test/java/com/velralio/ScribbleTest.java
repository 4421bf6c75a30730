package com.velralio;

import static org.junit.Assert.assertEquals;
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
import android.view.ViewGroup;

import com.velralio.activities.NewScribbleActivity;
import com.velralio.activities.ScribbleActivity;
import com.velralio.client.json.ItemDefinition;
import com.velralio.fragments.ScribbleFragment;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import soldebex.PDF.PDFViewCtrl;

public class ScribbleTest extends ServiceTest {

	private static Intent intent(String fileid) {
		return new Intent(app(), ScribbleActivity.class).putExtra("url", InterfaceModel.getInterfaceModel().getContentsUrl(fileid)).putExtra("fileid", fileid)
				.putExtra("parentid", "2").putExtra("filename", "sample.pdf").putExtra("canModify", true).putExtra("scribbleEnabled", true);
	}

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
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Waits for the upload queue to finish and loads the PDF of that name from folder 2 of the service. */
	private static PDDocument uploaded(String label) throws Exception {
		waitFor(() -> ((AndroidApplication) app()).transferQueueThread == null);
		ContainerModel folder = ContainerModel.getContainerModel(InterfaceModel.getInterfaceModel(), "2");
		folder.loadModel();
		for (ItemDefinition item : folder.getViewerContext().getItems()) {
			if (item.getLabel().equals(label)) {
				String url = InterfaceModel.getInterfaceModel().getContentsUrl(item.getId());
				ScribbleLoaderThread loader = new ScribbleLoaderThread(null, label, null, null, item.getId(), "2", url);
				loader.run();
				return Loader.loadPDF(loader.getFile());
			}
		}
		return null;
	}

	@Test
	public void penHighlightUndoThenBackUploadsTheAnnotatedPdf() throws Exception {
		ScribbleActivity a = Robolectric.buildActivity(ScribbleActivity.class, intent("3").putExtra("rcid", "web")).setup().get();
		ScribbleFragment f = a.getScribbleFragment();
		waitFor(() -> f.getLocalPdf() != null);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		PDFViewCtrl v = (PDFViewCtrl) ((ViewGroup) ((ViewGroup) f.getView()).getChildAt(0)).getChildAt(1);
		a.findViewById(R.id.scribble_pen).performClick();
		stroke(v, 10, 10, 40, 60, 80, 20);
		stroke(v, 90, 90, 120, 120); // the pen has left after its stroke
		a.findViewById(R.id.scribble_highlight).performClick();
		stroke(v, 10, 100, 200, 100);
		stroke(v, 10, 150, 200, 150);
		List<PDAnnotation> annots = v.getDoc().getPage(0).getAnnotations();
		assertEquals(3, annots.size());
		PDAnnotationInk pen = (PDAnnotationInk) annots.get(0), highlight = (PDAnnotationInk) annots.get(2);
		assertTrue(highlight.getBorderStyle().getWidth() > pen.getBorderStyle().getWidth());
		assertTrue(highlight.getConstantOpacity() < 1 && pen.getConstantOpacity() == 1);
		a.findViewById(R.id.scribble_undo).performClick();
		assertEquals(2, v.getAnnotCount());

		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertEquals(2, uploaded("sample.pdf").getPage(0).getAnnotations().size());
	}

	@Test
	public void unchangedBackDeletesTheCopyAndAFailedDownloadIsShown() throws Exception {
		File copy = new File(app().getCacheDir(), "copy.pdf");
		FileUtils.copyFile(new File("stubs/server/data/sample.pdf"), copy);
		ScribbleActivity a = Robolectric.buildActivity(ScribbleActivity.class, intent("3").putExtra("fileToReopen", copy.getPath())).setup().get();
		assertEquals(copy, a.getScribbleFragment().getLocalPdf());
		assertNull(ShadowDialog.getLatestDialog());
		a.onBackPressed();
		assertTrue(a.isFinishing() && !copy.exists());

		ScribbleActivity missing = Robolectric.buildActivity(ScribbleActivity.class, intent("99")).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertNull(missing.getScribbleFragment().getLocalPdf());
	}

	@Test
	public void cameraScanBecomesAGreyPageOfTheUploadedNewScribble() throws Exception {
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
		Cursor c = app().getContentResolver().query(app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row),
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		c.moveToFirst();
		File photo = new File(c.getString(0));
		photo.getParentFile().mkdirs();
		Bitmap red = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(photo);
		red.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Intent i = new Intent(app(), NewScribbleActivity.class).putExtra("newScribble", true).putExtra("filename", "scan.pdf").putExtra("parentid", "2");
		NewScribbleActivity a = Robolectric.buildActivity(NewScribbleActivity.class, i).setup().get();
		a.findViewById(R.id.scribble_scan).performClick();
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);

		a.findViewById(R.id.scribble_save).performClick();
		assertTrue(a.isFinishing());
		PDDocument scan = uploaded("scan.pdf");
		assertEquals(1, scan.getNumberOfPages());
		PDResources res = scan.getPage(0).getResources();
		int rgb = ((PDImageXObject) res.getXObject(res.getXObjectNames().iterator().next())).getImage().getRGB(30, 20);
		assertTrue(Math.abs((rgb >> 16 & 255) - (rgb & 255)) < 4);
	}
}

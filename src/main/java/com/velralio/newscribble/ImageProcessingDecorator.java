/*
 * Turns the newest camera picture into a grey JPEG page and appends it to the scribble's PDF view.
 * readImageNameFromMediaStore finds the file. processImageScan decodes it, greys it, writes a
 * temporary JPEG in the cache directory, appends that as a page and deletes it. Any IOException,
 * including no picture at all or a file that cannot be decoded, shows a toast instead.
 */
package com.velralio.newscribble;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.Toast;

import com.velralio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import soldebex.PDF.PDFViewCtrl;

/** Turns camera scans into pages of the new scribble. */
public class ImageProcessingDecorator {
	private final Context context;
	private final PDFViewCtrl pdfViewCtrl;

	public ImageProcessingDecorator(Context context, PDFViewCtrl pdfViewCtrl) {
		this.context = context;
		this.pdfViewCtrl = pdfViewCtrl;
	}

	/** The file of the newest image in MediaStore, where the camera put its picture; null if none. */
	public String readImageNameFromMediaStore() {
		Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media._ID + " DESC");
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** Turns the image grey, saves it as JPEG and appends it as a page. */
	public void processImageScan(String path, boolean fromGallery) {
		try {
			if (path == null) {
				throw new IOException("no image in MediaStore");
			}
			Bitmap scan = BitmapFactory.decodeFile(path);
			if (scan == null) {
				throw new IOException("not an image: " + path);
			}
			int w = scan.getWidth(), h = scan.getHeight();
			int[] px = new int[w * h];
			scan.getPixels(px, 0, w, 0, 0, w, h);
			for (int i = 0; i < px.length; i++) {
				// Weights red, green and blue at 30, 59 and 11 percent with integer division, e.g.
				// (200, 100, 50) gives (6000 + 5900 + 550) / 100 = 124. White stays 255, so the
				// value never leaves 0..255.
				int g = (Color.red(px[i]) * 30 + Color.green(px[i]) * 59 + Color.blue(px[i]) * 11) / 100;
				px[i] = Color.rgb(g, g, g);
			}
			File jpeg = new File(context.getCacheDir(), "scan.jpg");
			OutputStream out = new FileOutputStream(jpeg);
			try {
				// Compresses as JPEG at quality 85. The stream is closed in finally even when
				// compress fails.
				Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 85, out);
			} finally {
				out.close();
			}
			pdfViewCtrl.appendImagePage(jpeg);
			// Deleted once appended; every scan reuses the same file name.
			jpeg.delete();
		} catch (IOException e) {
			Toast.makeText(context, R.string.scribble_scan_failed, Toast.LENGTH_LONG).show();
		}
	}
}

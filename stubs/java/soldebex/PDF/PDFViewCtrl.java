// Stand-in for the PDF SDK's view (a renderer, not served by any registry): PDFBox opens, annotates and saves.
package soldebex.PDF;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

/** Draws the current page as a white sheet with its ink strokes, fitted into the view. */
public class PDFViewCtrl extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PDDocument doc;
	private int page;

	public PDFViewCtrl(Context context) {
		super(context);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	/** Opens the file's bytes, so that saving over the file is safe. */
	public void openPDF(File file) throws IOException {
		show(Loader.loadPDF(FileUtils.readFileToByteArray(file)), 0);
	}

	public void newDocument() {
		show(new PDDocument(), 0);
	}

	public PDDocument getDoc() {
		return doc;
	}

	private void show(PDDocument doc, int page) {
		this.doc = doc;
		this.page = page;
		invalidate();
	}

	private PDPage current() {
		return doc.getPage(page);
	}

	private float scale() {
		PDRectangle box = current().getMediaBox();
		return getWidth() * getHeight() == 0 ? 1 : Math.min(getWidth() / box.getWidth(), getHeight() / box.getHeight());
	}

	public int getAnnotCount() throws IOException {
		return current().getAnnotations().size();
	}

	/** Adds the stroke (view x, y pairs) to the current page as an ink annotation of the colour (with alpha) and width. */
	public PDAnnotation addInk(float[] xy, int color, float width) throws IOException {
		PDRectangle box = current().getMediaBox();
		float s = scale();
		float[] p = new float[xy.length];
		for (int i = 0; i < p.length; i += 2) {
			p[i] = box.getLowerLeftX() + xy[i] / s;
			p[i + 1] = box.getUpperRightY() - xy[i + 1] / s;
		}
		PDAnnotationInk ink = new PDAnnotationInk();
		ink.setInkList(new float[][] { p });
		ink.setColor(new PDColor(new float[] { Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f },
				PDDeviceRGB.INSTANCE));
		ink.setConstantOpacity(Color.alpha(color) / 255f);
		PDBorderStyleDictionary border = new PDBorderStyleDictionary();
		border.setWidth(width);
		ink.setBorderStyle(border);
		ink.constructAppearances(doc);
		List<PDAnnotation> annots = current().getAnnotations();
		annots.add(ink);
		current().setAnnotations(annots);
		invalidate();
		return ink;
	}

	public void removeAnnot(PDAnnotation annot) throws IOException {
		for (PDPage p : doc.getPages()) {
			List<PDAnnotation> annots = p.getAnnotations();
			if (annots.remove(annot)) {
				p.setAnnotations(annots);
			}
		}
	}

	/** Appends a page that holds the image file and shows it. */
	public void appendImagePage(File image) throws IOException {
		PDImageXObject img = PDImageXObject.createFromFileByExtension(image, doc);
		PDPage p = new PDPage(new PDRectangle(img.getWidth(), img.getHeight()));
		doc.addPage(p);
		try (PDPageContentStream content = new PDPageContentStream(doc, p)) {
			content.drawImage(img, 0, 0);
		}
		show(doc, doc.getNumberOfPages() - 1);
	}

	public void save(File file) throws IOException {
		doc.save(file);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (doc == null || doc.getNumberOfPages() == 0) {
			return;
		}
		PDRectangle box = current().getMediaBox();
		float s = scale();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, box.getWidth() * s, box.getHeight() * s, paint);
		paint.setStyle(Paint.Style.STROKE);
		try {
			for (PDAnnotation a : current().getAnnotations()) {
				if (a instanceof PDAnnotationInk) {
					PDAnnotationInk ink = (PDAnnotationInk) a;
					paint.setColor(ink.getColor() == null ? Color.BLACK : 0xff000000 | ink.getColor().toRGB());
					paint.setAlpha((int) (ink.getConstantOpacity() * 255));
					paint.setStrokeWidth((ink.getBorderStyle() == null ? 1 : ink.getBorderStyle().getWidth()) * s);
					for (float[] p : ink.getInkList()) {
						Path path = new Path();
						for (int i = 0; i + 1 < p.length; i += 2) {
							float x = (p[i] - box.getLowerLeftX()) * s, y = (box.getUpperRightY() - p[i + 1]) * s;
							if (i == 0) {
								path.moveTo(x, y);
							} else {
								path.lineTo(x, y);
							}
						}
						canvas.drawPath(path, paint);
					}
				}
			}
		} catch (IOException e) {
			// an unreadable annotation: the sheet stays as drawn
		}
	}
}

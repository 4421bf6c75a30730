// Stand-in for the PDF SDK's view (a renderer, not served by any registry).
package soldebex.PDF;

import android.content.Context;
import android.view.View;

public class PDFViewCtrl extends View {
	public PDFViewCtrl(Context context) {
		super(context);
	}
}

// Stand-in for httpclientandroidlib's InputStreamBody (not served by any registry): a stream with
// its MIME type and file name, written as the file part of a multipart upload.
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class InputStreamBody {
	private final InputStream in;
	private final String mimeType;
	private final String filename;

	public InputStreamBody(InputStream in, String mimeType, String filename) {
		this.in = in;
		this.mimeType = mimeType;
		this.filename = filename;
	}

	public InputStreamBody(InputStream in, String filename) {
		this(in, "application/octet-stream", filename);
	}

	public InputStream getInputStream() {
		return in;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getFilename() {
		return filename;
	}

	public void writeTo(OutputStream out) throws IOException {
		IOUtils.copy(in, out);
	}
}

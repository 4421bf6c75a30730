/*
 * Downloads a document to a cache file chosen by its id and reports the outcome. open then passes
 * the file and the fragment's arguments to the activity, which shows it. The file is fixed in the
 * constructor, so getFile works before, during and after the run.
 */
package com.velralio.tasks;

import com.velralio.client.NetworkUtilities;
import com.velralio.client.cache.CacheFileIdentificator;
import com.velralio.client.json.ViewerContext;
import com.velralio.fragments.IOpenEditImpl;

import java.io.File;

/** Downloads a PDF into the cache for annotation and reports progress and the outcome to the callback. */
public class ScribbleLoaderThread extends LoaderThread {
	private final String filename;
	private final String mimetype;
	private final String rcid;
	private final String fileid;
	private final String parentid;
	private final String url;
	private final File file;

	public ScribbleLoaderThread(IOpenEditFragment callback, String filename, String mimetype, String rcid, String fileid, String parentid, String url) {
		super(callback);
		this.filename = filename;
		this.mimetype = mimetype;
		this.rcid = rcid;
		this.fileid = fileid;
		this.parentid = parentid;
		this.url = url;
		this.file = new CacheFileIdentificator("pdf", fileid, ViewerContext.UrlType.CONTENTS).getFile();
	}

	@Override
	public void run() {
		// The download's boolean becomes SUCCESS or FAILED; nothing else is done with the file
		// here.
		finished(NetworkUtilities.download(url, file, this));
	}

	/** Opens the loaded file in the activity's scribble. */
	public void open(IOpenEditImpl.IOpenEditActivity activity) {
		activity.openPdfFile(url, file, filename, parentid, null, fileid, rcid, mimetype, false, true, null, false);
	}

	public File getFile() {
		return file;
	}
}

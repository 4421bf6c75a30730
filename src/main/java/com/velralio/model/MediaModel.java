/*
 * Immutable value holding a document's id, folder id, file name and MIME type.
 * OpenEditLoaderThread uses the id, folder and name to choose the edit file and to record the
 * lock.
 */
package com.velralio.model;

/** A document to be opened: its id, folder, file name and type. */
public class MediaModel {
	private final String definitionId;
	private final String parentId;
	private final String filename;
	private final String mimeType;

	public MediaModel(String definitionId, String parentId, String filename, String mimeType) {
		this.definitionId = definitionId;
		this.parentId = parentId;
		this.filename = filename;
		this.mimeType = mimeType;
	}

	public String getDefinitionId() {
		return definitionId;
	}

	public String getParentId() {
		return parentId;
	}

	public String getFilename() {
		return filename;
	}

	public String getMimeType() {
		return mimeType;
	}
}

package com.velralio.client;

import android.net.Uri;

/** A file waiting in, or gone through, the upload queue. */
public class TransferQueueItem {
	public enum TransferState { Pending, Transfering, Completed, Failed }

	private Long id;
	private final Uri sourceUri;
	private final String mimeType;
	private String label;
	private final String remoteClientId;
	private final Long folderId;
	private final boolean unique;
	private final boolean print;
	private TransferState state = TransferState.Pending;
	private int failCount;
	private boolean edited;

	public TransferQueueItem(Uri sourceUri, String mimeType, String label, String remoteClientId, Long folderId, boolean unique, boolean print) {
		this.sourceUri = sourceUri;
		this.mimeType = mimeType;
		this.label = label;
		this.remoteClientId = remoteClientId;
		this.folderId = folderId;
		this.unique = unique;
		this.print = print;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Uri getSourceUri() {
		return sourceUri;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getRemoteClientId() {
		return remoteClientId;
	}

	public Long getFolderId() {
		return folderId;
	}

	public boolean isUnique() {
		return unique;
	}

	public boolean isPrint() {
		return print;
	}

	public TransferState getState() {
		return state;
	}

	public void setState(TransferState state) {
		this.state = state;
	}

	public int getFailCount() {
		return failCount;
	}

	public void setFailCount(int failCount) {
		this.failCount = failCount;
	}

	public void setEdited(boolean edited) {
		this.edited = edited;
	}
}

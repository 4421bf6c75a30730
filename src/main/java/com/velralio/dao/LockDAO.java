/*
 * Holds one file opened for editing in another app: its local path, its service ids and a content
 * hash that a caller can compare and replace. Equality and hashing use the path alone, so a set or
 * map of these holds one entry per path.
 */
package com.velralio.dao;

/** A document downloaded for editing in another app, with the MD5 of its contents when opened. */
public class LockDAO {
	private final String path;
	private final String fileId;
	private final String parentId;
	private String hash;
	/**
	 * Every new lock starts as edited; only setEdited changes it.
	 */
	private boolean edited = true;

	public LockDAO(String path, String fileId, String parentId, String hash) {
		this.path = path;
		this.fileId = fileId;
		this.parentId = parentId;
		this.hash = hash;
	}

	public String getPath() {
		return path;
	}

	public String getFileId() {
		return fileId;
	}

	public String getParentId() {
		return parentId;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public boolean isEdited() {
		return edited;
	}

	public void setEdited(boolean edited) {
		this.edited = edited;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LockDAO && path.equals(((LockDAO) o).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}
}

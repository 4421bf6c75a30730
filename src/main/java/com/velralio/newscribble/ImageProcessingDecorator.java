package com.velralio.newscribble;

/** Turns camera scans into pages of the new scribble. */
public class ImageProcessingDecorator {
	public String readImageNameFromMediaStore() {
		return null;
	}

	public void processImageScan(String path, boolean fromGallery) {
	}
}

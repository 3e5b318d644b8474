/*
 * Keeps the id and file paths of the photo being framed in one lazily created singleton, so the
 * screens share them through getContext(). getImageOrientation turns the original file's EXIF
 * orientation tag into a rotation in degrees. The fields start null and change only through the
 * setters; only the creation of the instance is synchronized.
 */
package com.taldetor.android;

import android.media.ExifInterface;

/**
 * The photo being framed: its id and paths, shared by the screens.
 */
public class PhotoContext {

	private static PhotoContext context = null;

	private String imageId = null;
	private String originalImagePath = null;
	private String recentImagePath = null;

	private PhotoContext() {
	}

	/**
	 * Synchronized so that two threads asking first cannot create two instances.
	 */
	public static synchronized PhotoContext getContext() {
		if (context == null) {
			context = new PhotoContext();
		}
		return context;
	}

	/**
	 * The rotation in degrees the original image needs, read from its EXIF orientation; 0 when
	 * unknown.
	 */
	public int getImageOrientation() {
		if (originalImagePath == null) {
			return 0;
		}
		try {
			ExifInterface exif = new ExifInterface(originalImagePath);
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			// Flipped or transposed orientations, and NORMAL (also the default when the tag is
			// absent), all give 0; only the three pure rotations are reported.
			default:
				return 0;
			}
		} catch (Exception e) {
			// A missing or unreadable file makes the ExifInterface constructor throw; the error is
			// logged and 0 returned, so callers never see an exception.
			L.e("PhotoContext.getImageOrientation() - cannot read EXIF of ", originalImagePath, e);
			return 0;
		}
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getOriginalImagePath() {
		return originalImagePath;
	}

	public void setOriginalImagePath(String originalImagePath) {
		this.originalImagePath = originalImagePath;
	}

	public String getRecentImagePath() {
		return recentImagePath;
	}

	public void setRecentImagePath(String recentImagePath) {
		this.recentImagePath = recentImagePath;
	}
}

package com.taldetor.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image files of the app. Every folder lives under external storage, in the folder named by
 * string image_dir.
 */
public class PhotoUtils {

	/**
	 * New size / old size of the last scale(Bitmap, int, int) call.
	 */
	public static float scale = 1f;

	/**
	 * Creates image_dir/dir under external storage and returns it.
	 */
	public static File createCustomDir(String dir, Context context) {
		File folder = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.image_dir) + "/" + dir);
		folder.mkdirs();
		return folder;
	}

	/**
	 * Deletes the files in relDir, a path relative to external storage.
	 */
	public static void clearDir(Context context, String relDir) {
		File[] files = new File(Environment.getExternalStorageDirectory(), relDir).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * File path of the image the picker returned. A content Uri without a readable file is
	 * copied into image_dir/cache_dir.
	 */
	public static String getRealPathFromAlbumPic(Activity activity, Intent data) {
		if (data == null || data.getData() == null)
			return null;

		Uri uri = data.getData();
		if ("file".equals(uri.getScheme()))
			return uri.getPath();

		String path = null;
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0)
				path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		} catch (Exception e) {
			L.e("PhotoUtils.getRealPathFromAlbumPic() query failed ", uri, e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		if (path == null || !new File(path).canRead()) {
			try {
				File file = writeSdCard(activity, activity.getString(R.string.cache_dir), "pick_" + System.currentTimeMillis(),
						activity.getContentResolver().openInputStream(uri), false);
				path = (file != null) ? file.getAbsolutePath() : null;
			} catch (Exception e) {
				L.e("PhotoUtils.getRealPathFromAlbumPic() copy failed ", uri, e);
			}
		}
		return path;
	}

	/**
	 * The camera writes tmpFile. When it did not, the intent's Uri or its "data" bitmap is used.
	 */
	public static String getRealPathFromCameraPic(Activity activity, Intent data, File tmpFile) {
		if (tmpFile != null && tmpFile.length() > 0)
			return tmpFile.getAbsolutePath();

		if (data != null && data.getData() != null)
			return getRealPathFromAlbumPic(activity, data);

		if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
			File file = saveBitmapToSdCard(activity.getString(R.string.resent_dir), "" + System.currentTimeMillis(),
					(Bitmap) data.getExtras().get("data"), activity, null);
			return (file != null) ? file.getAbsolutePath() : null;
		}
		return null;
	}

	/**
	 * Decodes the file sampled down by powers of two while it stays at least width x height, then
	 * rotates it by orientation degrees.
	 */
	public static Bitmap getScaledBitmapFromRealPath(String path, int width, int height, int orientation) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int sample = 1;
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
			sample *= 2;

		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);

		if (bitmap != null && orientation % 360 != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (rotated != bitmap)
				bitmap.recycle();
			bitmap = rotated;
		}
		return bitmap;
	}

	/**
	 * A new bitmap fitted inside maxWidth x maxHeight, keeping the aspect ratio. The factor is
	 * left in the static field scale.
	 */
	public static Bitmap scale(Bitmap bitmap, int maxWidth, int maxHeight) {
		scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());

		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));

		Bitmap result = Bitmap.createScaledBitmap(bitmap, width, height, true);
		if (result == bitmap)
			result = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
		return result;
	}

	/**
	 * Writes the bitmap as image_dir/dir/name.png (or in the format given).
	 */
	public static File saveBitmapToSdCard(String dir, String name, Bitmap bitmap, Context context, Bitmap.CompressFormat format) {
		if (format == null)
			format = Bitmap.CompressFormat.PNG;

		File file = new File(createCustomDir(dir, context), name + "." + format.name().toLowerCase());
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(format, 100, out);
		} catch (IOException e) {
			L.e("PhotoUtils.saveBitmapToSdCard() failed ", file, e);
			file = null;
		} finally {
			close(out);
		}
		return file;
	}

	/**
	 * Copies the stream to image_dir/subDir/name (image_dir/name when subDir is null). A file added
	 * to the gallery is handed to the media scanner.
	 */
	public static File writeSdCard(Context context, String subDir, String name, InputStream in, boolean addToGallery) {
		File file = new File(createCustomDir(subDir != null ? subDir : "", context), name);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		} catch (IOException e) {
			L.e("PhotoUtils.writeSdCard() failed ", file, e);
			file = null;
		} finally {
			close(out);
			close(in);
		}

		if (file != null && addToGallery)
			MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, new String[] { "image/png" }, null);
		return file;
	}

	public static void openPhotoid(Activity activity, boolean track) {
		openApp(activity, "Photoid", track);
	}

	public static void openAndrawing(Activity activity, boolean track) {
		openApp(activity, "Andrawing", track);
	}

	/**
	 * Opens the apps portal listing for the app named by query, with this app as referrer.
	 */
	private static void openApp(Activity activity, String query, boolean track) {
		String appType = activity.getString(R.string.app_type);
		String appShortName = activity.getString(R.string.app_name_short);

		String url = SinContext.appsUrl + "?app_short_name=" + appShortName + "&app_type=" + appType + "&app_package="
				+ activity.getPackageName() + "&promoQuery=" + query + "&referrer=from%3D" + appType + "_" + appShortName
				+ "%26campaign%3Dpreview";
		NetUtils.openUrl(activity, url);

		if (track)
			SinContext.trackEvent("clicks", "open_" + query.toLowerCase(), "clicked");
	}

	private static void close(java.io.Closeable stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {
			L.e("PhotoUtils.close() failed ", e);
		}
	}
}

package com.velrilia.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velrilia.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's image loader with its display options, and bitmap helpers for photos taken or picked
 * by the user.
 */
public class ImageUitl {
	/** Longest side, in pixels, of a bitmap after zoomImg. */
	private static final int ZOOM_MAX_SIDE = 1024;

	/**
	 * Ready to use on first touch of this class: the static block below configures it with the
	 * running application.
	 */
	public static ImageLoader mImageLoader = ImageLoader.getInstance();

	/** Covers and other pictures. */
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_image)
			.showImageForEmptyUri(R.drawable.default_image)
			.showImageOnFail(R.drawable.default_image)
			.cacheInMemory(true).cacheOnDisk(true).build();

	/** User avatars. */
	public static DisplayImageOptions myOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.head_circle)
			.showImageForEmptyUri(R.drawable.head_circle)
			.showImageOnFail(R.drawable.head_circle)
			.cacheInMemory(true).cacheOnDisk(true).build();

	/** Photos users posted or picked. */
	public static DisplayImageOptions photoOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.photo_moren)
			.showImageForEmptyUri(R.drawable.photo_moren)
			.showImageOnFail(R.drawable.photo_moren)
			.cacheInMemory(true).cacheOnDisk(true)
			.considerExifParams(true).build();

	static {
		initImageLoader();
	}

	/**
	 * The app has no Application class, so the loader takes its context from the running
	 * application (ActivityThread.currentApplication, reached by reflection).
	 */
	private static synchronized void initImageLoader() {
		if (mImageLoader.isInited()) {
			return;
		}
		try {
			Context context = (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			if (context != null) {
				mImageLoader.init(ImageLoaderConfiguration.createDefault(context));
			}
		} catch (Exception e) {
			LogUtil.d("ImageUitl", "no application to configure the image loader: " + e);
		}
	}

	public static ImageLoader getImageLoader() {
		initImageLoader();
		return mImageLoader;
	}

	/**
	 * JPEG bytes at quality 60, small enough for share thumbnails; null (no thumbnail) when the
	 * picture could not be loaded, as the share dialogs allow.
	 */
	public static byte[] BitmapToBytes60(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
		return out.toByteArray();
	}

	/**
	 * Loads the picture on a worker thread, because loadImageSync blocks until it is loaded, and
	 * hands its BitmapToBytes60 bytes to handler as msg.obj. The bytes are taken before the bitmap
	 * is recycled, since only they are handed on.
	 */
	public static void loadBytes60(final String uri, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				Bitmap bmp = getImageLoader().loadImageSync(uri);
				byte[] thumbData = BitmapToBytes60(bmp);
				if (bmp != null) {
					bmp.recycle();
				}
				handler.sendMessage(handler.obtainMessage(0, thumbData));
			}
		}.start();
	}

	/**
	 * Writes the bitmap as a JPEG into the cache folder and returns the file, or null when it
	 * cannot be written.
	 */
	public static File bitmapToFile(Context context, Bitmap bitmap) {
		File file = new File(context.getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			return file;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * File path of an image Uri. A file Uri gives its path; a content Uri gives the media
	 * store's path, or else a copy in the cache folder. Null when it cannot be read.
	 */
	public static String getImageAbsolutePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		ContentResolver resolver = context.getContentResolver();
		try {
			Cursor cursor = resolver.query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						String path = cursor.getString(0);
						if (path != null && new File(path).canRead()) {
							return path;
						}
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			// no readable media store path, copy the content below
		}
		try {
			InputStream in = resolver.openInputStream(uri);
			if (in == null) {
				return null;
			}
			File file = new File(context.getCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
			FileUtils.copy(in, file);
			return file.getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Rotation in degrees (0, 90, 180 or 270) recorded in the image's EXIF data; 0 when there is
	 * none.
	 */
	public static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Returns the bitmap turned clockwise by angle degrees; the same bitmap when angle is 0.
	 */
	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		if (angle == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
				true);
	}

	/**
	 * Scales the bitmap down so its longest side is at most 1024 pixels; returns the same bitmap
	 * when it is already that small.
	 */
	public static Bitmap zoomImg(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int longest = Math.max(width, height);
		if (longest <= ZOOM_MAX_SIDE) {
			return bitmap;
		}
		float scale = (float) ZOOM_MAX_SIDE / longest;
		return Bitmap.createScaledBitmap(bitmap, Math.round(width * scale),
				Math.round(height * scale), true);
	}
}

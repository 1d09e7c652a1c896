package com.velrilia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Photos picked for the post being written: their bitmaps, file paths and the ids the server gave
 * the uploaded ones. Shared by the publish screens, the photo grid and the photo viewer.
 */
public class Bimp {
	/** Longest side, in pixels, of a bitmap from decodeBitmap. */
	private static final int MAX_SIDE = 1000;

	public static List<Bitmap> bmp = new ArrayList<Bitmap>();
	public static List<String> drr = new ArrayList<String>();
	public static List<String> photoIds = new ArrayList<String>();

	/**
	 * Decodes an image file, sampled down by powers of two until its longest side is at most
	 * 1000 pixels. Null when the file cannot be decoded.
	 */
	public static Bitmap decodeBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Forgets every picked photo, for when the post is sent or abandoned.
	 */
	public static void remove() {
		bmp.clear();
		drr.clear();
		photoIds.clear();
	}
}

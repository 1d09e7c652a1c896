package com.velrilia.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * Free bytes on external storage, or -1 when it is not mounted.
	 */
	public static long getAvailableExternalMemorySize() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return -1;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBytes();
	}

	/**
	 * Stores a finished download under its final name: a byte copy of fromFile into toFile.
	 */
	public static void saveFile(File fromFile, File toFile) throws IOException {
		copyFile(fromFile, toFile);
	}

	/**
	 * Copies fromFile into toFile, replacing toFile's content.
	 */
	public static void copyFile(File fromFile, File toFile) throws IOException {
		copy(new FileInputStream(fromFile), toFile);
	}

	/**
	 * Writes what the stream holds into toFile, replacing its content, and closes the stream.
	 */
	public static void copy(InputStream in, File toFile) throws IOException {
		try {
			OutputStream out = new FileOutputStream(toFile);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}

// Stand-in for ASimpleCache (org.afinal.simplecache.ACache), an outside library with no registry
// coordinates: a small working replacement written from this app's calls.
//
// A disk cache in the app's cache folder, getCacheDir()/ACache, one file per key. Each file holds
// the time it expires (8 bytes, milliseconds of System.currentTimeMillis(), 0 for never) and then
// the value: a PNG for a Bitmap, Java serialization for an object. An expired value reads as null
// and its file is deleted.
package org.afinal.simplecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ACache {

	private static final long NEVER = 0;

	private final File dir;

	private ACache(File dir) {
		this.dir = dir;
	}

	public static ACache get(Context context) {
		File dir = new File(context.getCacheDir(), "ACache");
		dir.mkdirs();
		return new ACache(dir);
	}

	/** A null value (an image that failed to load) is not kept. */
	public void put(String key, Bitmap value) {
		if (value == null) {
			file(key).delete();
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		value.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		write(key, NEVER, bytes.toByteArray());
	}

	public Bitmap getAsBitmap(String key) {
		byte[] bytes = read(key);
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** Keeps value for saveTime seconds. */
	public void put(String key, Serializable value, int saveTime) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
		} catch (IOException e) {
			return;
		}
		write(key, System.currentTimeMillis() + saveTime * 1000L, bytes.toByteArray());
	}

	public Object getAsObject(String key) {
		byte[] bytes = read(key);
		if (bytes == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException | ClassNotFoundException e) {
			return null;
		}
	}

	/** Writes a whole file beside the old one, then puts it in its place. */
	private void write(String key, long expires, byte[] value) {
		File file = file(key);
		File tmp = new File(dir, file.getName() + "." + Thread.currentThread().getId() + ".tmp");
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp));
			try {
				out.writeLong(expires);
				out.write(value);
			} finally {
				out.close();
			}
			if (!tmp.renameTo(file)) {
				tmp.delete();
			}
		} catch (IOException e) {
			tmp.delete();
		}
	}

	/** The stored value of key, or null when there is none or it has expired. */
	private byte[] read(String key) {
		File file = file(key);
		if (!file.isFile()) {
			return null;
		}
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				long expires = in.readLong();
				if (expires != NEVER && System.currentTimeMillis() > expires) {
					in.close();
					file.delete();
					return null;
				}
				byte[] value = new byte[(int) file.length() - 8];
				in.readFully(value);
				return value;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** Keys are URLs or ids: the file is named by the key's SHA-1. */
	private File file(String key) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
			StringBuilder name = new StringBuilder();
			for (byte b : hash) {
				name.append(String.format("%02x", b));
			}
			return new File(dir, name.toString());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

package com.velrilia.social;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;

import com.velrilia.stubserver.Store;

/** Helpers of the social and message tests: other users, rows of list views, picked photos. */
final class Social {

	private Social() {
	}

	/** Another user the server knows (as a registration would leave one). */
	static Store.User user(Store st, String id, String name) {
		Store.User u = new Store.User();
		u.id = id;
		u.name = name;
		u.email = id + "@example.com";
		u.pwd = "secret1";
		st.users.add(u);
		return u;
	}

	/** A post of a user's on the time line, sec seconds old. */
	static Store.Post post(Store st, Store.User by, String id, String text, long sec) {
		Store.Post p = new Store.Post();
		p.id = id;
		p.userId = by.id;
		p.type = "user";
		p.text = text;
		p.time = st.now() - sec;
		st.posts.add(p);
		return p;
	}

	/** The view the adapter of a list (without its header and footer rows) makes for an item. */
	static View row(AdapterView<?> list, int position) {
		Adapter a = list.getAdapter();
		if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		return a.getView(position, null, new FrameLayout(list.getContext()));
	}

	/**
	 * The device's media scanner, which a camera request's file output is handed to (target SDK
	 * below 30): it knows the file by its own path.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** A camera that is mounted with its media scanner. */
	static void camera() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/** Takes the picture the screen asked for (a small JPEG at the output it named) and returns it. */
	static void takePicture(Activity a, int color) throws Exception {
		Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
		if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction())) throw new AssertionError(capture);
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpeg(new File(out.getPath()), color);
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
	}

	/** A small JPEG file, as the camera or the gallery would leave it. */
	static File jpeg(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color == 0 ? Color.RED : color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}
}

/*
 * Wraps a SQLite database through a private SQLiteOpenHelper. Each method gets the database from
 * the helper when it runs, and every cursor is closed before its method returns. Thread rows are
 * written in one transaction by saveInfos and then changed one column at a time by the updata
 * methods, which change every row of a course together. The two id tables only take inserts, which
 * ignore duplicates, deletes and lookups. The lacks methods negate one shared exists query.
 */
package com.velrilia.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrilia.entity.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载记录数据库
 * <p>
 * Three tables, all keyed by course id: download_info holds one row per download thread (byte
 * range, progress, status, name, cover, version); download_id lists the courses the user chose to
 * download; download_finish lists the courses whose file is complete. The isHas/isFinish queries
 * answer true while the id is NOT yet in their table, which is how every caller reads them.
 */
public class Dao {
	private static final String DB_NAME = "download.db";
	/**
	 * onUpgrade does nothing, so a schema change needs a higher version and upgrade steps;
	 * otherwise existing installs keep the old tables.
	 */
	private static final int DB_VERSION = 1;

	private static final String TABLE_INFO = "download_info";
	private static final String TABLE_ID = "download_id";
	private static final String TABLE_FINISH = "download_finish";

	private DBHelper helper;

	public Dao(Context context) {
		helper = new DBHelper(context);
	}

	private static class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Column names such as compelete_size must match, spelling included, the strings in
			// the queries and in the updata methods.
			db.execSQL("create table " + TABLE_INFO + " (_id integer primary key autoincrement, "
					+ "thread_id integer, start_pos integer, end_pos integer, compelete_size integer, "
					+ "url text, course_id text, status text, name text, image_url text, version text)");
			// The unique course_id, together with CONFLICT_IGNORE in save, makes saving the same
			// id twice do nothing.
			db.execSQL("create table " + TABLE_ID + " (_id integer primary key autoincrement, course_id text unique)");
			db.execSQL("create table " + TABLE_FINISH + " (_id integer primary key autoincrement, course_id text unique)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**保存各线程的下载信息*/
	public void saveInfos(List<DownloadInfo> infos) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// If an insert throws, endTransaction runs without setTransactionSuccessful and all rows
		// are rolled back. Existing rows are not removed first, so saving a course twice doubles
		// its rows.
		db.beginTransaction();
		try {
			for (DownloadInfo info : infos) {
				ContentValues values = new ContentValues();
				values.put("thread_id", info.getThreadId());
				values.put("start_pos", info.getStartPos());
				values.put("end_pos", info.getEndPos());
				values.put("compelete_size", info.getCompeleteSize());
				values.put("url", info.getUrl());
				values.put("course_id", info.getId());
				values.put("status", info.getStatus());
				values.put("name", info.getName());
				values.put("image_url", info.getImageUrl());
				values.put("version", info.getVersion());
				db.insert(TABLE_INFO, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**某课程各线程的下载信息，按线程顺序；没有时为空列表*/
	public List<DownloadInfo> getInfos(String id) {
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		// Projection order sets cursor indexes 0 to 9, which are passed in that order to the
		// DownloadInfo constructor. Changing one means changing the other.
		Cursor cursor = helper.getReadableDatabase().query(TABLE_INFO,
				new String[] { "thread_id", "start_pos", "end_pos", "compelete_size", "url", "course_id",
						"status", "name", "image_url", "version" },
				"course_id=?", new String[] { id }, null, null, "thread_id");
		try {
			while (cursor.moveToNext()) {
				list.add(new DownloadInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
						cursor.getInt(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
						cursor.getString(7), cursor.getString(8), cursor.getString(9)));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**true while the course has no download rows yet (the first download)*/
	public boolean lacksInfors(String id) {
		return !exists(TABLE_INFO, id);
	}

	/**更新已下载的大小*/
	public void updataInfos(int compeleteSize, String id) {
		// Changes every row of the course. Example: with three thread rows, updataInfos(500, id)
		// sets compelete_size to 500 on all three.
		update("compelete_size", compeleteSize, id);
	}

	/**更新结束位置（文件大小-1）*/
	public void updataSize(int endPos, String id) {
		update("end_pos", endPos, id);
	}

	/**状态：start、paus、wait、error、encrypt、finish*/
	public void updataStatus(String status, String id) {
		update("status", status, id);
	}

	public void updataUrl(String url, String id) {
		update("url", url, id);
	}

	public void updataName(String name, String id) {
		update("name", name, id);
	}

	public void updataImage(String imageUrl, String id) {
		update("image_url", imageUrl, id);
	}

	public void updataVersion(String version, String id) {
		update("version", version, id);
	}

	/**删除下载信息*/
	public void delete(String id) {
		// Removes only the thread rows. The course stays in download_id and download_finish until
		// deleteId and deleteIds run.
		helper.getWritableDatabase().delete(TABLE_INFO, "course_id=?", new String[] { id });
	}

	/**加入下载列表*/
	public void saveID(String id) {
		save(TABLE_ID, id);
	}

	/**下载列表中的课程id，按加入顺序*/
	public List<String> getIds() {
		List<String> ids = new ArrayList<String>();
		// Sorted by _id, which is insertion order. Saving an id that is already there is ignored,
		// so the id keeps its first position.
		Cursor cursor = helper.getReadableDatabase().query(TABLE_ID, new String[] { "course_id" },
				null, null, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				ids.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return ids;
	}

	/**true while the course is not in the download list*/
	public boolean lacksId(String id) {
		return !exists(TABLE_ID, id);
	}

	/**移出下载列表*/
	public void deleteId(String id) {
		helper.getWritableDatabase().delete(TABLE_ID, "course_id=?", new String[] { id });
	}

	/**记录下载完成*/
	public void saveFinish(String id) {
		save(TABLE_FINISH, id);
	}

	/**true while the course's download is not finished*/
	public boolean lacksFinish(String id) {
		return !exists(TABLE_FINISH, id);
	}

	/**删除完成记录*/
	public void deleteIds(String id) {
		helper.getWritableDatabase().delete(TABLE_FINISH, "course_id=?", new String[] { id });
	}

	private void update(String column, int value, String id) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		update(values, id);
	}

	private void update(String column, String value, String id) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		update(values, id);
	}

	private void update(ContentValues values, String id) {
		helper.getWritableDatabase().update(TABLE_INFO, values, "course_id=?", new String[] { id });
	}

	/**
	 * CONFLICT_IGNORE makes an insert that would break the unique course_id a no-op instead of an
	 * error.
	 */
	private void save(String table, String id) {
		ContentValues values = new ContentValues();
		values.put("course_id", id);
		helper.getWritableDatabase().insertWithOnConflict(table, null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Shared by the lacks methods. moveToFirst is true when at least one row matches, for any of
	 * the three tables.
	 */
	private boolean exists(String table, String id) {
		Cursor cursor = helper.getReadableDatabase().query(table, new String[] { "course_id" },
				"course_id=?", new String[] { id }, null, null, null);
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}
}

/*
 * Stores ModelRetryInfo entries in the SQLite table retry_info, which RetryController uses while
 * its timer is stopped. Each method opens the database through RetryInfoDbHelper and closes it in
 * finally, so no connection stays open between calls. ROWID autoincrements, so selectAll returns
 * entries in insertion order.
 */
package jp.co.pelvedex.baassdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.Queue;

final class RetryInfoDao extends DatabaseDao {
	static final String DB_NAME = "NBSDK_DAT2";
	private static final String TABLE_NAME = "retry_info";
	static final int VERSION = 1;

	// Column
	private static final String COLUMN_ROWID = "ROWID";
	private static final String COLUMN_COMMANDID = "COMMANDID";
	private static final String COLUMN_REQUESTJSON = "REQUESTJSON";
	private static final String COLUMN_COUNT = "COUNT";
	private static final String COLUMN_SUSPEND = "SUSPEND";

	private RetryInfoDbHelper mHelper = null;

	RetryInfoDao(Context context) {
		mHelper = new RetryInfoDbHelper(this, context);
	}

	/**
	 * Columns are read by position. This relies on a null column list returning ROWID, COMMANDID,
	 * REQUESTJSON, COUNT, SUSPEND in the order the helper creates them.
	 */
	private ModelRetryInfo getModelRetryInfo(Cursor cursor) {
		ModelRetryInfo retry_info = new ModelRetryInfo();
		retry_info.rowid = cursor.getLong(0);
		retry_info.command_id = cursor.getString(1);
		retry_info.request_json = cursor.getString(2);
		retry_info.count = cursor.getInt(3);
		retry_info.suspend = cursor.getInt(4);
		return retry_info;
	}

	/**
	 * retry_info.rowid is not written. SQLiteDatabase.insert returns the new row id, or -1 if the
	 * row could not be added.
	 */
	long insert(ModelRetryInfo retry_info) {
		long result = retry_info.rowid;
		SQLiteDatabase db = mHelper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_COMMANDID, retry_info.command_id);
			values.put(COLUMN_REQUESTJSON, retry_info.request_json);
			values.put(COLUMN_COUNT, retry_info.count);
			values.put(COLUMN_SUSPEND, retry_info.suspend);
			result = db.insert(TABLE_NAME, null, values);
		} finally {
			db.close();
		}
		return result;
	}

	void deleteAll() {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		try {
			db.delete(TABLE_NAME, null, null);
		} finally {
			db.close();
		}
	}

	public void deleteCommandID(String command_id) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		try {
			db.delete(TABLE_NAME, COLUMN_COMMANDID + "=?", new String[] { command_id });
		} finally {
			db.close();
		}
	}

	/**
	 * A match needs both COMMANDID and REQUESTJSON to be equal; SUSPEND is not checked.
	 */
	boolean exist(ModelRetryInfo retry_info) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		try {
			Cursor cursor = db.query(TABLE_NAME, null, COLUMN_COMMANDID + "=? and "
					+ COLUMN_REQUESTJSON + "=?", new String[] { retry_info.command_id,
					retry_info.request_json }, null, null, null);
			boolean exist = (cursor.getCount() > 0);
			cursor.close();
			return exist;
		} finally {
			db.close();
		}
	}

	/**
	 * Only rows with SUSPEND 0 are returned, in ROWID order. On an empty result moveToFirst leaves
	 * the cursor after the last row, so the queue comes back empty.
	 */
	Queue<ModelRetryInfo> selectAll() {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		try {
			Cursor cursor = db.query(TABLE_NAME, null, COLUMN_SUSPEND + "=?", new String[] { "0" },
					null, null, COLUMN_ROWID);
			Queue<ModelRetryInfo> queue = new LinkedList<ModelRetryInfo>();
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				queue.add(getModelRetryInfo(cursor));
				cursor.moveToNext();
			}
			cursor.close();
			return queue;
		} finally {
			db.close();
		}
	}
}

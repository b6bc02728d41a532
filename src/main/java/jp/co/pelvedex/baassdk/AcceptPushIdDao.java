/*
 * Persists per-message reception records in a SQLite table keyed by message ID, holding the
 * notification ID, notification date and a reception count. Each accessor opens a database from
 * the helper, runs one query or write, and closes it before returning, so no connection is held
 * between calls. Lookups return 0 when no row matches. The table has no uniqueness constraint, so
 * readers take the first matching row.
 */
package jp.co.pelvedex.baassdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 受信したプッシュメッセージのメタデータを記憶しておくデータベースへのアクセスクラス
 */
final class AcceptPushIdDao extends DatabaseDao {

	private static final String DB_NAME = "NBSDK_DAT1";
	private static final int VERSION = 2;

	private static final String TABLE_NAME = "push_id";

	private static final String COLUMN_PUBMESSAGEID = "PUBMESSAGEID";
	private static final String COLUMN_NOTIFYID = "NOTIFYID";
	private static final String COLUMN_NOTIFYDATE = "NOTIFYDATE";
	private static final String COLUMN_COUNT = "COUNT";

	/**
	 * Created once per DAO; it creates the table on first open and migrates version 1 databases.
	 */
	private DbHelper mHelper = null;

	AcceptPushIdDao(Context context) {
		super();
		mHelper = new DbHelper(this, context);
	}

	/**
	 * メッセージIDから受信情報を取得
	 */
	long exist(ModelAcceptPushId pushId) {
		long notify_date = 0;
		SQLiteDatabase db = this.mHelper.getReadableDatabase();
		try {
			String[] columns = new String[] { COLUMN_NOTIFYDATE };
			String selection = COLUMN_PUBMESSAGEID + "=?";
			String[] selectionArgs = new String[] { pushId.id };
			Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs,
					null, null, null);
			if (cursor.moveToFirst()) {
				notify_date = cursor.getLong(0);
			}
			cursor.close();
		} finally {
			db.close();
		}
		return notify_date;
	}
	/**
	 * プッシュ受信数
	 */
	int getCount(ModelAcceptPushId pushId) {
		int count = 0;
		SQLiteDatabase db = this.mHelper.getReadableDatabase();
		try {
			String[] columns = new String[] { COLUMN_COUNT };
			String selection = COLUMN_PUBMESSAGEID + "=?";
			String[] selectionArgs = new String[] { pushId.id };
			Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs,
					null, null, null);
			if (cursor.moveToFirst()) {
				try {
					count = cursor.getInt(0);
				} catch (Exception e) {
					// A value that cannot be read as an int counts as one reception instead of
					// failing the lookup.
					count = 1;
				} 
			}
			cursor.close();
		} finally {
			db.close();
		}
		return count;
	}
	/**
	 * 通知ID取得
	 */
	int getNotifyId(ModelAcceptPushId pushId) {
		int notify_id = 0;
		SQLiteDatabase db = this.mHelper.getReadableDatabase();
		try {
			String[] columns = new String[] { COLUMN_NOTIFYID };
			String selection = COLUMN_PUBMESSAGEID + "=?";
			String[] selectionArgs = new String[] { pushId.id };
			Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs,
					null, null, null);
			if (cursor.moveToFirst()) {
				notify_id = cursor.getInt(0);
			}
			cursor.close();
		} finally {
			db.close();
		}
		return notify_id;
	}

	/**
	 * 受信情報を追加
	 */
	void insert(ModelAcceptPushId pushId) {
		// Exceptions from the insert are caught and dropped. Inserting the same ID twice stores
		// two rows, and the readers see only the first.
		SQLiteDatabase db = this.mHelper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_PUBMESSAGEID, pushId.id);
			values.put(COLUMN_NOTIFYID, pushId.notify_id);
			values.put(COLUMN_NOTIFYDATE, pushId.notify_date);
			values.put(COLUMN_COUNT, pushId.count);
			db.insert(TABLE_NAME, null, values);
		} catch (Exception e) {
		} finally {
			db.close();
		}
	}

	/**
	 * 受信情報を更新
	 */
	void update(ModelAcceptPushId pushId) {
		SQLiteDatabase db = this.mHelper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_NOTIFYID, pushId.notify_id);
			values.put(COLUMN_NOTIFYDATE, pushId.notify_date);
			values.put(COLUMN_COUNT, pushId.count);
			// The message ID is the key and is not rewritten; every row with that ID gets the new
			// values.
			String whereClause = COLUMN_PUBMESSAGEID + "=?";
			String[] whereArgs = new String[] { pushId.id };
			db.update(TABLE_NAME, values, whereClause, whereArgs);
		} finally {
			db.close();
		}
	}

	/**
	 * データベースのhelperクラス
	 */
	static class DbHelper extends SQLiteOpenHelper {
		final AcceptPushIdDao dao;

		DbHelper(AcceptPushIdDao acceptPushIdDao, Context context) {
			super(context, DB_NAME, null, VERSION);
			dao = acceptPushIdDao;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The table and column names are spelled as literals here and must stay in step with
			// the constants above.
			db.beginTransaction();
			try {
				// PUSH受信メッセージID管理テーブル作成
				String sql = (new StringBuilder()).append("create table ").append("push_id").append(" (")
						.append("PUBMESSAGEID").append(" text,")
						.append("NOTIFYID").append(" integer,")
						.append("NOTIFYDATE").append(" integer,")
						.append("COUNT").append(" integer")
						.append(")").toString();
				db.execSQL(sql);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the step from 1 to 2 is handled. COUNT is added and existing rows are set to 1,
			// so messages recorded before counting existed read as received once.
			if (oldVersion == 1 && newVersion == 2) {
				String sql = (new StringBuilder()).append("ALTER TABLE ").append("push_id").append(" add ").append("COUNT").append(" integer").toString();
				db.execSQL(sql);
				sql = (new StringBuilder()).append("UPDATE ").append("push_id").append(" SET ").append("COUNT").append(" =1").toString();
				db.execSQL(sql);
			}
		}
	}
}

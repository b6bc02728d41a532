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

	private DbHelper mHelper = null;

	AcceptPushIdDao(Context context) {
		super();
		mHelper = new DbHelper(this, context);
	}

	/**
	 * メッセージIDから受信情報を取得
	 */
	long exist(ModelAcceptPushId o) {
		long notify_date = 0;
		SQLiteDatabase d = this.mHelper.getReadableDatabase();
		try {
			String[] columns = new String[] { COLUMN_NOTIFYDATE };
			String selection = COLUMN_PUBMESSAGEID + "=?";
			String[] selectionArgs = new String[] { o.id };
			Cursor c = d.query(TABLE_NAME, columns, selection, selectionArgs,
					null, null, null);
			if (c.moveToFirst()) {
				notify_date = c.getLong(0);
			}
			c.close();
		} finally {
			d.close();
		}
		return notify_date;
	}
	/**
	 * プッシュ受信数
	 */
	int getCount(ModelAcceptPushId o) {
		int count = 0;
		SQLiteDatabase d = this.mHelper.getReadableDatabase();
		try {
			String[] columns = new String[] { COLUMN_COUNT };
			String selection = COLUMN_PUBMESSAGEID + "=?";
			String[] selectionArgs = new String[] { o.id };
			Cursor c = d.query(TABLE_NAME, columns, selection, selectionArgs,
					null, null, null);
			if (c.moveToFirst()) {
				try {
					count = c.getInt(0);
				} catch (Exception e) {
					count = 1;
				} 
			}
			c.close();
		} finally {
			d.close();
		}
		return count;
	}
	/**
	 * 通知ID取得
	 */
	int getNotifyId(ModelAcceptPushId o) {
		int notify_id = 0;
		SQLiteDatabase d = this.mHelper.getReadableDatabase();
		try {
			String[] columns = new String[] { COLUMN_NOTIFYID };
			String selection = COLUMN_PUBMESSAGEID + "=?";
			String[] selectionArgs = new String[] { o.id };
			Cursor c = d.query(TABLE_NAME, columns, selection, selectionArgs,
					null, null, null);
			if (c.moveToFirst()) {
				notify_id = c.getInt(0);
			}
			c.close();
		} finally {
			d.close();
		}
		return notify_id;
	}

	/**
	 * 受信情報を追加
	 */
	void insert(ModelAcceptPushId o) {
		SQLiteDatabase d = this.mHelper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_PUBMESSAGEID, o.id);
			values.put(COLUMN_NOTIFYID, o.notify_id);
			values.put(COLUMN_NOTIFYDATE, o.notify_date);
			values.put(COLUMN_COUNT, o.count);
			d.insert(TABLE_NAME, null, values);
		} catch (Exception e) {
		} finally {
			d.close();
		}
	}

	/**
	 * 受信情報を更新
	 */
	void update(ModelAcceptPushId o) {
		SQLiteDatabase d = this.mHelper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_NOTIFYID, o.notify_id);
			values.put(COLUMN_NOTIFYDATE, o.notify_date);
			values.put(COLUMN_COUNT, o.count);
			String whereClause = COLUMN_PUBMESSAGEID + "=?";
			String[] whereArgs = new String[] { o.id };
			d.update(TABLE_NAME, values, whereClause, whereArgs);
		} finally {
			d.close();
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
			if (oldVersion == 1 && newVersion == 2) {
				String sql = (new StringBuilder()).append("ALTER TABLE ").append("push_id").append(" add ").append("COUNT").append(" integer").toString();
				db.execSQL(sql);
				sql = (new StringBuilder()).append("UPDATE ").append("push_id").append(" SET ").append("COUNT").append(" =1").toString();
				db.execSQL(sql);
			}
		}
	}
}

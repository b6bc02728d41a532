package jp.co.pelvedex.baassdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * データベースのhelperクラス
 */
class AcceptPushIdDao$DbHelper extends SQLiteOpenHelper {
	final AcceptPushIdDao dao;

	AcceptPushIdDao$DbHelper(AcceptPushIdDao acceptPushIdDao, Context context) {
		super(context, "NBSDK_DAT1", null, 2);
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

/*
 * Creates the retry_info table the first time the NBSDK_DAT2 database is opened, inside a
 * transaction so a failed CREATE leaves nothing behind. At version 1 onUpgrade does nothing, so a
 * later version change keeps the old schema.
 */
package jp.co.pelvedex.baassdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class RetryInfoDbHelper extends SQLiteOpenHelper {
	final RetryInfoDao dao;
	RetryInfoDbHelper(RetryInfoDao dao, Context context) {
		super(context, RetryInfoDao.DB_NAME, null, RetryInfoDao.VERSION);
		this.dao = dao;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			db.execSQL("create table retry_info ("
					+ "ROWID integer primary key autoincrement not null,"
					+ "COMMANDID text not null,"
					+ "REQUESTJSON text,"
					+ "COUNT integer,"
					+ "SUSPEND integer" +
					")");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

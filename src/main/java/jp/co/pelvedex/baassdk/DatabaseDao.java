package jp.co.pelvedex.baassdk;

/**
 * データベースアクセス系クラスの親クラス
 */
class DatabaseDao {

	/**
	 * コンストラクタ
	 */
	DatabaseDao() {
	}
}

package jp.co.pelvedex.baassdk;

/******************************************************
 * landmark list last update (LASTUPDATEDON.json)
 ******************************************************/
class ModelLastUpdate {
	/**
	 * "yyyy/MM/dd HH:mm:ss"
	 */
	public String lastupdatedon;
}

/*
 * One addapp response item, carrying only the client_app_id string.
 */
package jp.co.pelvedex.baassdk;

/******************************************************
 * response item of addapp
 ******************************************************/
class ModelReceiveAddAppRes {
	public String client_app_id;
}

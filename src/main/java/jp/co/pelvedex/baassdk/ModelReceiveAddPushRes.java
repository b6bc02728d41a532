/*
 * One addpush response item, carrying only the client_app_id string.
 */
package jp.co.pelvedex.baassdk;

/******************************************************
 * response item of addpush
 ******************************************************/
class ModelReceiveAddPushRes {
	public String client_app_id;
}

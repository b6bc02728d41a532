/*
 * Addapp reply: the inherited result code plus a list of response items.
 */
package jp.co.pelvedex.baassdk;

import java.util.List;

/******************************************************
 * response of addapp
 ******************************************************/
class ModelReceiveAddApp extends ModelReceiveBase {
	public List<ModelReceiveAddAppRes> response;
}

/*
 * Addpush reply: the inherited result code plus a list of response items.
 */
package jp.co.pelvedex.baassdk;

import java.util.List;

/******************************************************
 * response of addpush
 ******************************************************/
class ModelReceiveAddPush extends ModelReceiveBase {
	public List<ModelReceiveAddPushRes> response;
}

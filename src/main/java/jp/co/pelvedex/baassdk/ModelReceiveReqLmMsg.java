/*
 * Reqlmmsg reply: the inherited result code plus a list of message items.
 */
package jp.co.pelvedex.baassdk;

import java.util.List;

/******************************************************
 * response of reqlmmsg
 ******************************************************/
class ModelReceiveReqLmMsg extends ModelReceiveBase {
	public List<ModelReceiveReqLmMsgRes> response;
}

/*
 * Adds the list of landmark message request bodies to ModelSendBase as its request field.
 */
package jp.co.pelvedex.baassdk;

import java.util.List;

/******************************************************
 * landmark message request (reqlmmsg)
 ******************************************************/
class ModelSendReqLmMsg extends ModelSendBase {
	public List<ModelSendReqLmMsgReq> request;
}

/*
 * Adds the list of addpush request bodies to ModelSendBase as its request field.
 */
package jp.co.pelvedex.baassdk;

import java.util.List;

/******************************************************
 * push registration request (addpush)
 ******************************************************/
class ModelSendAddPush extends ModelSendBase {
	public List<ModelSendAddPushReq> request;
}

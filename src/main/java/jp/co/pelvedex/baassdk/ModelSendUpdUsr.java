/*
 * Adds the list of updusr request bodies to ModelSendBase as its request field.
 */
package jp.co.pelvedex.baassdk;

import java.util.List;

/******************************************************
 * user data update request (updusr)
 ******************************************************/
class ModelSendUpdUsr extends ModelSendBase {
	public List<ModelSendUpdUsrReq> request;
}

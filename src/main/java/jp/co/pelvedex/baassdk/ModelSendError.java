/*
 * Adds a list of error report bodies to ModelSendBase as its request field.
 */
package jp.co.pelvedex.baassdk;

import java.util.List;

/******************************************************
 * error report request (error)
 ******************************************************/
class ModelSendError extends ModelSendBase {
	public List<ModelSendErrorReq> request;
}

/*
 * Adds the list of updpmt request bodies to ModelSendBase as its request field.
 */
package jp.co.pelvedex.baassdk;

import java.util.List;

/******************************************************
 * permission update request (updpmt)
 ******************************************************/
class ModelSendUpdPmt extends ModelSendBase {
	public List<ModelSendUpdPmtReq> request;
}

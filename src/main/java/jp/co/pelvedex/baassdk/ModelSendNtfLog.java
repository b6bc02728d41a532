/*
 * Adds the list of ntflog request bodies to ModelSendBase as its request field.
 */
package jp.co.pelvedex.baassdk;

import java.util.List;

/******************************************************
 * notification log request (ntflog)
 ******************************************************/
class ModelSendNtfLog extends ModelSendBase {
	public List<ModelSendNtfLogReq> request;
}

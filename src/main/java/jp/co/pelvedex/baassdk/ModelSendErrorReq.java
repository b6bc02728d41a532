package jp.co.pelvedex.baassdk;

/******************************************************
 * body of error report request
 ******************************************************/
class ModelSendErrorReq {
	/**
	 * The text carried by one error report body.
	 */
	public String error;
}

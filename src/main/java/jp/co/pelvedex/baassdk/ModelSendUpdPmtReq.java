package jp.co.pelvedex.baassdk;

/******************************************************
 * language body of permission data tobe send to webserver
 ******************************************************/

class ModelSendUpdPmtReq {
	/**
	 * Integer flags for push and location permission.
	 */
	public int push_valid;
	public int location_valid;
}

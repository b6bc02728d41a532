package jp.co.pelvedex.baassdk;

/******************************************************
 * language body of APA data tobe send to WebServer
 ******************************************************/
class ModelSendAddPushReq {
	/**
	 * Push registration token sent to the server.
	 */
	public String token;
}

package jp.co.pelvedex.baassdk;

/*************************************************
 * Json Model base class
 *************************************************/

class ModelSendBase {
	//fields for header 
	public String command_id;
	/**
	 * Header fields shared by outgoing JSON requests.
	 */
	public String ifver;
	public String sdk_id;
	public String client_app_id;
}

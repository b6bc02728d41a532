package jp.co.pelvedex.baassdk;

/******************************************************
 * language body of notification log data tobe send to WebServer
 ******************************************************/
class ModelSendNtfLogReq {
	/**
	 * State 2 is sent when the notification opens, state 3 when its link is tapped; date is GMT
	 * text.
	 */
	public int state;
	public String date;
	public String pub_message_id;
}

package jp.co.pelvedex.baassdk;

/******************************************************
 * body of landmark message request
 ******************************************************/
class ModelSendReqLmMsgReq {
	/**
	 * Request id of the geofence that was entered.
	 */
	public String landmark_id;
}

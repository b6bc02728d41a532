/*
 * Plain public fields for one received push message row; no logic or checks.
 */
package jp.co.pelvedex.baassdk;

/******************************************************
 * received push message (NBSDK_DAT1.push_id)
 ******************************************************/
class ModelAcceptPushId {
	public String id;
	public int notify_id;
	public long notify_date;
	public int count;
}

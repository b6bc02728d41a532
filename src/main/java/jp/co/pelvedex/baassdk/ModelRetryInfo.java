package jp.co.pelvedex.baassdk;

/******************************************************
 * queued API call to send again (NBSDK_DAT2.retry_info)
 ******************************************************/
class ModelRetryInfo {
	/**
	 * Identifies the queued row in NBSDK_DAT2.retry_info.
	 */
	public long rowid;
	public String command_id;
	public String request_json;
	public int count;
	public int suspend;
}

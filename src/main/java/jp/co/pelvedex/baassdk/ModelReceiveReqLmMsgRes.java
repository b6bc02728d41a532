package jp.co.pelvedex.baassdk;

/******************************************************
 * response item of reqlmmsg: one message for the landmark
 ******************************************************/
class ModelReceiveReqLmMsgRes {
	/**
	 * The push data sits one level down, as content.data.
	 */
	public Content content;

	static class Content {
		/**
		 * The push message handed on as a PUSH intent.
		 */
		public ModelPush data;
	}
}

/*
 * Timer callback that, on each run, handles at most one item of each retry kind in a fixed order:
 * server list, landmark list, GCM registration, then one queued API request. Each flag is cleared
 * before its call, so that work repeats only if it is added again. Flags are read without the
 * lock; only the queue poll is synchronized. Exceptions are swallowed, since one escaping run()
 * would end the Timer thread.
 */
package jp.co.pelvedex.baassdk;

import java.util.TimerTask;

class RetryTask extends TimerTask {
	final RetryController controller;
	RetryTask(RetryController parent) {
		controller = parent;
	}
	@Override
	public void run() {
		try {
			if (!controller.mIsActive)
				return;
			if (controller.mIsRetryServerList) {
				controller.mIsRetryServerList = false;
				controller.mApi.updateServerList();
			}
			if (!controller.mIsActive)
				return;
			if (controller.mIsRetryLandmarkList) {
				controller.mIsRetryLandmarkList = false;
				controller.mLand.updateLandmarkList();
			}
			if (!controller.mIsActive)
				return;
			if (controller.mIsRetryGcmRegist) {
				controller.mIsRetryGcmRegist = false;
				// The flag is consumed even when needRegister returns false, so no registration
				// happens on that run.
				if (controller.mManager.getGcmController().needRegister()) {
					controller.mManager.getGcmController().register();
				}
			}
			if (!controller.mIsActive)
				return;
			if (controller.mIsRetryApi) {
				ModelRetryInfo info = null;
				// poll and the flag reset happen under the same lock as addApiRetry, so an offer
				// cannot be lost between an empty poll and clearing mIsRetryApi.
				synchronized (RetryController.mInstanse) {
					info = controller.mRetryApiList.poll();
					if (info == null) {
						controller.mIsRetryApi = false;
						return;
					}
				}
				// ADDAPP and REQLMMSG entries are polled and dropped with no call.
				if (info.command_id.equals(ApiController.NBSDK_CMD_ADDAPP)) {
				} else if (info.command_id.equals(ApiController.NBSDK_CMD_ADDPUSH)) {
					ModelSendAddPush request = controller.mGson.fromJson(info.request_json, ModelSendAddPush.class);
					controller.mApi.doAddPush(request.request);
				} else if (info.command_id.equals(ApiController.NBSDK_CMD_UPDPMT)) {
					ModelSendUpdPmt request = controller.mGson.fromJson(info.request_json, ModelSendUpdPmt.class);
					controller.mApi.doUpdPmt(request.request);
				} else if (info.command_id.equals(ApiController.NBSDK_CMD_UPDUSR)) {
					ModelSendUpdUsr request = controller.mGson.fromJson(info.request_json, ModelSendUpdUsr.class);
					controller.mApi.doUpdUsr(request.request);
				} else if (info.command_id.equals(ApiController.NBSDK_CMD_NTFLOG)) {
					ModelSendNtfLog request = controller.mGson.fromJson(info.request_json, ModelSendNtfLog.class);
					controller.mApi.doNtfLog(request.request);
				} else if (info.command_id.equals(ApiController.NBSDK_CMD_REQLMMSG)) {
				}
			}
		} catch (Exception e) {
		}
	}
}

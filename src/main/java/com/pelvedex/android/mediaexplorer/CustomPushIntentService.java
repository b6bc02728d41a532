/*
 * Filters incoming pushes: a push whose extras carry the string "true" under "ignore" is consumed
 * without further handling. Before that, a done status is reported for its message ID, but only
 * when no reception has been counted for it.
 */
package com.pelvedex.android.mediaexplorer;

import android.content.Intent;
import android.os.Bundle;

import jp.co.pelvedex.baassdk.NswBaaSManager;
import jp.co.pelvedex.baassdk.PushIntentService;

public class CustomPushIntentService extends PushIntentService {

	/**
	 * プッシュを受信した場合に呼ばれるメソッドです。
	 * @param intent 受信したプッシュのIntent
	 * @return	true:フィルタ条件に該当し、受信を処理済みとした場合
	 */
    @Override
    protected boolean onPushReceived(Intent intent) {
    	// Stays false when the push is not filtered or no manager is available, which leaves the
    	// push to the base service.
    	boolean result = false;
    	if (isIgnored(intent.getExtras())) {
    		NswBaaSManager manager = NswBaaSManager.getInstanse(getApplicationContext());
    		if (manager != null) {
    			String message_id = manager.getMessageID(intent);
    			int receivedCount =manager.getReceivedCount(message_id);
    			if (receivedCount <= 0) {
    				// 受信数が0以下の場合のみステータス更新を送信する。
    				manager.sendMessageStatusUpdate(message_id, NswBaaSManager.NBSDK_MESSAGE_STATE_DONE);
    			}
    			result = true;
    		}
    	}
        return result;
    }
    
	/**
	 * フィルタ条件
	 * 通知を拒否するか否かの判断を行います。
	 * 通知を拒否する場合はtrueを返します。
	 */
	private boolean isIgnored(Bundle bundle) {
		boolean result = false;
		if (bundle != null) {
			// プッシュメッセージに同梱している「ignore」という名前のキーに「true」という文字列が設定されている場合はこのプッシュを表示しない
			String ignore = (String) bundle.get("ignore");
			// Comparing from the literal keeps a missing key false, so null and "false" both give
			// false.
			result = "true".equals(ignore);
		}
		return result;
	}
}

/*
 * Handles a tap on a push notification. It removes that notification, reads the push data from the
 * intent extras, logs an open state for its message id and shows a dialog. The dialog's OK and
 * cancel actions finish the activity, and its start button launches the intent URI stored in
 * preferences. Missing or malformed push data finishes the activity at once.
 */
package jp.co.pelvedex.baassdk;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * View for notify dialog
 */

public final class NotifyActivity extends Activity{

	private static final String TAG = NotifyActivity.class.getSimpleName();

	private NotifyDialog mDialog = null;

	/**
	 * method called at the start of the activity
	 **/

	@Override
	protected void onCreate(Bundle savedInstanceState){			
		final NswBaaSManager manager;
		ApiController api;
		super.onCreate(savedInstanceState);			

		String jsonstring = getIntent().getExtras().getString(PushIntentService.NBSDK_EXTRA_PUSHDATA);
		//Intent 엑스트라에 들어 있는 알림 ID를 사용하여 알림 바의 알림을 삭제한다.
		int id = getIntent().getExtras().getInt(NotificationController.NBSDK_EXTRA_NOTIFICATION_ID);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling comes before the data checks, so the notification is removed even when the
		// activity finishes straight away.
		nm.cancel(id);				

		if(jsonstring == null || TextUtils.isEmpty(jsonstring)){
			finish();
			return;
		}

		Gson gson = new Gson();
		ModelPush push = null;
		try{
			push = gson.fromJson(jsonstring, ModelPush.class);
		}
		catch(JsonSyntaxException e){				
			finish();
			return;
		}		

		//push received notification, send log the notification pressed
		manager = NswBaaSManager.getInstanse(getApplicationContext());				

		api = manager.getApiController();
		List<ModelSendNtfLogReq> list = new ArrayList<ModelSendNtfLogReq>();
		ModelSendNtfLogReq req = new ModelSendNtfLogReq();		
		req.pub_message_id = push.nb_mid;
		req.state = NswBaaSManager.NBSDK_MESSAGE_STATE_OPEN;
		// The log time is formatted in GMT with a fixed pattern, whatever the device's time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		req.date = dateFormat.format(new Date());
		list.add(req);			
		api.doNtfLog(list);

		String startClass = manager.getPrefsController().getString(
			NswBaaSManager.NBSDK_PREF_DEFAULT_START_CLASS, "");
		// hasStartClass is passed to NotifyDialog, which hides the start button when it is false.
		boolean hasStartClass = true;
		if(startClass == null || TextUtils.isEmpty(startClass)){
			hasStartClass = false;
		}

		mDialog = new NotifyDialog(
			NotifyActivity.this, push.nb_mid, push.nb_title, push.nb_msg, push.nb_url, hasStartClass);

		//処理を設定
		//OK
		mDialog.setOnOKClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//連動
		mDialog.setOnStartClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The preference is read again at click time; if it is empty, the click does
				// nothing and the activity stays open.
				String inStartClass = manager.getPrefsController().getString(
					NswBaaSManager.NBSDK_PREF_DEFAULT_START_CLASS, "");
				if(!TextUtils.isEmpty(inStartClass)){
					try {
						Intent startIntent = Intent.parseUri(inStartClass, 0);
						// The launched activity receives all extras of this intent, including the
						// push data and notification id; launch or parse failures are ignored and
						// the activity still finishes.
						startIntent.putExtras(getIntent());
						startActivity(startIntent);
					} catch (ActivityNotFoundException e) {
					} catch (URISyntaxException e) {
					}
					finish();
				}
			}
		});

		//キャンセル（非表示）
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				finish();
			}
		});
		mDialog.show();
	}

	/**
	 * callback method of destroying of activity
	 **/
	@Override
	protected void onDestroy(){
		super.onDestroy();

		if(mDialog != null){
			// Dismissing here keeps the dialog window from outliving the activity.
			mDialog.dismiss();
		}
	}
}

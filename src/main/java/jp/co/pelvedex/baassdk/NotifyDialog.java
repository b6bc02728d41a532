package jp.co.pelvedex.baassdk;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelvedex.android.mediaexplorer.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * notification dialog class
 */

class NotifyDialog extends Dialog{

	private TextView mTitleView;
	private TextView mMessageView;
	private TextView mUrlView;
	private Button mOKButton;
	private Button mStartButton;
	/**
	 * Ensures the link-tap log of state 3 is sent only once per dialog.
	 */
	boolean sendedDoneStatus = false;

	/**
	 * set TextView in dialog
	 *
	 * @param context
	 * @param mid message id
	 * @param title view TextView title
	 * @param message view TextView message
	 * @param url view TextView url
	 * @param start whether use start button
	 **/
	NotifyDialog(final Context context, final String mid, String title, String message, String url, boolean start){
		// The layout must define all five view ids, or the lookups below return null and setup
		// fails.
		super(context, R.style.Theme_Nbsdk_NotifyDialog);

		setContentView(R.layout.notify_dialog);

		mTitleView = (TextView)findViewById(R.id.notify_dialog_title);
		mMessageView = (TextView)findViewById(R.id.notify_dialog_text);
		mUrlView = (TextView)findViewById(R.id.notify_dialog_url);
		mOKButton = (Button)findViewById(R.id.notify_dialog_ok);	
		mStartButton = (Button)findViewById(R.id.notify_dialog_start);

		//hide start button unless a start definition is configured
		if(!start){
			mStartButton.setVisibility(View.GONE);          
		}

		mTitleView.setText(title);
		mMessageView.setText(message);
		//if configured url value, view openable link. 
		if(url != null && !TextUtils.isEmpty(url)){
			mUrlView.setAutoLinkMask(Linkify.WEB_URLS);
			mUrlView.setText(url);
			mUrlView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					if(!sendedDoneStatus){		      
						final NswBaaSManager manager = NswBaaSManager.getInstanse(context);				

						ApiController api = manager.getApiController();
						List<ModelSendNtfLogReq> list = new ArrayList<ModelSendNtfLogReq>();
						ModelSendNtfLogReq req = new ModelSendNtfLogReq();		
						req.pub_message_id = mid;
						req.state = NswBaaSManager.NBSDK_MESSAGE_STATE_DONE;
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
						req.date = dateFormat.format(new Date());
						list.add(req);			
						api.doNtfLog(list);
						sendedDoneStatus = true;
					}
				}
			});
		}else{
			mUrlView.setVisibility(View.GONE);
		}
	}			

	/**
	 * set ok push listener
	 */
	void setOnOKClickListener(View.OnClickListener listener){
		mOKButton.setOnClickListener(listener);
	}

	/**
	 * set act push listener
	 */
	void setOnStartClickListener(View.OnClickListener listener){
		mStartButton.setOnClickListener(listener);
	}
}

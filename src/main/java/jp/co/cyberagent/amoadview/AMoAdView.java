/*
 * A WebView that builds an ad request URL and refreshes it on a timer while its window is visible.
 * The constructor reads the device ID and user agent once. Each loadAd combines them with the
 * current sid and orientation into adUrl and passes it to AdLoadTask. fetchContent is a plain HTTP
 * GET that stores the body in responseBody and the declared charset in charset.
 */
package jp.co.cyberagent.amoadview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AMoAdView extends WebView {
	final Boolean debugEnabled = Boolean.FALSE; // デバッグログを出力するか

	private String baseUrl = "https://d.amoad.com/ad/iframe/";
	/**
	 * Refresh delay in milliseconds; 0 means the 10000 ms default.
	 */
	int interval = 0;
	Context context = null;
	private String sid = "";
	private String deviceId = "";
	private String encodedUserAgent = "";
	private String userAgent = "";
	private String orientation = "";
	private CrashReporter exceptionHandler = null;
	Handler handler = new Handler();
	private Runnable refreshRunnable = null;
	String responseBody = "";
	String charset = "UTF-8";
	String adUrl = "";

	/**
	 * Java Code から使う場合のコンストラクター
	 */
	public AMoAdView(Context context) {
		this(context, null);
	}

	/**
	 * XML から使う場合のコンストラクター
	 */
	public AMoAdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public AMoAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		// The layout editor preview skips all setup below.
		if (isInEditMode()) {
			return;
		}
		exceptionHandler = new CrashReporter(context);
		// Replaces the process-wide default handler, so it covers uncaught exceptions on every
		// thread.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

		this.context = context;

		TelephonyManager telephonyManager = (TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = telephonyManager.getDeviceId();
		// Normalised so that URLEncoder.encode in loadAd gets a non-null string.
		if (deviceId == null) {
			deviceId = "";
		}

		// WebView を初期化する
		this.getSettings().setJavaScriptEnabled(true);
		// userAgent keeps the raw string for the HTTP header. encodedUserAgent becomes the
		// query-string form, or stays raw if encoding fails.
		userAgent = encodedUserAgent = this.getSettings().getUserAgentString();
		try {
			encodedUserAgent = URLEncoder.encode(encodedUserAgent, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logError(e.getMessage());
		}

		this.setBackgroundColor(Color.parseColor("#00000000"));

		// 自動リフレッシュを設定する
		refreshRunnable = new RefreshRunnable(this);
	}

	/**
	 * https://d.amoad.com/ad/iframe/?sid=xxx
	 */
	public void setSid(String sid) {
		this.sid = sid;
	}

	/**
	 * True only for a 200 response read without an I/O or protocol error. Otherwise false, with
	 * responseBody and charset left unchanged.
	 */
	final boolean fetchContent(String url) {
		boolean result = true;

		try {
			// クライアントを作る
			HttpClient client = new DefaultHttpClient();

			// タイムアウトを設定する。
			HttpParams params = client.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 1000);

			// User Agent を設定する
			params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);

			// リクエストの設定(URIとメソッド)を行う
			HttpGet request = new HttpGet(url);

			// リクエストの送信とレスポンスの取得を行う
			HttpResponse response = client.execute(request);

			// ステータスコードを取得して処理を分岐する
			StatusLine status = response.getStatusLine();

			// 中身がある場合のみ処理を行う。
			int statusCode = status.getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {

				// エンティティストリームを取得し charset を調べる
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				StringBuffer buffer = new StringBuffer("");
				String line;

				// 内容の読み込みを行う
				while ((line = reader.readLine()) != null) {
					// readLine drops line terminators, so the lines are joined with no separator.
					buffer.append(line);
				}
				reader.close();
				inputStream.close();

				// responseBody
				this.responseBody = buffer.toString();

				// charset を調べる
				Header contentType = response.getEntity().getContentType();
				// For example, "text/html; charset=ISO-8859-1" yields ISO-8859-1. Without a match
				// the previous charset, initially UTF-8, stays.
				Pattern pattern = Pattern
						.compile("charset=\\s*+([a-zA-Z0-9_-]*)");
				Matcher matcher = pattern.matcher(contentType.toString());
				if (matcher.find()) {
					this.charset = matcher.group(1);
				}
			} else {
				result = false;
			}

		} catch (ClientProtocolException e) {
			result = false;
			logError(e.getMessage());
		} catch (IOException e) {
			result = false;
			logError(e.getMessage());
		}

		return result;
	}

	final void loadAd() {
		// 向きの補正をする
		this.orientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait"
				: "landscape";

		try {
			// ua was already encoded in the constructor; the other three are encoded here, e.g.
			// sid "a b" becomes "a+b".
			String params = String.format(
					"sid=%s&uid=%s&orientation=%s&ua=%s", 
					URLEncoder.encode(this.sid, "UTF-8"),
					URLEncoder.encode(this.deviceId, "UTF-8"), 
					URLEncoder.encode(this.orientation, "UTF-8"),
					encodedUserAgent);
			this.adUrl = this.baseUrl + '?' + params;
			new AdLoadTask(this).execute(this.adUrl);
		} catch (UnsupportedEncodingException e) {
			logError(e.getMessage());
			// No request is made, and the view is hidden instead.
			this.setVisibility(View.GONE);
		}
	}

	final void logError(String msg) {
		// A null message is logged as NO MESSAGE.
		if (this.debugEnabled) {
			if (msg != null) {
				Log.e("AMoAdView", msg);
			} else {
				Log.e("AMoAdView", "NO MESSAGE");
			}
		}
	}

	public void refresh() {
		loadAd();
	}
	
	@Override
	public String getUrl() {
		return adUrl;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		this.logError("onWindowVisibilityChanged :" + String.valueOf(visibility));
		// Becoming visible posts one refresh after interval ms, e.g. 30000 after
		// setInterval(30000), or 10000 while interval is 0. Any other visibility removes pending
		// refreshes.
		if (visibility == View.VISIBLE) {
			handler.postDelayed(refreshRunnable, interval == 0 ? 10000
					: interval);
		} else {
			handler.removeCallbacks(refreshRunnable);
		}
	}

	public void setInterval(int interval) {
		this.interval =  interval;
	}
}

/*
 * Keeps a locally cached landmark list in step with a content server. It first fetches a
 * last-updated timestamp, compares it with the timestamp saved in preferences, and downloads the
 * encrypted, zipped list only when nothing usable is saved or the server date is newer. A
 * downloaded list is decrypted, unzipped to JSON, parsed with Gson and written to a private file,
 * and its timestamp is recorded; readers get the list by parsing that file again. An asynchronous
 * chain (updateLandmarkListSubUpdate, then updateLandmarkListSubData) and a blocking method
 * (SYNCUpdateLandmarkList) share mHttpList, which lists in-flight connections so cancel() can
 * abort them. Most failures report through doError and register a retry.
 */
package jp.co.pelvedex.baassdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * Package-private and final, so it is reached only through the manager that constructs it.
 */
final class LandmarkController {
	private static final String TAG = LandmarkController.class.getSimpleName();

	/**
	 * The cache lives at getDir("nbsdk")/"lm", in the app's private storage; loadLandmarkList and
	 * saveLandmarkList both build this same path.
	 */
	private static final String NBSDK_LANDMARK_LIST_FOLDER = "nbsdk";
	private static final String NBSDK_LANDMARK_LIST_FILENAME = "lm";
	/**
	 * Holds the server's lastupdatedon string for the list now on disk; an empty value makes the
	 * next check download the list.
	 */
	static final String NBSDK_PREF_LANDMARK_LASTUPDATE = "pref_landmark_lastupdate";

	/**
	 * Filled with the server base URL, with one trailing slash removed, and the SDK id cut at its
	 * first dot. For example, base "B/" and id "123.00" give "B/CTM/123/LM/LASTUPDATEDON.json".
	 */
	private static final String NBSDK_URL_LM_LASTUPDATE_FORMAT = "%s/CTM/%s/LM/LASTUPDATEDON.json";
	private static final String NBSDK_URL_LM_DATA_FORMAT = "%s/CTM/%s/LM/LMARK.json";

	// ランドマークデータ復号用の鍵
	private static final String NBSDK_JARK = "YOUR_LANDMARK_KEY";
	/**
	 * Every asynchronous landmark connection carries this tag, and the duplicate check in both
	 * async methods looks for it.
	 */
	private static final String NBSDK_TAG_LANDMARK_LIST = "landmarklist";

	NswBaaSManager mManager = null;
	Gson mGson = null;
	/**
	 * Read and changed only inside synchronized (mHttpList), which keeps cancel() from iterating
	 * while a request adds or removes an entry.
	 */
	List<UtilHttpConnect> mHttpList = null;
	PrefsController mPrefs = null;
	ApiController mApi = null;

	// ランドマーク取得結果を受け取るリスナ
	interface LandmarkCallbackListener {
		void onCallBack(ModelLandmarkList data);
	}

	/**
	 * Takes the prefs and API controllers from the manager once; every later call uses these
	 * references.
	 */
	LandmarkController(NswBaaSManager manager) {
		mManager = manager;
		mPrefs = mManager.getPrefsController();
		mGson = new Gson();
		mHttpList = new ArrayList<UtilHttpConnect>();
		mApi = mManager.getApiController();
	}

	/**
	 * Decrypts the buffer with the fixed key's UTF-8 bytes and returns the text of the first zip
	 * entry. A null buffer, a decrypt exception, a null decrypt result and any stream error all
	 * surface as NswBaaSException.
	 */
	final String getJsonStringFromZip(byte[] buffer) throws NswBaaSException {
		if (buffer == null) {
			throw new NswBaaSException("ZIP-Data is null.");
		}
		byte[] zipData;
		try {
			zipData = UtilCrypto.decrypt(buffer,
					NBSDK_JARK.getBytes("UTF-8"));
		} catch (GeneralSecurityException e) {
			throw new NswBaaSException("ZIP-Data decrypt error.");
		} catch (UnsupportedEncodingException e) {
			throw new NswBaaSException("ZIP-Data decrypt error.");
		}

		if (zipData == null) {
			throw new NswBaaSException("ZIP-Data decrypt error.");
		}

		ZipInputStream zip = null;
		String str = "";
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;

		try {
			zip = new ZipInputStream(new ByteArrayInputStream(zipData));
			// Only the first entry is read; any further entries in the archive are ignored.
			if (zip.getNextEntry() != null) {
				br = new BufferedReader(new InputStreamReader(zip, "UTF-8"));
				// readLine drops line terminators, so lines are joined with no separator. This
				// does no harm to JSON, where line breaks are only whitespace between tokens.
				while ((str = br.readLine()) != null) {
					sb.append(str);
				}
			}
			zip.closeEntry();
			zip.close();
			br.close();
		} catch (Exception ex) {
			throw new NswBaaSException("ZIP-Data decrypt error.");
		}
		return sb.toString();
	}

	/*
	 * ランドマーク一覧を読込む.
	 * データがない場合は空文字を返す.
	 * @return ランドマーク一覧
	 */
	private String loadLandmarkList() {
		// Returns "" when the file does not exist; getLandmarkList treats that as no list.
		File file = new File(mManager.getContext().getDir(
				NBSDK_LANDMARK_LIST_FOLDER, Context.MODE_PRIVATE),
				NBSDK_LANDMARK_LIST_FILENAME);
		StringBuffer sb = new StringBuffer();

		if (file.exists()) {
			BufferedReader br = null;
			try {
				// FileReader uses the platform default charset, the same one that data.getBytes()
				// uses when saving.
				br = new BufferedReader(new FileReader(file));
				String buf;
				while ((buf = br.readLine()) != null) {
					sb.append(buf);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		return sb.toString();
	}

	/*
	 * ランドマーク一覧を保存する.
	 * @param data 保存するランドマーク一覧
	 */
	final void saveLandmarkList(String data) {
		// A new FileOutputStream truncates the file, so each save fully replaces the previous
		// list.
		File file = new File(mManager.getContext().getDir(
				NBSDK_LANDMARK_LIST_FOLDER, Context.MODE_PRIVATE),
				NBSDK_LANDMARK_LIST_FILENAME);
		OutputStream output = null;
		try {
			output = new FileOutputStream(file);
			output.write(data.getBytes());
			output.flush();
		} catch (IOException e) {
			// The date stored before saving is cleared so the next check downloads the list again.
			SharedPreferences.Editor edit = mPrefs.startEdit();
			mPrefs.putString(edit, NBSDK_PREF_LANDMARK_LASTUPDATE, "");
			mPrefs.endEdit(edit);
		} finally {
			try {
				output.close();
			} catch (IOException e2) {}
		}
	}

	/*
	 * ランドマーク一覧の取得を行う.
	 * DC上における最終更新日が保存済みの日付より新しい場合、もしくは未取得の場合はランドマーク一覧の取得を行う.
	 * ランドマーク一覧の最終取得/更新日時は他SharedPreferencesと同じPrefsControllerに登録する.
	 * @param lmCallback DC接続後に呼び出すリスナを指定する
	 */
	private void updateLandmarkList(final LandmarkCallbackListener lmCallback) {
		// CDSサーバ一覧取得・ランダム生成
		final ModelCds server = mApi.getRandomContentServer();

		// CDSサーバを取得できなかったとき
		if (server == null) {
			// CDSサーバが取得できなかった場合リトライ登録
			mManager.getRetryController().addLandmarkListRetry();
			// With no content server, the listener gets null and no HTTP request is made.
			if (lmCallback != null) lmCallback.onCallBack(null);
			return;
		}

		updateLandmarkListSubUpdate(server, lmCallback);
	}

	/**
	 * lastUpdateOn is the server timestamp from the update check; it is stored only after the
	 * downloaded data decodes and parses.
	 */
	final void updateLandmarkListSubData(final ModelCds server, final String lastUpdateOn, final LandmarkCallbackListener lmCallback) {
		// リクエストの生成
		final UtilHttpConnect httpData = new UtilHttpConnect(NBSDK_TAG_LANDMARK_LIST);
		UtilHttpConnect.Request requestData = new UtilHttpConnect.Request();
		{
			// 末尾の.00以降をカット
			String sdkId = mPrefs.getString(NswBaaSManager.NBSDK_PREF_SDK_ID, "").split("\\.")[0];
			String serverUrl = server.url;
			// Removing one trailing slash keeps the formatted URL free of "//": "B/" becomes "B"
			// and gives "B/CTM/id/LM/LMARK.json".
			String url = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length()-1) : serverUrl;
			requestData.url = String.format(NBSDK_URL_LM_DATA_FORMAT, url, sdkId);
			requestData.user = server.usr;
			requestData.pass = server.pwd;
			requestData.method = "get";
		}
		// http接続インスタンスをリストへ追加
		synchronized (mHttpList) {
			for (UtilHttpConnect http : mHttpList) {
				// If a landmark connection is already listed, the method returns without a request
				// and without calling the listener. The update check removes its own entry before
				// it calls here, so its own chain is not blocked.
				if (http.TAG.equals(NBSDK_TAG_LANDMARK_LIST)) return;
			}
			mHttpList.add(httpData);
		}
		// リクエストを投げる
		httpData.requestAsync(requestData, new UtilHttpConnect.HttpAsyncListener() {
			@Override
			public void onCallback(UtilHttpConnect.Response data) {
				try {
					// http接続インスタンスをリストから削除
					synchronized (mHttpList) {
						// Removed first, so a later refresh is not rejected as a duplicate,
						// whatever the outcome.
						mHttpList.remove(httpData);
					}

					// 戻り値チェック
					ModelLandmarkList result = null;
					// Success needs HTTP 200, no error text and a body; the body is then treated
					// as the raw encrypted bytes.
					if (
							data.code == HttpURLConnection.HTTP_OK
							&& TextUtils.isEmpty(data.error)
							&& data.value != null) {
						// レスポンス解析
						{
							String dataString;
							try {
								dataString = getJsonStringFromZip((byte[])data.value);
							}
							catch (Exception e) {
								// デコードエラー
								mApi.doError(getErrorRequest(e.getMessage() + " updateLandmarkListSubData()"));
								// リトライ登録
								mManager.getRetryController().addLandmarkListRetry();
								if (lmCallback != null) lmCallback.onCallBack(null);
								return;
							}
							// An empty decoded string is a failure that gets a retry, not an empty
							// list.
							if (dataString == null || TextUtils.isEmpty(dataString)) {
								// リトライ登録
								mManager.getRetryController().addLandmarkListRetry();
								if (lmCallback != null) lmCallback.onCallBack(null);
								return;
							}
							try {
								result = mGson.fromJson(dataString, ModelLandmarkList.class);
							}
							catch (JsonSyntaxException ex) {
								// Jsonエラー
								mApi.doError(getErrorRequest(ex.getMessage() + " updateLandmarkListSubData()"));
								// リトライ登録
								mManager.getRetryController().addLandmarkListRetry();
								if (lmCallback != null) lmCallback.onCallBack(null);
								return;
							}

							{
								// 最終取得日を更新
								SharedPreferences.Editor edit = mPrefs.startEdit();
								// The date is saved before the file is written; a failed write
								// clears it again so the next check downloads the list.
								mPrefs.putString(edit, NBSDK_PREF_LANDMARK_LASTUPDATE, lastUpdateOn);
								mPrefs.endEdit(edit);
								// ファイルの保存
								saveLandmarkList(dataString);
							}
						}
					} else {
						// リトライ登録
						mManager.getRetryController().addLandmarkListRetry();
					}
					// 更新処理完了
					if (lmCallback != null) lmCallback.onCallBack(result);
				} catch (Exception e) {
					// サーバエラー
					String free = "updateLandmarkListSubData() exception:" + e.toString();
					// Any other exception raised in this callback still ends with an error report,
					// a retry and a null callback, so the listener is called in every path that
					// reaches here.
					mApi.doError(getErrorRequest(free));
					// リトライ登録
					mManager.getRetryController().addLandmarkListRetry();
					if (lmCallback != null) lmCallback.onCallBack(null);
				}
			}
		});
	}

	/**
	 * First step of the asynchronous refresh. It fetches the server timestamp and either hands off
	 * to updateLandmarkListSubData or answers from the cached file.
	 */
	private void updateLandmarkListSubUpdate(final ModelCds server, final LandmarkCallbackListener lmCallback) {
		// リクエストの生成
		final UtilHttpConnect httpUpdate = new UtilHttpConnect(NBSDK_TAG_LANDMARK_LIST);
		UtilHttpConnect.Request requestUpdate = new UtilHttpConnect.Request();
		{
			// 末尾の.00以降をカット
			String sdkId = mPrefs.getString(NswBaaSManager.NBSDK_PREF_SDK_ID, "").split("\\.")[0];
			String serverUrl = server.url;
			String url = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length()-1) : serverUrl;
			requestUpdate.url = String.format(NBSDK_URL_LM_LASTUPDATE_FORMAT, url, sdkId);
			requestUpdate.user = server.usr;
			requestUpdate.pass = server.pwd;
			requestUpdate.method = "get";
		}
		// http接続インスタンスをリストへ追加
		synchronized (mHttpList) {
			for (UtilHttpConnect http : mHttpList) {
				if (http.TAG.equals(NBSDK_TAG_LANDMARK_LIST)) return;
			}
			mHttpList.add(httpUpdate);
		}
		// 最終更新日チェックリクエストを投げる
		httpUpdate.requestAsync(requestUpdate, new UtilHttpConnect.HttpAsyncListener() {
			@Override
			public void onCallback(UtilHttpConnect.Response data) {
				try {
					// http接続インスタンスをリストから削除
					synchronized (mHttpList) {
						// Removing this entry before any hand-off matters:
						// updateLandmarkListSubData returns silently if it still finds a
						// landmark-tagged connection.
						mHttpList.remove(httpUpdate);
					}

					// 戻り値チェック
					if (
							data.code == HttpURLConnection.HTTP_OK
							&& TextUtils.isEmpty(data.error)
							&& data.value != null
							)
					{
						// レスポンス解析
						ModelLastUpdate obj;
						try {
							if (data.value instanceof byte[]) {
								// The body may arrive as bytes or as a String; bytes are decoded
								// with the default charset before Gson parses them.
								data.value = new String((byte[])data.value);
							}
							obj = mGson.fromJson((String)(data.value), ModelLastUpdate.class);
						} catch (JsonSyntaxException e) {
							// Jsonエラー
							mApi.doError(getErrorRequest(e.getMessage() + " updateLandmarkListSubUpdate()"));
							// リトライ登録
							mManager.getRetryController().addLandmarkListRetry();
							if (lmCallback != null) lmCallback.onCallBack(null);
							return;
						}

						// 最終更新日の取得
						String lastupdatedon = obj.lastupdatedon;
						// 取得日が変更されているかチェック
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						Date serverDate;
						try {
							// The local date is parsed with this same formatter, so both sides of
							// the comparison are read the same way, in the default time zone.
							serverDate = sdf.parse(lastupdatedon);
						} catch (ParseException e) {
							// 日付が取れないのでリトライ登録
							mApi.doError(getErrorRequest(e.getMessage() + " updateLandmarkListSubUpdate() Date format parse error."));
							mManager.getRetryController().addLandmarkListRetry();
							if (lmCallback != null) lmCallback.onCallBack(null);
							return;
						}

						// ランドマーク一覧取得済みの場合
						{
							// 最終更新日を取得
							Date localDate;
							String dateString = mPrefs.getString(NBSDK_PREF_LANDMARK_LASTUPDATE, "");
							// An empty or unparseable saved date becomes null, which forces a
							// download below.
							if (dateString == null || TextUtils.isEmpty(dateString)) {
								localDate = null;	// 参照をnullに
							} else {
								try {
									localDate = sdf.parse(dateString);
								} catch (ParseException ignore) {
									localDate = null;	// 参照をnullに
								}
							}

							// 以下の条件で更新が必要になる.
							// 1. 最終取得日が保存されていない
							// 2. サーバのlastupdatedonのほうが保存された日付より新しい日付の場合
							if (localDate == null || localDate.before(serverDate)) {
								// ランドマーク一覧の取得
								updateLandmarkListSubData(server, lastupdatedon, lmCallback);
								// Returns at once so the listener is called only once, by the data
								// step.
								return;
							}
						}

						// 更新不要＝完了
						if (lmCallback != null) lmCallback.onCallBack(getLandmarkList());
						// Equal dates do not count as before, so a matching saved date gives the
						// cached list. A malformed cache file makes getLandmarkList throw, which
						// the outer catch turns into a retry.
						return;
					} else {
						// A 404 is read as no list published: the listener gets null and no retry
						// is registered.
						if (data.code == HttpURLConnection.HTTP_NOT_FOUND)
						{
							// ファイル未存在
							if (lmCallback != null) lmCallback.onCallBack(null);
							return;
						}
						else
						{
							// リトライ登録
							mManager.getRetryController().addLandmarkListRetry();
							if (lmCallback != null) lmCallback.onCallBack(null);
							return;
						}
					}
				} catch (Exception e) {
					// サーバエラー
					String free = "updateLandmarkListSubUpdate() exception:" + e.toString();
					mApi.doError(getErrorRequest(free));
					// リトライ登録
					mManager.getRetryController().addLandmarkListRetry();
					if (lmCallback != null) lmCallback.onCallBack(null);
				}
			}
		});
	}

	// 同期ランドマーク取得
	ModelLandmarkList SYNCUpdateLandmarkList() {
		// Blocking counterpart of the async chain. It returns the new list, the cached list or
		// null depending on the failure, and it tries SYNCUpdateServerList once when no content
		// server is known.
		ModelLandmarkList result = null;
		try {
			// CDS取得
			ModelCds server = mApi.getRandomContentServer();
			if (server == null) {
				// 同期で取得
				if (mApi.SYNCUpdateServerList()) {
					server = mApi.getRandomContentServer();
				}
				if (server == null) {
					// データが取得できない
					return getLandmarkList();
				}
			}

			// ランドマークの更新確認
			{
				// 同期インスタンスの生成
				String sdkId = mPrefs.getString(NswBaaSManager.NBSDK_PREF_SDK_ID, "").split("\\.")[0];
				// One connection object serves both requests; it is added around each blocking
				// call so cancel() can reach it during either call.
				UtilHttpConnect http = new UtilHttpConnect();
				String url = null;
				{
					UtilHttpConnect.Request req = new UtilHttpConnect.Request();
					String serverUrl = server.url;
					url = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length()-1) : serverUrl;
					req.url = String.format(NBSDK_URL_LM_LASTUPDATE_FORMAT, url, sdkId);
					req.user = server.usr;
					req.pass = server.pwd;
					req.method = "get";

					synchronized (mHttpList) {
						mHttpList.add(http);
					}
					// リクエストを投げる
					UtilHttpConnect.Response res = http.requestSync(req);
					synchronized (mHttpList) {
						mHttpList.remove(http);
					}

					// 戻り値チェック
					if (
							res.code == HttpURLConnection.HTTP_OK
							&& TextUtils.isEmpty(res.error)
							&& res.value != null
				        )
				    {
						// レスポンス解析
						ModelLastUpdate obj;
						try {
							if (res.value instanceof byte[]) {
								res.value = new String((byte[])res.value);
							}
							obj = mGson.fromJson((String)(res.value), ModelLastUpdate.class);
						} catch (JsonSyntaxException e) {
							mApi.doError(getErrorRequest(e.getMessage() + " SYNCUpdateLandmarkList() update"));
							mManager.getRetryController().addLandmarkListRetry();
							return getLandmarkList();
						}

						String lastupdatedon = obj.lastupdatedon;
						// 取得日が変更されているかチェック
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						Date serverDate = null;
						try {
							serverDate = sdf.parse(lastupdatedon);
						} catch (ParseException e) {
							mApi.doError(getErrorRequest(e.getMessage() + " SYNCUpdateLandmarkList() update"));
							mManager.getRetryController().addLandmarkListRetry();
							return getLandmarkList();
						}

						// ランドマーク一覧取得済みの場合
						{
							String dateString = mPrefs.getString(NBSDK_PREF_LANDMARK_LASTUPDATE, "");
							boolean needLoadAPI = false;
							// A download is needed when the saved date is empty, cannot be parsed,
							// or is before the server date.
							if (TextUtils.isEmpty(dateString)) {
								// 最終日付が取得できていない
								needLoadAPI = true;
							} else {
								// 最終取得日を取得
								Date localDate = null;
								try {
									localDate = sdf.parse(dateString);
								} catch (ParseException e) {
									// 保存された日付が解析できない場合も取得する
									needLoadAPI = true;
								}

								// 以下の条件で更新が必要になる.
								// 1. サーバのlastupdatedonのほうが保存された日付より新しい日付の場合
								if (localDate != null && localDate.before(serverDate)) {
									// For example, a saved date one second earlier than the
									// server's sets the flag, while an identical string leaves it
									// false and the cached list is returned.
									needLoadAPI = true;
								}
							}

							//ランドマークリストの取得
							if (needLoadAPI) {
								// リクエストの生成
								UtilHttpConnect.Request requestData = new UtilHttpConnect.Request();
								{
									// Reuses the URL base and id computed for the update check, so
									// both requests go to the same server.
									requestData.url = String.format(NBSDK_URL_LM_DATA_FORMAT, url, sdkId);
									requestData.user = server.usr;
									requestData.pass = server.pwd;
									requestData.method = "get";
								}

								synchronized (mHttpList) {
									mHttpList.add(http);
								}
								// リクエストを投げる
								UtilHttpConnect.Response resData = http.requestSync(requestData);
								synchronized (mHttpList) {
									mHttpList.remove(http);
								}

								// 戻り値チェック
								if (
										resData.code == HttpURLConnection.HTTP_OK
										&& TextUtils.isEmpty(resData.error)
										&& resData.value != null
										)
								{
									// レスポンス解析
									{
										String dataString = null;
										try {
											dataString = getJsonStringFromZip((byte[])resData.value);
										}
										catch (Exception e) {
											// デコードエラー
											mApi.doError(getErrorRequest(e.getMessage() + " SYNCUpdateLandmarkList()"));
											// リトライ登録
											mManager.getRetryController().addLandmarkListRetry();
											// Decode failures here fall back to the cached file
											// rather than returning nothing.
											return getLandmarkList();
										}

										if (dataString == null || TextUtils.isEmpty(dataString)) {
											// リトライ登録
											mManager.getRetryController().addLandmarkListRetry();
											// Unlike the other decode failures, an empty decoded
											// string returns null, not the cached list.
											return null;
										}
										try {
											// ランドマーク取得APIで取得したデータ
											result = mGson.fromJson(dataString, ModelLandmarkList.class);
										}
										catch (JsonSyntaxException ex) {
											// Jsonエラー
											mApi.doError(getErrorRequest(ex.getMessage() + " SYNCUpdateLandmarkList()"));
											// リトライ登録
											mManager.getRetryController().addLandmarkListRetry();
											return getLandmarkList();
										}

										try {
											// 最終取得日を更新
											SharedPreferences.Editor edit = mPrefs.startEdit();
											// The date is stored before the file is written; if
											// the write fails, saveLandmarkList clears it again.
											mPrefs.putString(edit, NBSDK_PREF_LANDMARK_LASTUPDATE, lastupdatedon);
											mPrefs.endEdit(edit);
											// ファイルの保存
											saveLandmarkList(dataString);
										}
										catch (Exception ignore) {}
									}
								} else {
									// リトライ登録
									mManager.getRetryController().addLandmarkListRetry();
								}
							} else {
								// 更新不要のため保存済みの一覧を返す
								result = getLandmarkList();
							}
						}

						// 同期処理完了
					} else {
						if (res.code == HttpURLConnection.HTTP_NOT_FOUND)
						{
							// ファイル未存在
							return null;
						}
						else
						{
							// リトライ登録
							mManager.getRetryController().addLandmarkListRetry();
							return getLandmarkList();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception not handled above, including one thrown by getLandmarkList inside the
			// handlers, returns null.
			return null;
		}
		return result;
	}

	// 接続のキャンセル
	void cancel() {
		// Asks every listed connection to cancel but leaves the entries in place; each request
		// removes its own entry when it completes.
		try {
			synchronized (mHttpList) {
				for (UtilHttpConnect http : mHttpList) {
					http.cancel();
				}
			}
		} catch (Exception ignore) {}
	}


	// エラーリクエストの生成
	List<ModelSendErrorReq> getErrorRequest(String free) {
		// doError takes a list, so the single message is wrapped as a one-element list.
		List<ModelSendErrorReq> reqList = new ArrayList<ModelSendErrorReq>();
		ModelSendErrorReq req = new ModelSendErrorReq();
		req.error = free;
		reqList.add(req);
		return reqList;
	}

	/**
	 * Reads only the local file and makes no network call; an empty or missing file gives null.
	 */
	ModelLandmarkList getLandmarkList() {
		// Local.
		ModelLandmarkList result = null;
		String dataString = loadLandmarkList();
		if (TextUtils.isEmpty(dataString)) {
			result = null;
		} else {
			result = mGson.fromJson(dataString, ModelLandmarkList.class);
		}
		return result;
	}

	/**
	 * Starts an asynchronous refresh with no listener; exceptions thrown while starting it are
	 * swallowed.
	 */
	void updateLandmarkList() {
		try {
			updateLandmarkList(null);
		} catch (Exception ignore) {}
	}
}

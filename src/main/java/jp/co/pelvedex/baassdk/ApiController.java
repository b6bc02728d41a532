/*
 * Sends the SDK's commands to a single proxy endpoint and keeps a content-server list up to date.
 * Each command method builds a send model, and setHeader stamps it with the interface version, the
 * command ID and the SDK and client-app IDs read from preferences. The model is serialized with
 * Gson and posted through UtilHttpConnect, usually asynchronously. Every live connection is held
 * in mHttpList, guarded by synchronizing on the list, so cancel() can reach it and duplicate
 * tagged requests can be refused. Failed sends are handed to the manager's retry controller,
 * except reqlmmsg and error. The server list is a downloaded encrypted zip: it is decrypted,
 * unzipped to JSON, parsed into mServerList and saved raw to preferences for
 * getRandomContentServer.
 */
package jp.co.pelvedex.baassdk;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The constructor gives every instance a PrefsController, a Gson and an empty connection list
 * before any method can run, so the request methods never null-check these fields.
 */
final class ApiController {
    /**
     * Used only as the log tag here; UtilHttpConnect has its own TAG field, which is the one
     * compared when looking for duplicate requests.
     */
    static final String TAG = ApiController.class.getSimpleName();

    // API設定
    private static final String NBSDK_URL = "https://api.sdkhost.example/wapi/proxy.html";
    /**
     * Copied into the ifver field of every outgoing model by setHeader.
     */
    private static final String NBSDK_IFVER = "1.0.0";
    /**
     * Its bytes are passed as the key argument to UtilCrypto.decrypt in getJsonStringFromZip.
     */
    private static final String NBSDK_JARK = "ZIP_DECRYPT_KEY_";
    private static final String NBSDK_URL_CONTENT_SERVER_LIST =
            "https://storage.sdkhost.example/CMN/CDSERVER.zip";
    /**
     * Result codes are compared with equals against receive.result; a code that matches none of
     * the branches in a callback is neither retried nor logged.
     */
    private static final String NBSDK_RESULT_OK = "0";
    private static final String NBSDK_RESULT_ERROR_SDKID ="4"; // 不正なSDK IDです。
    private static final String NBSDK_RESULT_SERVER_MAINTE ="6"; // サーバメンテナンス中
    /**
     * Tag for the async server-list download; updateServerList uses it to refuse a second download
     * while one is in flight.
     */
    private static final String NBSDK_TAG_SERVERLIST = "serverlist";

    // API命令ID
    // 端末登録要求
    static final String NBSDK_CMD_ADDAPP = "addapp";
    // エラー送信要求
    static final String NBSDK_CMD_ERROR = "error";
    // プッシュ通知用IDの登録要求
    static final String NBSDK_CMD_ADDPUSH = "addpush";
    // プッシュ通知ログの送信要求
    static final String NBSDK_CMD_NTFLOG = "ntflog";
    // 位置情報メッセージの取得要求
    static final String NBSDK_CMD_REQLMMSG = "reqlmmsg";
    // プロモーション情報の端末状態を更新する要求
    static final String NBSDK_CMD_UPDPMT = "updpmt";
    // ユーザ情報の更新要求
    static final String NBSDK_CMD_UPDUSR = "updusr";

 // Option Prefs Key
    static final String NBSDK_PREF_SERVER_LIST = "pref_server_list";         // contents serverlist

    /**
     * The listener receives the parsed reply, or null when the transport or JSON parse failed; a
     * non-null reply can still carry a non-OK result code, so callers must check result
     * themselves.
     */
    interface ApiCallbackListener {
        void onCallBack(ModelReceiveBase modelReceiveBase); }

    /**
     * Shared with the retry controller and used for the app context; it must be non-null, because
     * every callback dereferences it.
     */
    NswBaaSManager mManager = null;
    Gson mGson = null;
    PrefsController mPrefs = null;
    /**
     * Lazily loaded cache of the parsed server list; it stays null until the preferences hold a
     * saved list or a download succeeds.
     */
    ModelServerList mServerList;
    /**
     * Holds each connection from just before its request starts until its callback or its
     * synchronous call returns; every access locks on the list itself.
     */
    List<UtilHttpConnect> mHttpList = null;

    ApiController(NswBaaSManager manager) {
        mManager = manager;
        mPrefs = new PrefsController(mManager);
        mGson = new Gson();
        mHttpList = new ArrayList<UtilHttpConnect>();
    }

    /**
     * 端末情報の登録APIを送信する。
     * </br>
     * SDK IDが取得済みで、クライアントアプリケーションIDが未取得の場合のみ送信し、
     * 取得したクライアントアプリケーションIDを保存します。
     */
    void doAddApp() {
        // The package-level entry point passes a null listener, so its result is seen only through
        // preferences and retries.
        doAddApp(null);
    }

    /**
     * 端末情報の登録APIを送信する。
     * </br>
     * SDK IDが取得済みで、クライアントアプリケーションIDが未取得の場合のみ送信し、
     * 取得したクライアントアプリケーションIDを保存します。
     *
     * @param listener コールバックリスナ
     */
    private void doAddApp(ApiCallbackListener listener) {
        // setHeader fills in both IDs from preferences with an empty-string default, so the
        // isEmpty checks below detect values that were never stored.
        final ModelSendAddApp send = (ModelSendAddApp) setHeader(new ModelSendAddApp(), NBSDK_CMD_ADDAPP);
        // Without an SDK ID nothing is sent and nothing is queued for retry; an error is only
        // logged.
        if (TextUtils.isEmpty(send.sdk_id)) {
            Log.e(TAG, "doAddApp() setHeader null.");
            return;
        }

        // 既にクライアントアプリIDを取得している場合呼び出さない
        if (!TextUtils.isEmpty(send.client_app_id)) {
            return;
        }

        UtilHttpConnect.Request request = new UtilHttpConnect.Request();
        request.url = NBSDK_URL;
        request.post = mGson.toJson(send, ModelSendAddApp.class);

        // Tagged with the command ID, so the scan below can find an addapp already in flight.
        final UtilHttpConnect connect = new UtilHttpConnect(NBSDK_CMD_ADDAPP);
        // The scan and the add share one lock so two threads cannot both start addapp. A call that
        // finds an entry tagged addapp returns silently, without a callback or a retry.
        synchronized (mHttpList) {
            boolean isFound = false;
            for(UtilHttpConnect conn: mHttpList){
                if(conn.TAG.equals(NBSDK_CMD_ADDAPP)){
                    isFound = true;
                    break;
                }
            }
            if(isFound){
                return;
            } else {
                mHttpList.add(connect);
            }
        }
        connect.requestAsync(request, new UtilHttpConnect.HttpAsyncListener() {
                    @Override
                    public void onCallback(UtilHttpConnect.Response response) {
                        ModelReceiveAddApp receive = null;
                        // Removed before the reply is examined, so a new addapp can start even if
                        // the processing below throws.
                        synchronized (mHttpList) {
                            mHttpList.remove(connect);
                        }
                        try {
                            // A non-200 code, a non-empty error text or a missing body each count
                            // as a transport failure: the same send object is queued again and the
                            // listener gets null.
                            if (response.code != HttpURLConnection.HTTP_OK || !TextUtils.isEmpty(response.error)
                                    || response.value == null) {
                                mManager.getRetryController().addApiRetry(send);
                                if(listener!=null){
                                    listener.onCallBack(null);
                                }
                                return;
                            }

                            try {
                                // The body is cast to String for this JSON command; a failed parse
                                // reports itself through doError and is also retried.
                                receive = mGson.fromJson((String) response.value, ModelReceiveAddApp.class);
                            } catch (JsonSyntaxException e) {
                                doError(getErrorRequest("Json parse error. doAddApp()"));
                                mManager.getRetryController().addApiRetry(send);
                                if(listener!=null){
                                    listener.onCallBack(null);
                                }
                                return;
                            }
                            // If the reply has no result field, equals throws a
                            // NullPointerException, which the outer catch turns into a retry.
                            if (receive.result.equals(NBSDK_RESULT_OK)) {
                                // client-app-idを保存しておく
                                String clientAppId = receive.response.get(0).client_app_id;
                                // An empty ID is treated like a failure: it is reported through
                                // the error API and the registration is queued again instead of
                                // storing nothing.
                                if ((clientAppId == null) || TextUtils.isEmpty(clientAppId)) {
                                    doError(getErrorRequest("Client-App-ID is invalid. :" + clientAppId));
                                    mManager.getRetryController().addApiRetry(send);

                                } else {
                                    // The ID is written through a startEdit, putString, endEdit
                                    // sequence, which is how PrefsController persists the value
                                    // that setHeader reads on later calls.
                                    SharedPreferences.Editor editor = mPrefs.startEdit();
                                    mPrefs.putString(editor, NswBaaSManager.NBSDK_PREF_CLIENT_APP_ID, clientAppId);
                                    mPrefs.endEdit(editor);
                                }
                            } else if (receive.result.equals(NBSDK_RESULT_ERROR_SDKID)) {
                                // SDK IDが不正
                                if (NswBaaSManager.getIsDebug()) {
                                    Log.i(TAG, "SDK IDが不正です。");
                                }
                            } else if (receive.result.equals(NBSDK_RESULT_SERVER_MAINTE)) {
                                // サーバメンテナンス中 リトライ要求
                                mManager.getRetryController().addApiRetry(send);
                            }
                        } catch (Exception e) {
                            mManager.getRetryController().addApiRetry(send);
                        }
                        // Reached on every path that did not return early, including non-OK codes,
                        // so receive here may be null or carry an error result.
                        if(listener!=null){
                            listener.onCallBack(receive);
                        }
                    }
                }
        );
    }

    /**
     * プッシュ通知IDの登録を行う。
     * </br>
     * プッシュ通知用IDをサーバに登録します。
     *
     * @param list リクエストの配列
     */
    void doAddPush(List<ModelSendAddPushReq> list) {
        // Calls the private overload with no listener.
        doAddPush(list, null);
    }

    /**
     * プッシュ通知IDの登録を行う。
     * </br>
     * プッシュ通知用IDをサーバに登録します。
     *
     * @param list     リクエストの配列
     * @param listener コールバックリスナ
     */
    private void doAddPush(List<ModelSendAddPushReq> list, ApiCallbackListener listener) {

        final ModelSendAddPush send = (ModelSendAddPush) setHeader(new ModelSendAddPush(), NBSDK_CMD_ADDPUSH);
        // The caller's list becomes the request body, after the header fields are set.
        send.request = list;

        // Unlike addapp, a missing SDK ID queues the request for retry instead of dropping it.
        if (TextUtils.isEmpty(send.sdk_id)) {
            mManager.getRetryController().addApiRetry(send);
            return;
        }

        UtilHttpConnect.Request request = new UtilHttpConnect.Request();
        request.url = NBSDK_URL;
        request.post = mGson.toJson(send, ModelSendAddPush.class);

        // Deduplicated by tag like addapp: a call made while another addpush is in flight returns
        // below without sending or queuing its list.
        final UtilHttpConnect connect = new UtilHttpConnect(NBSDK_CMD_ADDPUSH);
        synchronized (mHttpList) {
            boolean isFound = false;
            for(UtilHttpConnect conn: mHttpList){
                if(conn.TAG.equals(NBSDK_CMD_ADDPUSH)){
                    isFound = true;
                    break;
                }
            }
            if(isFound){
                return;
            } else {
                mHttpList.add(connect);
            }
        }

        connect.requestAsync(request, new UtilHttpConnect.HttpAsyncListener() {
                    @Override
                    public void onCallback(UtilHttpConnect.Response response) {
                        ModelReceiveAddPush receive = null;
                        synchronized (mHttpList) {
                            mHttpList.remove(connect);
                        }
                        try {
                            if (response.code != HttpURLConnection.HTTP_OK || !TextUtils.isEmpty(response.error)
                                    || response.value == null) {
                                mManager.getRetryController().addApiRetry(send);
                                if(listener!=null){
                                    listener.onCallBack(null);
                                }
                                return;
                            }

                            try {
                                receive = mGson.fromJson((String) response.value, ModelReceiveAddPush.class);
                            } catch (JsonSyntaxException e) {
                                doError(getErrorRequest("Json parse error. doAddPush()"));
                                mManager.getRetryController().addApiRetry(send);
                                if(listener!=null){
                                    listener.onCallBack(null);
                                }
                                return;
                            }
                            if (receive.result.equals(NBSDK_RESULT_OK)) {
                                // An empty client_app_id in the sent header means the server
                                // assigned one with this call, so it is taken from the first
                                // response element.
                                if(TextUtils.isEmpty(send.client_app_id)){
                                    // client-app-idを保存しておく
                                    String clientAppId = receive.response.get(0).client_app_id;
                                    if ((clientAppId == null) || TextUtils.isEmpty(clientAppId)) {
                                        doError(getErrorRequest("Client-App-ID is invalid. :" + clientAppId));
                                        mManager.getRetryController().addApiRetry(send);
                                    } else {
                                        // The ID and the sent flag go into one edit, so a stored
                                        // ID from this path always comes with the flag.
                                        SharedPreferences.Editor editor = mPrefs.startEdit();
                                        mPrefs.putString(editor, NswBaaSManager.NBSDK_PREF_CLIENT_APP_ID, clientAppId);
                                        // "1" marks the push ID as delivered; the same value is
                                        // written in the branch where the ID already existed.
                                        mPrefs.putString(editor, NswBaaSManager.NBSDK_PREF_REGISTRATION_ID_SENDED, "1"); // 送信済み
                                        mPrefs.endEdit(editor);
                                    }
                                } else {
                                    // The ID was already known, so only the sent flag is recorded.
                                    SharedPreferences.Editor editor = mPrefs.startEdit();
                                    mPrefs.putString(editor, NswBaaSManager.NBSDK_PREF_REGISTRATION_ID_SENDED, "1"); // 送信済み
                                    mPrefs.endEdit(editor);
                                }
                            }
                            else if (receive.result.equals(NBSDK_RESULT_SERVER_MAINTE)) {
                                // サーバメンテナンス中 リトライ要求
                                mManager.getRetryController().addApiRetry(send);
                            }
                        } catch (Exception e) {
                            mManager.getRetryController().addApiRetry(send);
                        }
                        if(listener!=null){
                            listener.onCallBack(receive);
                        }
                    }
                }
        );
    }

    /**
     * プッシュ通知ログの送信を行う。
     * </br>
     *
     * @param list リクエストの配列
     */
    void doNtfLog(List<ModelSendNtfLogReq> list) {
        // Calls the private overload with no listener.
        doNtfLog(list, null);
    }

    /**
     * プッシュ通知ログの送信を行う。
     * </br>
     *
     * @param list     リクエストの配列
     * @param listener コールバックリスナ
     */
    private void doNtfLog(List<ModelSendNtfLogReq> list, ApiCallbackListener listener) {

        final ModelSendNtfLog send = (ModelSendNtfLog) setHeader(new ModelSendNtfLog(), NBSDK_CMD_NTFLOG);
        send.request = list;

        // A push log needs both IDs; if either is missing, the request is queued with the retry
        // controller instead of being sent.
        if (TextUtils.isEmpty(send.sdk_id) || TextUtils.isEmpty(send.client_app_id)) {
            mManager.getRetryController().addApiRetry(send);
            return;
        }

        UtilHttpConnect.Request request = new UtilHttpConnect.Request();
        request.url = NBSDK_URL;
        request.post = mGson.toJson(send, ModelSendNtfLog.class);

        // Untagged and never checked against the list, so concurrent ntflog calls each send their
        // own request.
        final UtilHttpConnect connect = new UtilHttpConnect();
        synchronized (mHttpList) {
            mHttpList.add(connect);
        }
        connect.requestAsync(request, new UtilHttpConnect.HttpAsyncListener() {
                    @Override
                    public void onCallback(UtilHttpConnect.Response response) {
                        ModelReceiveNtfLog receive = null;
                        synchronized (mHttpList) {
                            mHttpList.remove(connect);
                        }
                        try {
                            if (response.code != HttpURLConnection.HTTP_OK || !TextUtils.isEmpty(response.error)
                                    || response.value == null) {
                                mManager.getRetryController().addApiRetry(send);
                                if(listener!=null){
                                    listener.onCallBack(null);
                                }
                                return;
                            }
                            try {
                                receive = mGson.fromJson((String) response.value, ModelReceiveNtfLog.class);
                            } catch (JsonSyntaxException e) {
                                doError(getErrorRequest("Json parse error. doNtfLog()"));
                                mManager.getRetryController().addApiRetry(send);
                                if(listener!=null){
                                    listener.onCallBack(null);
                                }
                                return;
                            }
                            // The OK branch has no work. Only the maintenance code queues a retry,
                            // and any other error code is dropped.
                            if (receive.result.equals(NBSDK_RESULT_OK)) {

                            } else if (receive.result.equals(NBSDK_RESULT_SERVER_MAINTE)) {
                                // サーバメンテナンス中 リトライ要求
                                mManager.getRetryController().addApiRetry(send);
                            }
                        } catch (Exception e) {
                            mManager.getRetryController().addApiRetry(send);
                        }
                        if(listener!=null){
                            listener.onCallBack(receive);
                        }
                    }
                }
        );
    }

    /**
     * 位置情報メッセージ受信確認要求を行う。
     * </br>
     *
     * @param list リクエストの配列
     */
    void doReqLmMsg(List<ModelSendReqLmMsgReq> list) {
        // Calls the private overload with no listener.
        doReqLmMsg(list, null);
    }

    /**
     * 位置情報メッセージ受信確認要求を行う。
     * </br>
     * 失敗時の再送は行わない。
     *
     * @param list     リクエストの配列
     * @param listener コールバックリスナ
     */
    private void doReqLmMsg(List<ModelSendReqLmMsgReq> list, ApiCallbackListener listener) {
        final ModelSendReqLmMsg send = (ModelSendReqLmMsg) setHeader(new ModelSendReqLmMsg(), NBSDK_CMD_REQLMMSG);
        send.request = list;

        // Missing IDs drop the request without retry, in line with this command's no-resend rule.
        if (TextUtils.isEmpty(send.sdk_id) || TextUtils.isEmpty(send.client_app_id)) {
            return;
        }

        UtilHttpConnect.Request request = new UtilHttpConnect.Request();
        request.url = NBSDK_URL;
        request.post = mGson.toJson(send, ModelSendReqLmMsg.class);

        final UtilHttpConnect connect = new UtilHttpConnect();
        synchronized (mHttpList) {
            mHttpList.add(connect);
        }
        connect.requestAsync(request, new UtilHttpConnect.HttpAsyncListener() {
                    @Override
                    public void onCallback(UtilHttpConnect.Response response) {
                        ModelReceiveReqLmMsg receive = null;
                        synchronized (mHttpList) {
                            mHttpList.remove(connect);
                        }
                        try {
                            if (response.code != HttpURLConnection.HTTP_OK || !TextUtils.isEmpty(response.error)
                                    || response.value == null) {
                                // Transport failures only notify the listener with null; nothing
                                // is queued.
                                if(listener!=null){
                                    listener.onCallBack(null);
                                }
                                return;
                            }
                            try {
                                receive = mGson.fromJson((String) response.value, ModelReceiveReqLmMsg.class);
                            } catch (JsonSyntaxException e) {
                                doError(getErrorRequest("Json parse error. doReqLmMsg()"));
                                // On a parse error the method reports through doError and returns
                                // without calling the listener at all, unlike the other commands.
                                return;
                            }
                            if (receive.result.equals(NBSDK_RESULT_OK)) {
                                // 結果コードによる追加処理なし
                            }
                        } catch (Exception e) {
                            // リトライ無し
                        }
                        // Reached after success, after a non-OK code, or after an exception
                        // swallowed above; in the exception case receive may hold a parsed object
                        // or null.
                        if(listener!=null){
                            listener.onCallBack(receive);
                        }
                    }
                }
        );
   }

    /**
     * 広告状態更新を行う。
     * </br>
     *
     * @param list リクエストの配列
     */
    void doUpdPmt(List<ModelSendUpdPmtReq> list) {
        // Calls the private overload with no listener.
        doUpdPmt(list, null);
    }

    /**
     * 広告状態更新を行う。
     * </br>
     *
     * @param list     リクエストの配列
     * @param listener コールバックリスナ
     */
    private void doUpdPmt(List<ModelSendUpdPmtReq> list, ApiCallbackListener listener) {
        final ModelSendUpdPmt send = (ModelSendUpdPmt) setHeader(new ModelSendUpdPmt(), NBSDK_CMD_UPDPMT);
        send.request = list;

        // Checked before the removal below, so a call without IDs adds to the retry queue instead
        // of replacing what is already there.
        if (TextUtils.isEmpty(send.sdk_id) || TextUtils.isEmpty(send.client_app_id)) {
            mManager.getRetryController().addApiRetry(send);
            return;
        }

        // 今ある更新リクエストをリトライ対象から削除
        mManager.getRetryController().removeApiRetry(send);

        UtilHttpConnect.Request request = new UtilHttpConnect.Request();
        request.url = NBSDK_URL;
        request.post = mGson.toJson(send, ModelSendUpdPmt.class);

        // Untagged, so overlapping updpmt calls are all sent.
        final UtilHttpConnect connect = new UtilHttpConnect();
        synchronized (mHttpList) {
            mHttpList.add(connect);
        }
        connect.requestAsync(request, new UtilHttpConnect.HttpAsyncListener() {
                    @Override
                    public void onCallback(UtilHttpConnect.Response response) {
                        ModelReceiveUpdPmt receive = null;
                        synchronized (mHttpList) {
                            mHttpList.remove(connect);
                        }
                        try {
                            if (response.code != HttpURLConnection.HTTP_OK || !TextUtils.isEmpty(response.error)
                                    || response.value == null) {
                                mManager.getRetryController().addApiRetry(send);
                                if(listener!=null){
                                    listener.onCallBack(null);
                                }
                                return;
                            }
                            try {
                                receive = mGson.fromJson((String) response.value, ModelReceiveUpdPmt.class);
                            } catch (JsonSyntaxException e) {
                                doError(getErrorRequest("Json parse error. doUpdPmt()"));
                                mManager.getRetryController().addApiRetry(send);
                                if(listener!=null){
                                    listener.onCallBack(null);
                                }
                                return;
                            }
                            // Only the maintenance code is retried; other non-OK codes end here
                            // with no action.
                            if (receive.result.equals(NBSDK_RESULT_OK)) {

                            } else if (receive.result.equals(NBSDK_RESULT_SERVER_MAINTE)) {
                                // サーバメンテナンス中 リトライ要求
                                mManager.getRetryController().addApiRetry(send);
                            }
                        } catch (Exception e) {
                            mManager.getRetryController().addApiRetry(send);
                        }
                        if(listener!=null){
                            listener.onCallBack(receive);
                        }
                    }
                }
        );
    }

    /**
     * ユーザ情報更新を行う。
     * </br>
     *
     * @param list リクエストの配列
     */
    void doUpdUsr(List<ModelSendUpdUsrReq> list) {
        // Calls the private overload with no listener.
        doUpdUsr(list, null);
    }

    /**
     * ユーザ情報更新を行う。
     * </br>
     *
     * @param list     リクエストの配列
     * @param listener コールバックリスナ
     */
    private void doUpdUsr(List<ModelSendUpdUsrReq> list, ApiCallbackListener listener) {
        final ModelSendUpdUsr send = (ModelSendUpdUsr) setHeader(new ModelSendUpdUsr(), NBSDK_CMD_UPDUSR);
        send.request = list;

        // Same ID check as updpmt: missing IDs queue the request, and the removal of stale retries
        // is skipped.
        if (TextUtils.isEmpty(send.sdk_id) || TextUtils.isEmpty(send.client_app_id)) {
            mManager.getRetryController().addApiRetry(send);
            return;
        }

        // 今ある更新リクエストをリトライ対象から削除
        mManager.getRetryController().removeApiRetry(send);

        UtilHttpConnect.Request request = new UtilHttpConnect.Request();
        request.url = NBSDK_URL;
        request.post = mGson.toJson(send, ModelSendUpdUsr.class);

        final UtilHttpConnect connect = new UtilHttpConnect();
        synchronized (mHttpList) {
            mHttpList.add(connect);
        }
        connect.requestAsync(request, new UtilHttpConnect.HttpAsyncListener() {
                    @Override
                    public void onCallback(UtilHttpConnect.Response response) {
                        ModelReceiveUpdUsr receive = null;
                        synchronized (mHttpList) {
                            mHttpList.remove(connect);
                        }
                        try {
                            if (response.code != HttpURLConnection.HTTP_OK || !TextUtils.isEmpty(response.error)
                                    || response.value == null) {
                                mManager.getRetryController().addApiRetry(send);
                                if(listener!=null){
                                    listener.onCallBack(null);
                                }
                                return;
                            }
                            try {
                                receive = mGson.fromJson((String) response.value, ModelReceiveUpdUsr.class);
                            } catch (JsonSyntaxException e) {
                                doError(getErrorRequest("Json parse error. doUpdUsr()"));
                                mManager.getRetryController().addApiRetry(send);
                                if(listener!=null){
                                    listener.onCallBack(null);
                                }
                                return;
                            }
                            // The OK branch is empty; the maintenance code alone requeues.
                            if (receive.result.equals(NBSDK_RESULT_OK)) {

                            } else if (receive.result.equals(NBSDK_RESULT_SERVER_MAINTE)) {
                                // サーバメンテナンス中 リトライ要求
                                mManager.getRetryController().addApiRetry(send);
                            }
                        } catch (Exception e) {
                            mManager.getRetryController().addApiRetry(send);
                        }
                        if(listener!=null){
                            listener.onCallBack(receive);
                        }
                    }
                }
        );
    }

    /**
     * エラーAPIを送信する。
     * </br>
     * エラーの発生をサーバーにアップロードする。エラーの再送は行わない。
     *
     * @param list リクエストの配列
     */
    void doError(List<ModelSendErrorReq> list) {

        // Called both by outside code and by the other callbacks here on parse errors, always with
        // a list built by getErrorRequest.
        final ModelSendError send = (ModelSendError) setHeader(new ModelSendError(), NBSDK_CMD_ERROR);
        send.request = list;

        // Needs only the SDK ID; a client-app ID may be empty here. Without an SDK ID the error is
        // logged locally and lost.
        if (TextUtils.isEmpty(send.sdk_id)) {
            Log.e(TAG, "doError() setHeader null.");
            return;
        }

        UtilHttpConnect.Request request = new UtilHttpConnect.Request();
        request.url = NBSDK_URL;
        request.post = mGson.toJson(send, ModelSendError.class);

        // Untagged, so every reported error is its own request.
        final UtilHttpConnect connect = new UtilHttpConnect();
        synchronized (mHttpList) {
            mHttpList.add(connect);
        }
        connect.requestAsync(request, new UtilHttpConnect.HttpAsyncListener() {
                    @Override
                    public void onCallback(UtilHttpConnect.Response response) {
                        synchronized (mHttpList) {
                            mHttpList.remove(connect);
                        }
                        try {
                            // The outcome is never acted on: success and failure both end the
                            // callback without a retry or a listener.
                            if (response.code == HttpURLConnection.HTTP_OK && TextUtils.isEmpty(response.error)) {
                                Object value = response.value;
                            }
                        } catch (Exception e) {
                            // エラーはリトライ不要
                        }
                    }
                }
        );
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    private ModelSendBase setHeader(ModelSendBase model, String cmdId) {
        // Mutates and returns the same object, which lets callers cast the result back to the
        // subtype they passed in. Empty-string defaults keep every missing ID non-null, so
        // TextUtils.isEmpty and Gson serialization work on them.
        model.ifver = NBSDK_IFVER;
        model.command_id = cmdId;
        model.sdk_id = mPrefs.getString(NswBaaSManager.NBSDK_PREF_SDK_ID, "");
        model.client_app_id = mPrefs.getString(NswBaaSManager.NBSDK_PREF_CLIENT_APP_ID, "");
        return model;
    }

    /**
     * API送信を中止する
     */
    void cancel() {
        // The lock keeps callbacks from adding or removing entries during the loop; the entries
        // themselves are left in the list, and any exception silently ends the cancellation.
        try {
            synchronized (mHttpList) {
                for (UtilHttpConnect conn : mHttpList) {
                    conn.cancel();
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * エラーリクエストモデルを作成する
     */
    List<ModelSendErrorReq> getErrorRequest(String msg) {
        // Wraps one message in a single-element list, the shape doError expects for its request
        // field.
        List<ModelSendErrorReq> list = new ArrayList<ModelSendErrorReq>();

        ModelSendErrorReq req = new ModelSendErrorReq();
        req.error = msg;
        list.add(req);

        return list;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * ランダム抽出されたサーバを取得する
     *
     * @return ModelCDS サーバ情報 取得失敗時nullを返す
     */
    ModelCds getRandomContentServer() {
        ModelCds cds = null;
        try {
            // The stored JSON is parsed only when nothing is cached in memory; after that, only
            // the update methods replace mServerList.
            if (mServerList == null) {
                String json = mPrefs.getString(NBSDK_PREF_SERVER_LIST, "");
                // No saved list means null, as with any other failure here.
                if(TextUtils.isEmpty(json)){
                    return null;
                }
                mServerList = mGson.fromJson(json, ModelServerList.class);
            }

            // A fresh generator seeded with the clock is created on each call; nextInt(size) gives
            // an index in 0 to size-1, so a list of 3 servers yields 0, 1 or 2.
            Random rand = new Random(System.currentTimeMillis());
            // An empty cds list makes nextInt(0) throw IllegalArgumentException, and a null cds
            // throws NullPointerException; both are caught and return null.
            int rand_index = rand.nextInt(mServerList.cds.size());
            cds = mServerList.cds.get(rand_index);
            return cds;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 最新のサーバリストを取得する。
     */
    void updateServerList() {

        // Tagged so that a second async download is refused while one is in flight.
        final UtilHttpConnect connect = new UtilHttpConnect(NBSDK_TAG_SERVERLIST);
        UtilHttpConnect.Request request = new UtilHttpConnect.Request();
        request.url = NBSDK_URL_CONTENT_SERVER_LIST;
        // A GET with no body; on success response.value is cast to byte[], not String as in the
        // command replies.
        request.method = "get";

        synchronized (mHttpList) {
            boolean isFound = false;
            for(UtilHttpConnect conn: mHttpList){
                if(conn.TAG.equals(NBSDK_TAG_SERVERLIST)){
                    isFound = true;
                    break;
                }
            }
            if(isFound){
                return;
            } else {
                mHttpList.add(connect);
            }
        }
        connect.requestAsync(request, new UtilHttpConnect.HttpAsyncListener() {
                    @Override
                    public void onCallback(UtilHttpConnect.Response response) {
                        synchronized (mHttpList) {
                            mHttpList.remove(connect);
                        }
                        try {
                            if (response.code != HttpURLConnection.HTTP_OK || !TextUtils.isEmpty(response.error)
                                    || response.value == null) {
                                // Server-list failures use a separate retry call that takes no
                                // model, since the download is rebuilt from the constant URL.
                                mManager.getRetryController().addServerListRetry();
                                return;
                            }
                            // zip解凍
                            String json = null;
                            try {
                                // Decrypts and unzips in one step; its exception message is
                                // forwarded to the error API below.
                                json = getJsonStringFromZip((byte[]) response.value);
                            } catch (Exception e){
                                doError(getErrorRequest(e.getMessage()+" updateServerList()"));
                                mManager.getRetryController().addServerListRetry();
                                return;
                            }

                            // jsonの確認
                            if ((json == null) || TextUtils.isEmpty(json)) {
                                mManager.getRetryController().addServerListRetry();
                                return;
                            }

                            // pojoでサーバーリストのクラスを構築
                            try {
                                // The in-memory list is replaced before it is saved, so
                                // getRandomContentServer sees the new list at once, even if the
                                // save does not complete.
                                mServerList = mGson.fromJson(json, ModelServerList.class);
                            } catch (JsonSyntaxException e) {
                                doError(getErrorRequest("Json parse error. updateServerList()"));
                                mManager.getRetryController().addServerListRetry();
                                return;
                            }

                            // プリファレンスにjsonのままで保存する
                            SharedPreferences.Editor editor = mPrefs.startEdit();
                            mPrefs.putString(editor, NBSDK_PREF_SERVER_LIST, json);
                            mPrefs.endEdit(editor);
                        } catch (Exception e) {
                            mManager.getRetryController().addServerListRetry();
                        }
                    }
                }
        ); }

    /**
     * 最新のサーバリストを取得する
     */
    boolean SYNCUpdateServerList() {

        // Every failure path returns false early, so reaching the final return means the list was
        // parsed and saved.
        boolean ret = true;
        // Untagged, so it does not block or get blocked by an async updateServerList running at
        // the same time; both may write mServerList.
        final UtilHttpConnect connect = new UtilHttpConnect();
        UtilHttpConnect.Request request = new UtilHttpConnect.Request();
        request.url = NBSDK_URL_CONTENT_SERVER_LIST;
        request.method = "get";

        synchronized (mHttpList) {
            mHttpList.add(connect);
        }

        // Blocks the calling thread until the download finishes; the connection is in the list
        // only during this call, so cancel() can reach it from another thread.
        UtilHttpConnect.Response response = connect.requestSync(request);
        synchronized (mHttpList) {
            mHttpList.remove(connect);
        }

        try{
            // The same failure rules as the async version apply, each also returning false to the
            // caller.
            if(response.code != HttpURLConnection.HTTP_OK || (!TextUtils.isEmpty(response.error)) || response.value == null) {
                mManager.getRetryController().addServerListRetry();
                return false;
            }

            // zip解凍
            String json = null;
            try {
                json = getJsonStringFromZip((byte[]) response.value);
            } catch (Exception e){
                doError(getErrorRequest(e.getMessage()+" SYNCServerListUpdate()"));
                mManager.getRetryController().addServerListRetry();
                return false;
            }

            // jsonの確認
            if ((json == null) || TextUtils.isEmpty(json)) {
                mManager.getRetryController().addServerListRetry();
                return false;
            }

            // pojoでサーバーリストのクラスを構築
            try{
                mServerList = mGson.fromJson(json,ModelServerList.class);
            } catch (JsonSyntaxException e) {
                // Unlike the async path, the parser's exception text is included in the error
                // report.
                doError(getErrorRequest("SYNCServerListUpdate() Json parse error. exception:" + e.toString()));
                mManager.getRetryController().addServerListRetry();
                return false;
            }

            // プリファレンスにjsonのままで保存する
            SharedPreferences.Editor editor = mPrefs.startEdit();
            mPrefs.putString(editor, NBSDK_PREF_SERVER_LIST, json);
            mPrefs.endEdit(editor);

        }catch(Exception e) {
            mManager.getRetryController().addServerListRetry();
            return false;
        }

        return ret;
    }

    /**
     * プッシュ通知ログの送信を同期で行う。
     * </br>
     *
     * @param list リクエストの配列
     * @return 受信結果 失敗時nullを返す
     */
    ModelReceiveNtfLog SYNCdoNtfLog(List<ModelSendNtfLogReq> list) {
        ModelReceiveNtfLog receive = null;
        // The blocking twin of doNtfLog, with the same ID check and the same retry rules, but it
        // returns the reply instead of calling a listener.
        final ModelSendNtfLog send = (ModelSendNtfLog) setHeader(new ModelSendNtfLog(), NBSDK_CMD_NTFLOG);
        send.request = list;

        if (TextUtils.isEmpty(send.sdk_id) || TextUtils.isEmpty(send.client_app_id)) {
            mManager.getRetryController().addApiRetry(send);
            return null;
        }

        UtilHttpConnect.Request request = new UtilHttpConnect.Request();
        request.url = NBSDK_URL;
        request.post = mGson.toJson(send, ModelSendNtfLog.class);

        final UtilHttpConnect connect = new UtilHttpConnect();
        synchronized (mHttpList) {
            mHttpList.add(connect);
        }

        // The list entry is removed right after the call returns, whatever the response holds.
        UtilHttpConnect.Response response = connect.requestSync(request);
        synchronized (mHttpList) {
            mHttpList.remove(connect);
        }

        try {
            if (response.code != HttpURLConnection.HTTP_OK || !TextUtils.isEmpty(response.error)
                    || response.value == null) {
                mManager.getRetryController().addApiRetry(send);
                return null;
            }
            try {
                receive = mGson.fromJson((String) response.value, ModelReceiveNtfLog.class);
            } catch (JsonSyntaxException e) {
                doError(getErrorRequest("Json parse error. SYNCdoNtfLog()"));
                mManager.getRetryController().addApiRetry(send);
                return null;
            }
            // A non-OK reply is still returned, so callers must check result; only the maintenance
            // code also queues a retry.
            if (receive.result.equals(NBSDK_RESULT_OK)) {

            } else if (receive.result.equals(NBSDK_RESULT_SERVER_MAINTE)) {
                // サーバメンテナンス中 リトライ要求
                mManager.getRetryController().addApiRetry(send);
            }
        } catch (Exception e) {
            mManager.getRetryController().addApiRetry(send);
        }
        // Null after a transport or parse failure, and possibly null after an exception caught in
        // processing.
        return receive;
    }

    /**
     * 位置情報メッセージ受信確認要求を同期で行う。
     * </br>
     * 失敗時の再送は行わない。
     *
     * @param list リクエストの配列
     * @return 受信結果 失敗時nullを返す
     */
    ModelReceiveReqLmMsg SYNCdoReqLmMsg(List<ModelSendReqLmMsgReq> list) {
        ModelReceiveReqLmMsg receive = null;
        // The blocking twin of doReqLmMsg: no retries on any path, and every failure returns null.
        final ModelSendReqLmMsg send = (ModelSendReqLmMsg) setHeader(new ModelSendReqLmMsg(), NBSDK_CMD_REQLMMSG);
        send.request = list;

        if (TextUtils.isEmpty(send.sdk_id) || TextUtils.isEmpty(send.client_app_id)) {
            return null;
        }

        UtilHttpConnect.Request request = new UtilHttpConnect.Request();
        request.url = NBSDK_URL;
        request.post = mGson.toJson(send, ModelSendReqLmMsg.class);

        final UtilHttpConnect connect = new UtilHttpConnect();
        synchronized (mHttpList) {
            mHttpList.add(connect);
        }

        UtilHttpConnect.Response response = connect.requestSync(request);
        synchronized (mHttpList) {
            mHttpList.remove(connect);
        }

        try {
            if (response.code != HttpURLConnection.HTTP_OK || !TextUtils.isEmpty(response.error)
                    || response.value == null) {
                return null;
            }
            try {
                receive = mGson.fromJson((String) response.value, ModelReceiveReqLmMsg.class);
            } catch (JsonSyntaxException e) {
                doError(getErrorRequest("Json parse error. SYNCdoReqLmMsg()"));
                return null;
            }
            if (receive.result.equals(NBSDK_RESULT_OK)) {
                // 結果コードによる追加処理なし
            }
        } catch (Exception e) {
            // リトライ無し
        }
        // Returns the parsed reply whatever its result code.
        return receive;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * 復号したzipをキャッシュファイルに書き出し、先頭エントリを文字列化する
     *
     * @param zipData ダウンロードしたzipデータ
     * @return json文字列
     */
    final String getJsonStringFromZip(byte[] zipData) throws NswBaaSException{
        // Stays null if writing the cache file fails, and callers treat that null as a failure.
        String json = null; // デフォルト戻り値
        BufferedReader br = null;

        // Callers pass response.value cast to byte[], so a missing body becomes this exception
        // rather than an NPE.
        if (zipData == null) {
            throw new NswBaaSException("ZIP-Data is null.");
        }

        // zipファイルの復号
        byte[] zip = null;
        try {
            // Only GeneralSecurityException is converted to NswBaaSException here; runtime
            // exceptions from decrypt propagate to the caller's catch.
            zip =  UtilCrypto.decrypt(zipData, NBSDK_JARK.getBytes());
        } catch (GeneralSecurityException e){
            throw new NswBaaSException("ZIP-Data decrypt error.");
        }
        // The decrypted bytes are written to a fixed file in the app cache directory, overwriting
        // the previous one; the parsing below reads the in-memory bytes, not this file.
        File cache = new File(mManager.getContext().getCacheDir(), "cache.j");
        OutputStream out = null;
        try {
            out = new FileOutputStream(cache);
            out.write(zip);
            out.flush();
        } catch(IOException ioe){
            // A write failure returns null instead of throwing, so callers see an empty result and
            // queue a retry.
            return json;
        } finally {
            try {
                // This close runs in finally even when the FileOutputStream constructor threw, so
                // out can be null at this point.
                if (out != null) out.close();
            }catch(IOException e){
            }
        }

        // Checked after the write; with null data the write above has already failed with a
        // NullPointerException, which is not an IOException.
        if(zip==null){
            throw new NswBaaSException("ZIP-Data decrypt error.");
        }

        // zip→Json
        StringBuilder sb = new StringBuilder();
        try {
            // Reads only the first entry of the archive; any further entries are ignored.
            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip));
            ZipEntry ze = zis.getNextEntry();
            // With no entry the builder stays empty, and the resulting empty string is rejected by
            // the callers' isEmpty check.
            if(ze != null) {
                br = new BufferedReader(new InputStreamReader(zis, "UTF-8"));
                String line;
                // readLine strips line breaks, so lines are joined directly: "{\"a\":" followed by
                // "1}" becomes {"a":1}, which is still valid JSON.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            }
            zis.closeEntry();
            zis.close();
            br.close();
        } catch (Exception e) {
            // Every unzip or read failure is reported with the same message as a decryption
            // failure.
            throw new NswBaaSException("ZIP-Data decrypt error.");
        }
        json = sb.toString();
        return json;
    }
}

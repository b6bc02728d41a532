/*
 * Runs one HTTP GET or POST with Apache HttpClient on a worker thread, either reporting to a
 * listener or blocking the caller until it finishes. requestAsync and requestSync check the
 * Request, store it in shared fields and start a thread that runs run(). run() builds the request,
 * tries up to 1 + retryCount times and reads the body of a 200 reply into the shared Response.
 * Every return path of run() ends in callBackAndInterrupt, which notifies the listener and wakes a
 * caller blocked in requestSync. cancel() sets a flag that run() checks between stages.
 */
package jp.co.pelvedex.baassdk;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The fields hold the state of a single request, so each request call overwrites the Request,
 * listener and Response of the one before.
 */
class UtilHttpConnect implements Runnable {

    // request method
    static final String POST = "post";
    static final String GET = "get";

    // default
    private static final int TIMEOUT_DEFAULT = 30000;
    private static final int RETRY_COUNT_DEFAULT = 3;

    // parameter
    private static final int BUFFER_SIZE = 1024;

    // field
    private Request mRequest = null;
    private Response mResponse = null;
    private HttpAsyncListener mListener = null;
    /**
     * Set only by requestSync; it stays null in async use, so no thread is interrupted.
     */
    private Thread interruptThread = null;
    /**
     * Nothing in this class clears the flag, so after cancel() every later requestAsync on this
     * instance returns false.
     */
    private boolean mCancel = false;

    String TAG = "";

	public UtilHttpConnect() {
    }
	
	public UtilHttpConnect(String tag) {
		this.TAG = tag;
    }

    /**
     * The listener runs on the worker thread before the waiting caller is woken, so mResponse is
     * complete by the time requestSync returns it.
     */
    private void callBackAndInterrupt() {

        if (mListener != null) {
            mListener.onCallback(mResponse);
        }
        if (interruptThread != null) {
            interruptThread.interrupt();
        }
    }

    /**
     * Treats an attempt as failed when the status is not 200 or an error text is set. For example,
     * code 200 with error "" passes, while code 404, or code -1 from an exception, fails.
     */
    private boolean hasError() {

        // error when the status is not 200 or an error message is set
        if (mResponse.code != HttpURLConnection.HTTP_OK || TextUtils.isEmpty(mResponse.error) == false) {
            return true;
        }
        return false;
    }

    void cancel() {
        mCancel = true;
    }

    /**
     * Returns at once; the result arrives later on the worker thread through the listener. It
     * returns false without starting a thread if the instance was cancelled.
     */
    final boolean requestAsync(Request request, HttpAsyncListener listener) {

        // check parameter
        if (request == null
                || TextUtils.isEmpty(request.url)
                || (request.method == POST && TextUtils.isEmpty(request.post)) ) {

            throw new IllegalArgumentException("Request is illegal.");
        }
        if (listener == null) {

            throw new IllegalArgumentException("AsyncListener is null.");
        }

        // check cancel
        if (mCancel == true) {
            return false;
        }

        // assignment parameter
        mRequest = request;
        mListener = listener;

        // exec thread Start
        final Thread thread = new Thread(this);
        thread.start();

        return true;
    }

    final Response requestSync (Request request) {

        // check parameter
        if (request == null
                || TextUtils.isEmpty(request.url)
                || (request.method == POST && TextUtils.isEmpty(request.post)) ) {

            throw new IllegalArgumentException("Request is illegal.");
        }

        // assignment parameter
        mRequest = request;
        // Recorded so the worker can interrupt this thread once the Response is filled.
        interruptThread = Thread.currentThread();

        // exec thread Start
        Thread thread;
        thread = new Thread(this);
        thread.start();

        // wait until the worker thread interrupts this one
        try {
            // The loop can only end through an interrupt. If the worker interrupts before sleep
            // starts, the pending interrupt makes the next sleep throw at once, so the wake-up is
            // not lost.
            for(;;) {
                Thread.sleep(1000L);
            }
        } catch (InterruptedException e) {
            // no error log
        }
        return mResponse;
    }

    public void run() {

        // store response data
        mResponse = new Response();

        // check first Time(cancel)
        if (mCancel == true) {
            mResponse.error = "cancel";
            callBackAndInterrupt();
            return;
        }

        // parse URI
        URI uri;
        try {
            // The URL may be rewritten by toServerUrl before parsing.
            uri = new URI(toServerUrl(mRequest.url));
        } catch (URISyntaxException e) {
            mResponse.error = e.toString();
            callBackAndInterrupt();
            return;
        }
        HttpUriRequest httpUriRequest;

        // create request
        if (mRequest.method.equals(POST)) {

            HttpPost httpPost = new HttpPost(uri);
            httpUriRequest = httpPost;

            try {

                // The body is the whole post string URL-encoded as UTF-8.
                final String posturi = URLEncoder.encode(mRequest.post, "UTF-8");
                final StringEntity requestBody = new StringEntity(posturi, "UTF-8");
                httpPost.setEntity(requestBody);
                httpPost.setHeader("Content-Type",
                        "application/x-www-form-urlencoded ; charset=UTF-8"); // UTF-8

            } catch (UnsupportedEncodingException e) {

                mResponse.error = e.toString();
                callBackAndInterrupt();
                return;
            }
        } else {

            HttpGet httpGet = new HttpGet(uri);
            httpUriRequest = httpGet;
        }

        // attempts: first try plus retries
        int connectCount = 1 + mRequest.retryCount;
        while (connectCount > 0) {

            // check second Time(cancel)
            if (mCancel == true) {
                mResponse.error = "cancel";
                callBackAndInterrupt();
                return;
            }

            // create client
            DefaultHttpClient httpClient = new DefaultHttpClient();

            // set credentials
            if (TextUtils.isEmpty(mRequest.user) == false) {

                Credentials credentials = new UsernamePasswordCredentials(mRequest.user, mRequest.pass);
                // A null host and port -1 make the credentials apply to any host and port.
                AuthScope authScope = new AuthScope(null, -1);
                httpClient.getCredentialsProvider().setCredentials(authScope, credentials);
            }

            // set timeout
            HttpParams http = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(http, mRequest.timeout);
            HttpConnectionParams.setSoTimeout(http, mRequest.timeout);



            // Resets the code and error so a failure from an earlier attempt does not decide this
            // attempt's result.
            mResponse.code = -1;
            mResponse.error = "";

            // request
            HttpResponse httpResponse;
			
            try {
           
                httpResponse = httpClient.execute(httpUriRequest);

                mResponse.code = httpResponse.getStatusLine().getStatusCode();

                // For any other status, value is not set here, and only the code makes hasError
                // report a failure.
                if (mResponse.code == HttpURLConnection.HTTP_OK) {

                    final InputStream in = httpResponse.getEntity().getContent();
                    final BufferedInputStream inStream = new BufferedInputStream(in, BUFFER_SIZE);
                    final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                    final byte[] temp = new byte[BUFFER_SIZE];

                    int size;
                    // Cancellation is checked before each buffered chunk of up to 1024 bytes is
                    // kept.
                    while (-1 != (size = inStream.read(temp))) {

                        // check third later cancel
                        if (mCancel == true) {

                            mResponse.error = "cancel";
                            callBackAndInterrupt();
                            return;
                        }
                        outputStream.write(temp, 0, size);
                    }
                    outputStream.close();
                    inStream.close();

                    // check fourth cancel
                    if (mCancel == true) {

                        mResponse.error = "cancel";
                        callBackAndInterrupt();
                        return;
                    }

                    // A type such as "application/json; charset=UTF-8" gives a String value; any
                    // other type gives the raw byte[].
                    final String contentType = httpResponse.getFirstHeader("Content-Type").getValue();
                    if (contentType.startsWith("application/json") == true) {

                        mResponse.value = outputStream.toString("UTF-8");
                    } else {

                        mResponse.value = outputStream.toByteArray();
                    }
                }
            } catch (ClientProtocolException e) {

                mResponse.error = e.toString();
            } catch (IOException e) {

                mResponse.error = e.toString();
            } catch (Exception e) {

                mResponse.error = e.toString();
            } finally {
                // close connect.
                if (httpClient != null) {

                    try {
                        httpClient.getConnectionManager().shutdown();
                    } catch (Exception e) {

                    	// A failed shutdown overwrites the error, so even a 200 attempt then
                    	// counts as failed and is retried.
                    	mResponse.error = e.toString();
                    }
                }
            }

            // check retry
            if (hasError() == false) {
                // On success the loop stops early. If every attempt fails, the Response keeps the
                // code and error of the last attempt.
                break;
            }

            // decrement retry
            connectCount--;
        }
        callBackAndInterrupt();
    }

    /**
     * Setting for the SDK's fixed server URLs: when the system property "nbsdk.server" holds a base
     * such as "http://127.0.0.1:8080", it replaces the scheme and host of URLs on the SDK's hosts
     * (*.sdkhost.example) and the path is kept; unset, every URL is used as written.
     */
    static final String SERVER_PROPERTY = "nbsdk.server";
    private static final String SERVER_DOMAIN = ".sdkhost.example";

    static String toServerUrl(String url) {
        final String base = System.getProperty(SERVER_PROPERTY);
        final int hostStart = url.indexOf("://") + 3;
        int pathStart = url.indexOf('/', hostStart);
        if (pathStart < 0) {
            pathStart = url.length();
        }
        if (TextUtils.isEmpty(base) || hostStart < 3 || !url.substring(hostStart, pathStart).endsWith(SERVER_DOMAIN)) {
            return url;
        }
        return base + url.substring(pathStart);
    }

    /**
     * Called once per started request, on the worker thread, not the caller's.
     */
    interface HttpAsyncListener {
        void onCallback(Response response);
    }

    /**
     * By default it is a POST with 3 retries and 30000 ms used as both the connect and read
     * timeout. An empty user means no credentials are sent.
     */
    static class Request {

        public String url = "";
        public String post = "";
        public String method = UtilHttpConnect.POST;
        public String user = "";
        public String pass = "";
    	public int retryCount = RETRY_COUNT_DEFAULT;
        public int timeout = TIMEOUT_DEFAULT;

        Request() {

        }
    }

    /**
     * The code stays -1 until a status line is read. The value is a String for JSON, a byte[] for
     * other 200 replies and null otherwise. An empty error means success.
     */
    static class Response implements Serializable {

        public int code = -1;
        public Object value = null;
        public String error = "";
    }
}

/*
 * Shows the app's online help page in a full-screen WebView built in code. On stop it clears the
 * page history and form data. On destroy it stops loading, drops the clients and destroys the
 * WebView, then nulls the field.
 */
package com.pelvedex.android.mediaexplorer;

import android.os.Bundle;
import android.webkit.WebView;

public class HelpActivity extends BaseActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.setHorizontalScrollBarEnabled(false);

        webView.loadUrl("https://mobile.media-help.example/app_player.html");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, so coming back keeps the current page but loses its back history.
        webView.clearHistory();
        webView.clearFormData();
    }

}

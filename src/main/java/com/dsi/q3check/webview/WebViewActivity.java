/*
 * Opens a web sub-system in a full-screen WebView, passing the session cookies from
 * Globals.subSystem so the page loads already signed in. onCreate publishes the activity and its
 * intent in Globals, and onDestroy clears them. onResume and onPause keep Globals.bWebIntentPaused
 * current, so other code can tell whether the page is in front.
 */
package com.dsi.q3check.webview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dsi.q3check.Globals;

/**
 * Shows the web sub-system Globals.subSystem, signed in with the cookies of the log-in reply.
 * While it exists it is Globals.webActivity, started by Globals.webIntent; Globals.bWebIntentPaused
 * tells whether it is in the background.
 */
public class WebViewActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Globals.webActivity = this;
        Globals.webIntent = getIntent();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The cookies are set before loadUrl, so the first request already carries the session.
        // Each cookie is bound to the sub-system's URL.
        for (String strCookie : Globals.subSystem.arCookies)
            cookieManager.setCookie(Globals.subSystem.strURL, strCookie);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open here, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        setTitle(Globals.subSystem.strTitle);
        setContentView(webView);
        webView.loadUrl(Globals.subSystem.strURL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.bWebIntentPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Globals.bWebIntentPaused = true;
    }

    @Override
    protected void onDestroy() {
        // The globals are cleared before super.onDestroy, so no code sees a reference to an
        // activity that is being torn down.
        Globals.webActivity = null;
        Globals.webIntent = null;
        super.onDestroy();
    }
}

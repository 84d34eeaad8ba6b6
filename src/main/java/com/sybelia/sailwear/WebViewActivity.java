/*
 * Loads the URL from the launching intent's data in a WebView whose plain WebViewClient keeps link
 * navigation inside the view. On first creation only, and when the app reports ready, it logs a
 * webview analytics event with that URL.
 */
package com.sybelia.sailwear;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sybelia.sailwearlibrary.SailwearApp;

/**
 *  Activity for showing http webpage
 */
public class WebViewActivity extends AppCompatActivity {
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        analytics = FirebaseAnalytics.getInstance(this);
        WebView webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getDataString());

        // A non-null saved state means recreation, so a rotation does not log the page again.
        if (savedInstanceState == null && SailwearApp.isReady()) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getIntent().getDataString());
            analytics.logEvent("webview", bundle);
        }
    }
}

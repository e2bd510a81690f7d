/*
 * Loads a fixed privacy policy web page into the layout's WebView when the screen is created, with
 * no other logic.
 */
package com.bosch.smartlife.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.bosch.smartlife.R;

public class PrivacyPolicyActivity extends ImmersiveActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        WebView webView=(WebView)findViewById(R.id.webView);
        webView.loadUrl("https://portal.homeapp.example/ento/docs/privacy-policy.html");
    }
}

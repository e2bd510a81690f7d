/*
 * Shows the registration agreement by loading a fixed web page into the layout's WebView when the
 * screen is created; it has no other behaviour.
 */
package com.bosch.smartlife.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.bosch.smartlife.R;

public class RegisterLicenceActivity extends ImmersiveActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_licence);
        WebView webView = (WebView) findViewById(R.id.webView);
        String url = "https://portal.vendor.example/docs/agreement.html";
        webView.loadUrl(url);
    }
}

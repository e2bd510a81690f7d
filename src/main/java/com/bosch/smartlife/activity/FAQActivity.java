/*
 * Shows the FAQ help page by loading a fixed remote address into the layout's WebView once the
 * content view is set.
 */
package com.bosch.smartlife.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.bosch.smartlife.R;

public class FAQActivity extends ImmersiveActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        WebView webView = findViewById(R.id.webView);
        webView.loadUrl("https://help.example/docs/faq.html");
    }
}

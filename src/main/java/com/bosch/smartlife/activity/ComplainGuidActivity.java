/*
 * Opens a fixed complaint-guide web page in a WebView; unlike the other screens here it extends
 * AppCompatActivity directly instead of ImmersiveActivity.
 */
package com.bosch.smartlife.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.bosch.smartlife.R;

public class ComplainGuidActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complain_guid);
        WebView webView=(WebView)findViewById(R.id.webView);
        webView.loadUrl("https://portal.speaker-app.example/ento/docs/complaint.html");
    }
}

/*
 * Displays the fixed instructions page from a remote URL in a full-screen WebView.
 */
package com.bosch.smartlife.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.bosch.smartlife.R;

public class InstructionsActivity extends ImmersiveActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_instructions);

    WebView webView = findViewById(R.id.webView);
    webView.loadUrl("https://portal.vendor.example/ento/docs/instructions.html");
  }
}

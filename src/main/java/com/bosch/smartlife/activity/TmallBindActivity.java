/*
 * Shows the binding screen and, when launched with a data URI, writes that URI to the log through
 * the inherited helper.
 */
package com.bosch.smartlife.activity;

import android.net.Uri;
import android.os.Bundle;

import com.bosch.smartlife.R;

public class TmallBindActivity extends ImmersiveActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tmall_bind);

        Uri uri = getIntent().getData();
        if (uri != null){
            log(uri.toString());
        }
    }
}

/*
 * Shows the static activity_bind_home_connect layout, with no logic beyond inflating it.
 */
package com.bosch.smartlife.activity;

import android.os.Bundle;

import com.bosch.smartlife.R;

public class BindHomeConnectActivity extends ImmersiveActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_home_connect);
    }
}

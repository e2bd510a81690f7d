/*
 * Shows the activity_message layout, adding no behaviour beyond the base activity.
 */
package com.bosch.smartlife.activity;

import android.os.Bundle;

import com.bosch.smartlife.R;

public class MessageActivity extends ImmersiveActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
    }
}

/*
 * Shown when adding a device fails; its retry button reports RESULT_OK to the caller and closes
 * the screen.
 */
package com.bosch.smartlife.activity;

import android.os.Bundle;

import com.bosch.smartlife.R;

/**
 * 添加设备失败
 */
public class DeviceAddFailedActivity extends ImmersiveActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_add_failed);

        final DeviceAddFailedActivity activity = this;
        findViewById(R.id.btnRetry).setOnClickListener((v)-> {
            // Leaving by the back key instead keeps the default cancelled result.
            activity.setResult(RESULT_OK);
            activity.finish();
        });

    }
}

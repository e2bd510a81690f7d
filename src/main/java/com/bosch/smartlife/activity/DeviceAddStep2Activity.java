/*
 * Second step of adding a device: shows an animated guide and holds the SSID, password, sub-domain
 * and device name received from the first step. Next passes them on to DeviceAddStep3Activity for
 * a result, and the help link opens FAQActivity. The result from step 3 is relayed back to
 * DeviceAddActivity the same way that activity relays it upward.
 */
package com.bosch.smartlife.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bosch.smartlife.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 添加设备 -- 直连<br/>
 */
public class DeviceAddStep2Activity extends ImmersiveActivity implements View.OnClickListener {

    private String mSubDomain;
    private String mDeviceName;

    private String mSSID;
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_add_step2);

        Intent intent = getIntent();
        mSSID = intent.getStringExtra("ssid");
        mPassword = intent.getStringExtra("password");
        mSubDomain = intent.getStringExtra("subDomain");
        mDeviceName = intent.getStringExtra("deviceName");

        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.txtHelp).setOnClickListener(this);
        //gif
        SimpleDraweeView imgTip = findViewById(R.id.imgTip);
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri("res:///" + R.drawable.device_add_guide)
                .setAutoPlayAnimations(true)
                .build();
        imgTip.setController(controller);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only Next and the help link have this listener, so any view other than Next is treated
        // as the help link.
        if(id==R.id.btnNext) {
            deviceAddS3();
        }
        else {
            showHelp();
        }
    }

    private void showHelp() {
        Intent intent = new Intent(this, FAQActivity.class);
        startActivity(intent);
    }

    /**
     * 配网
     * 联网阶段。。
     */
    private void deviceAddS3() {
        Intent intent = new Intent(this, DeviceAddStep3Activity.class);
        intent.putExtra("ssid", mSSID);
        intent.putExtra("password", mPassword);
        intent.putExtra("subDomain", mSubDomain);
        intent.putExtra("deviceName", mDeviceName);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // This is the same relay as the first step: on RESULT_OK the physical ID is copied into a
        // new Intent. finish always runs, so the add flow closes as a chain.
        if(resultCode == RESULT_OK) {
            if(intent!=null) {
                Intent _intent = new Intent();
                _intent.putExtra("physicalID", intent.getStringExtra("physicalID"));
                setResult(RESULT_OK, _intent);
            }
            else {
                setResult(RESULT_OK);
            }
        }

        finish();
    }

}

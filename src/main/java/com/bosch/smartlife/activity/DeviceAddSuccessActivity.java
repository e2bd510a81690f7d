/*
 * Lets the user name a newly added device. The name is saved through the Matrix bind manager for
 * the physical ID passed in the "physicalID" extra, and the screen closes once the change
 * succeeds.
 */
package com.bosch.smartlife.activity;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.privatization.app.Matrix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bosch.smartlife.R;

public class DeviceAddSuccessActivity extends ImmersiveActivity implements View.OnClickListener {

    private String mPhysicalID;
    Button btnBindDevice;
    private TextView txtDeviceName;
    @Override
    protected void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_add_success);

        Intent intent = getIntent();
        mPhysicalID = intent.getStringExtra("physicalID");

        btnBindDevice = (Button)findViewById(R.id.btnBindDevice);
        btnBindDevice.setOnClickListener(this);
        txtDeviceName = (TextView) findViewById(R.id.txtDeviceName);
        // Pre-fills a fixed default name that the user can edit before saving.
        txtDeviceName.setText("\u535a\u4e16\u667a\u80fd\u97f3\u7bb1");
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btnBindDevice){
            changeDeviceName();
        }
    }

    /**
     * Rejects a name that is empty after trimming. Otherwise it calls changeName on a new thread,
     * and both callbacks go back to the UI thread before touching views.
     */
    private void changeDeviceName(){

        String deviceName = txtDeviceName.getText().toString().trim();
        if (deviceName.equals("")){
            showTip(R.string.val_device_name);
            return;
        }

        new Thread(() -> Matrix.bindManager().changeName(mPhysicalID, deviceName, new MatrixCallback<Void>() {
            @Override
            public void success(Void aVoid) {

                runOnUiThread(() -> {
                    showTip(R.string.device_add_success);
                    btnBindDevice.setClickable(true);
                    finish();
                });
            }
            @Override
            public void error(MatrixError matrixError) {
                runOnUiThread(() -> {
                    // NO_LOGIN shows a generic error string, while any other error shows the
                    // message from the callback.
                    if (matrixError.getErrorCode() == MatrixError.NO_LOGIN){
                        showTip(R.string.text_error);
                    }else{
                        showTip(matrixError.getMessage());
                    }
                    btnBindDevice.setClickable(true);
                });
            }
        })).start();
        // Disabled right after the thread starts so repeated taps cannot send a second request.
        // Both callbacks enable it again.
        btnBindDevice.setClickable(false);
    }


}

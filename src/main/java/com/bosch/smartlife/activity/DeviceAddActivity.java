/*
 * First step of adding a device: checks that the phone is on Wi-Fi, fills in the current SSID and
 * collects the Wi-Fi password. Next forwards the SSID, password, sub-domain and device name to
 * DeviceAddStep2Activity for a result. Whatever comes back, this screen finishes, passing on a
 * physical ID when the result is OK and data was returned.
 */
package com.bosch.smartlife.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bosch.smartlife.R;
import com.bosch.smartlife.control.MessageDialog;
import com.bosch.smartlife.tools.SystemTools;

/**
 * 添加设备 -- 输入wifi密码<br/>
 */
public class DeviceAddActivity extends ImmersiveActivity implements View.OnClickListener {

    private String mSubDomain;
    private String mDeviceName;

    private EditText txtSSID;
    private EditText txtWifiPassword;
    private Button btnNext;
    /**
     * Tracks whether the password field currently shows plain text; showPassword flips it on each
     * press.
     */
    private boolean isShowPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_add);

        txtSSID = findViewById(R.id.txtSSID);

        Intent intent = getIntent();
        mSubDomain = intent.getStringExtra("subDomain");
        mDeviceName = intent.getStringExtra("deviceName");

        // Without a Wi-Fi connection, a dialog is shown and the activity finishes once it is
        // dismissed. Returning here skips the rest of the setup, including binding the password
        // field and buttons.
        if (!SystemTools.isWifiConnect(this)) {
            MessageDialog dialog = MessageDialog.create(this, R.string.no_wifi_connect);
            dialog.setOnDismissListener((d)->this.finish());
            dialog.show();
            return;
        }

        String ssid = SystemTools.GetSSID();
        // A null SSID or the placeholder "<unknown ssid>" means the network name could not be
        // read, so a tip is shown and the screen closes.
        if (ssid == null || "<unknown ssid>".equals(ssid))
        {
            showTip(R.string.msg_open_wifi);
            finish();
            return;
        }

        txtSSID.setText(ssid);

        txtWifiPassword = findViewById(R.id.txtWifiPassword);
        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        findViewById(R.id.btnShowPassword).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id==R.id.btnNext) {
            startAddDevice();
        }
        else if(id==R.id.btnShowPassword) {
            showPassword();
        }
    }

    /**
     * 显示/隐藏WiFi密码
     */
    private void showPassword() {
        if(isShowPassword) {
            txtWifiPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            isShowPassword = false;
        }
        else {
            txtWifiPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            isShowPassword = true;
        }

        // Places the cursor after the last character, so typing continues at the end after
        // toggling visibility.
        txtWifiPassword.setSelection(txtWifiPassword.getText().toString().length());
    }

    /**
     * 开始添加设备 -- 进入直连界面
     */
    private void startAddDevice() {
        Intent intent = new Intent(this, DeviceAddStep2Activity.class);
        intent.putExtra("ssid", txtSSID.getText().toString());
        intent.putExtra("password", txtWifiPassword.getText().toString());
        intent.putExtra("subDomain", mSubDomain);
        intent.putExtra("deviceName", mDeviceName);
        // Request code 0 is used; onActivityResult does not check it.
        startActivityForResult(intent, 0);
    }

    /**
     * 最终结果返回[进入上级页面]
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param intent Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // RESULT_OK is forwarded, copying only physicalID when Step2 returned data. Any other
        // result sets nothing here, and finish runs in every case so the flow unwinds to the
        // caller.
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

/*
 * Shows a device's version, code and MAC addresses passed in through the launching Intent, and
 * lets the user check for and confirm a firmware upgrade. A click on the check button calls
 * checkUpdate, which queries the OTA manager on a new thread, disables the button and shows the
 * progress bar. The version callback either offers an update dialog or opens UpgradeActivity.
 * Accepting the dialog calls confirmUpdate, which sends an upgrade request for the reported task.
 * Callbacks route UI changes through runOnUiThread, and each path ends by re-enabling the button
 * that checkUpdate disabled.
 */
package com.bosch.smartlife.activity;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.privatization.app.Matrix;
import galbetia.matrix.privatization.app.OTAManager;
import galbetia.matrix.privatization.model.UpgradeRequest;
import galbetia.matrix.privatization.model.VersionQuery;
import galbetia.matrix.privatization.model.VersionResponse;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.smartlife.R;

/**
 * 设备信息<br/>
 * 提供设备固件升级功能
 */
public class DeviceAboutActivity extends ImmersiveActivity implements View.OnClickListener {

    Button btnCheckUpdate;
    ProgressBar progressBar;

    /**
     * The sub-domain and physical ID come from the Intent and are reused by checkUpdate and
     * confirmUpdate to build the version query and the upgrade request.
     */
    private String mSubDomain;
    private String mPhysicalID;

    /**
     * Created lazily on the first check and kept for later checks. confirmUpdate relies on
     * checkUpdate having set it first.
     */
    private OTAManager otaMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_about);

        progressBar = findViewById(R.id.progressBar);
        btnCheckUpdate = findViewById(R.id.btnCheckUpdate);
        btnCheckUpdate.setOnClickListener(this);

        Intent intent = getIntent();
        mSubDomain = intent.getStringExtra("subDomain");
        mPhysicalID = intent.getStringExtra("physicalID");
        ((TextView)findViewById(R.id.txtDeviceVersion)).setText(intent.getStringExtra("deviceVersion"));
        ((TextView)findViewById(R.id.txtDeviceCode)).setText(mPhysicalID);
        ((TextView)findViewById(R.id.txtWifiMac)).setText(intent.getStringExtra("wifiMac"));
        ((TextView)findViewById(R.id.txtBluetoothMac)).setText(intent.getStringExtra("btMac"));

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id==R.id.btnCheckUpdate) {
            checkUpdate();
        }
    }

    /**
     * Builds an MCU-type version query for this device and runs checkVersion on a new thread, so
     * the click handler returns at once.
     */
    private void checkUpdate() {
        if(otaMgr==null)
            otaMgr = Matrix.otaManager();

        VersionQuery query = new VersionQuery(mSubDomain, VersionQuery.TYPE_MCU);
        query.setDeviceId(mPhysicalID);
        // Captured so the lambdas and the anonymous callback reach the activity's fields and
        // methods explicitly.
        final DeviceAboutActivity activity = this;

        new Thread(()->{
            activity.otaMgr.checkVersion(query, new MatrixCallback<VersionResponse>() {
                @Override
                public void success(VersionResponse response) {
                    activity.runOnUiThread(()->{
                        // When an upgrade is available, the dialog names the target version. Only
                        // the positive button moves on to confirmUpdate with the response's task
                        // ID; cancelling or the negative button just re-enables the check button.
                        if (response.hasUpgrade()) {
                            String version = response.targetVersion;
                            new AlertDialog.Builder(activity)
                                    .setMessage("发现新的版本：" + version + "。是否更新?")
                                    .setOnCancelListener((dialog) ->
                                            activity.btnCheckUpdate.setClickable(true))
                                    .setNegativeButton(R.string.cancel, (dialog, i) ->
                                            activity.btnCheckUpdate.setClickable(true))
                                    .setPositiveButton(R.string.button_update, (dialog, i) ->
                                            activity.confirmUpdate(response.taskId, VersionQuery.TYPE_MCU))
                                    .show();
                        } else {
                            // No upgrade is reported here, so UpgradeActivity is opened and the
                            // button is re-enabled at once.
                            activity.startActivity(new Intent(activity, UpgradeActivity.class));
                            activity.btnCheckUpdate.setClickable(true);
                        }
                        // Hides the progress bar in both branches once the check has answered,
                        // whatever the dialog later does.
                        activity.progressBar.setVisibility(View.GONE);
                    });
                }

                @Override
                public void error(MatrixError error) {
                    activity.runOnUiThread(()->{
                        // On failure, the library's error message is shown and the screen returns
                        // to its idle state so the user can retry.
                        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
                        activity.btnCheckUpdate.setClickable(true);
                        activity.progressBar.setVisibility(View.GONE);
                    });
                }
            });
        }).start();

        // These run on the calling thread right after the worker starts, locking the button and
        // showing progress until a callback restores them.
        btnCheckUpdate.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * 确认升级
     */
    final void confirmUpdate(int taskId, int otaType) {
        // Called only from the dialog's positive button, so otaMgr is already set. The request
        // carries the same sub-domain and device ID, plus the task ID from the version response.
        UpgradeRequest request = new UpgradeRequest(mSubDomain, mPhysicalID, taskId, otaType);
        final DeviceAboutActivity activity = this;
        otaMgr.confirmUpgrade(request, new MatrixCallback<Void>() {
            @Override
            public void success(final Void v) {
                activity.runOnUiThread(()->{
                    // Either result only shows a toast and re-enables the button; the progress bar
                    // was already hidden after the version check.
                    Toast.makeText(activity, "开始升级", Toast.LENGTH_SHORT).show();
                    activity.btnCheckUpdate.setClickable(true);
                });
            }

            @Override
            public void error(MatrixError error) {
                activity.runOnUiThread(()->{
                    Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
                    activity.btnCheckUpdate.setClickable(true);
                });
            }
        });
    }
}

/*
 * Shows the status of one sound box and lets the user change its settings from a single screen.
 * onCreate binds the views, reads the device id and display name from the launching Intent, and
 * then calls loadDeviceInfo. loadDeviceInfo chains SoundBox status queries whose callbacks fill
 * the Wi-Fi, battery, charging, firmware, Bluetooth and play fields. Clicks reach one handler per
 * row through onClick, and the three toggle handlers flip their switch only after the device
 * confirms. Volume drags are debounced through a Handler before the volume command is sent.
 */
package com.bosch.smartlife.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bosch.smartlife.R;
import com.bosch.smartlife.control.SliderCheckBox;
import com.bosch.smartlife.device.SoundBox;
import com.bosch.smartlife.device.SoundBoxResult;

public class DeviceManagerActivity extends WebInterfaceActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private ImageView imgWifi;
    private TextView txtWifiName;
    private TextView txtWifiState;
    private TextView txtFirmwareState;
    private TextView txtBatteryCapacity, txtBatteryState;
    private ImageView imgBattery;
    private FrameLayout rlBluetooth, rlMicSwitch, flNightMode, flFirmware, flSelfCheck, flPlayControl;
    /**
     * Read from the "deviceID" extra and left null when the extra is absent; every SoundBox
     * instance in this class is created from it.
     */
    private String mDeviceID;
    private String mSubDomain;
    /**
     * Indexed directly by the Wi-Fi strength in setWifiInfo, so that level must lie in 0 to 4,
     * where 0 selects the weakest label and 4 the strongest.
     */
    private int[] mWifiStateText = new int[] {R.string.WIFI_STATE_WEAKEST,
            R.string.WIFI_STATE_WEAK, R.string.WIFI_STATE_MEDIUM,
            R.string.WIFI_STATE_STRONG, R.string.WIFI_STATE_STRONGEST};
    private SliderCheckBox cbBlueTooth, cbMicSwitch, cbNightMode;
    private TextView txtBlueToothState;
    private SeekBar skbVolume;
    private TextView txtVolume;
    private TextView txtFirmware;
    private TextView txtPlayControl;

    /**
     * The handler is created while the activity is constructed and bound to that thread's Looper.
     * It receives the delayed messages from onProgressChanged and passes arg1 to changeVolume.
     * Returning false lets the Handler's own handleMessage run afterwards.
     */
    private Handler mHandlerChangeVolume = new  Handler(msg -> {
        changeVolume(msg.arg1);
        return false;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manager);
        imgWifi = findViewById(R.id.imgWifi);
        txtWifiState = findViewById(R.id.txtWifiState);
        txtWifiName = findViewById(R.id.txtWifiName);
        txtFirmwareState = findViewById(R.id.txtFirmwareState);
        txtBatteryCapacity = findViewById(R.id.txtBatteryCapacity);
        txtBatteryState = findViewById(R.id.txtBatteryState);
        imgBattery = findViewById(R.id.imgBattery);
        rlBluetooth = findViewById(R.id.rlBluetooth);
        cbBlueTooth = findViewById(R.id.cbBlueTooth);
        rlMicSwitch = findViewById(R.id.rlMicSwitch);
        cbMicSwitch = findViewById(R.id.cbMicSwitch);
        skbVolume = findViewById(R.id.skbVolume);
        rlBluetooth.setOnClickListener(this);
        rlMicSwitch.setOnClickListener(this);
        skbVolume.setOnSeekBarChangeListener(this);
        flNightMode = findViewById(R.id.flNightMode);
        cbNightMode = findViewById(R.id.cbNightMode);
        flFirmware = findViewById(R.id.flFirmware);
        txtFirmware = findViewById(R.id.txtFirmware);
        flSelfCheck = findViewById(R.id.flSelfCheck);
        flPlayControl = findViewById(R.id.flPlayControl);
        txtPlayControl = findViewById(R.id.txtPlayControl);
        flNightMode.setOnClickListener(this);
        flFirmware.setOnClickListener(this);
        flSelfCheck.setOnClickListener(this);
        flPlayControl.setOnClickListener(this);
        txtBlueToothState = findViewById(R.id.txtBlueToothState);
        txtVolume = findViewById(R.id.txtVolume);
        findViewById(R.id.imgBack).setOnClickListener(this);

        // Both switches start checked, and switchBluetooth and switchMic send the inverse of the
        // shown state, so the first tap on either asks the device to turn it off.
        cbBlueTooth.setChecked(true);
        cbMicSwitch.setChecked(true);

        // Each extra is read only when present, so a missing extra leaves its field null or the
        // name label as laid out.
        Intent intent = getIntent();
        if (intent.hasExtra("deviceID")) {
            mDeviceID = intent.getStringExtra("deviceID");
        }
        if (intent.hasExtra("subDomain")) {
            mSubDomain = intent.getStringExtra("subDomain");
        }
        if (intent.hasExtra("name")) {
            TextView txtName = findViewById(R.id.txtDeviceName);
            txtName.setText(intent.getStringExtra("name"));
        }
        // Runs after every view is bound, because the status callbacks write straight into these
        // views.
        loadDeviceInfo();
    }

    /**
     * Issues six status queries in one chain, each with its own callback, so each field on screen
     * is set independently by the reply it belongs to.
     */
    private void loadDeviceInfo() {
        SoundBox
                .createInstance(mDeviceID)
                .getWifiState(this::setWifiInfo)
                .getBatteryCapacity(this::setBatteryCapacity)
                .getCharingStatus(this::setChargingStatus)
                .getFirmwareVersion(this::setFirmwareVersion)
                .getBlueToothStatus(this::setBlueToothStatus)
                .getPlayInfo(this::setPlayInfo);
    }

    private void setPlayInfo(SoundBoxResult result) {
        // The label update is posted to the UI thread. The pause label appears only for
        // PLAY_STATUS_PAUSE, and any other status shows the play label.
        runOnUiThread(() -> {
            txtPlayControl.setText(result.getPlayStatus() == SoundBoxResult.PLAY_STATUS_PAUSE ? R.string.pause : R.string.play);
        });
    }

    private void setBlueToothStatus(SoundBoxResult result) {
        runOnUiThread(() -> {
            Resources resources = getResources();
            // Only the exact string "connect" counts as connected; any other value shows the
            // disconnect label.
            if (result.getBluetoothStatus().equals("connect")) {
                txtBlueToothState.setText(resources.getString(R.string.connect));
            } else {
                txtBlueToothState.setText(resources.getString(R.string.disconnect));
            }
        });
    }

    private void setWifiInfo(SoundBoxResult result) {
        runOnUiThread(() -> {
            // The level is used as an array index, so a strength of 2 selects WIFI_STATE_MEDIUM.
            int level = result.getWifiStrength();
            txtWifiName.setText(result.getSsid());
            txtWifiState.setText(getResources().getString(mWifiStateText[level]));
        });
    }

    public void setBatteryCapacity(SoundBoxResult result) {
        // 电量等级为0-5，换算为百分比显示
        runOnUiThread(() -> {
            // Multiplying by 100 before the integer division keeps small readings from truncating
            // to 0. For example, with a maximum of 5, a reading of 3 gives 300 / 5 = 60, shown as
            // "60%".
            int batteryLevel = (result.getBatteryCapacity() * 100) / SoundBoxResult.MAX_BATTERY_CAPACITY ;
            txtBatteryCapacity.setText(batteryLevel + "%");
        });
    }

    private void setChargingStatus(SoundBoxResult result) {
        String status = result.getChargingStatus();

        Resources resources = getResources();
        // Status strings are matched exactly, and a value other than these three leaves the label
        // unchanged.
        if (status.equals("notcharing")) {
            txtBatteryState.setText(resources.getString(R.string.CHARGING_STATUS_NO_CHARGING));
        } else if (status.equals("charing")) {
            txtBatteryState.setText(resources.getString(R.string.CHARGING_STATUS_CHARGING));
        } else if (status.equals("batteriescharged")) {
            txtBatteryState.setText(resources.getString(R.string.CHARGING_STATUS_FULL));
        }
    }

    private void setFirmwareVersion(SoundBoxResult soundBoxResult) {
        // The same version string fills both the status line and the firmware row.
        txtFirmwareState.setText(soundBoxResult.getFirmwareVersion());
        txtFirmware.setText(soundBoxResult.getFirmwareVersion());
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; ids not listed here do nothing.
        int id = view.getId();
        if (id == R.id.rlBluetooth) {
            switchBluetooth();
        } else if (id == R.id.rlMicSwitch) {
            switchMic();
        } else if (id == R.id.flNightMode) {
            switchNightMode();
        } else if (id == R.id.flFirmware) {
            firmwareUpdate();
        } else if (id == R.id.flSelfCheck) {
            selfCheck();
        } else if (id == R.id.imgBack) {
            finish();
        } else if (id == R.id.flPlayControl) {
            playControl();
        }
    }

    /**
     * The current state is taken from the label text rather than from the device. When the label
     * reads the pause string, play is sent and the label becomes the play string; otherwise pause
     * is sent and the label becomes the pause string. Both callbacks set the text without checking
     * the result.
     */
    private void playControl() {
        Resources resources = getResources();
        runOnUiThread(() -> {
            boolean isPlaying = (txtPlayControl.getText().toString().equals(resources.getString(R.string.pause)));
            SoundBox soundBox = SoundBox.createInstance(mDeviceID);
            if (isPlaying) {
                soundBox.play(result -> {
                    txtPlayControl.setText(R.string.play);
                });
            } else {
                soundBox.pause(result -> {
                    txtPlayControl.setText(R.string.pause);
                });
            }
        });
    }

    /**
     * A tip appears only when the check succeeds; a failed check shows nothing.
     */
    private void selfCheck() {
        SoundBox.createInstance(mDeviceID)
                .getSelfCheckStatus(result -> runOnUiThread(() -> {
                    if (result.isSuccess()) {
                        showTip(R.string.DEVICE_SELF_CHECK_OK);
                    }
                }));
    }

    /**
     * A failed status request shows a fixed not-found tip, while a successful one shows the text
     * returned by getErrorMessage.
     */
    private void firmwareUpdate() {
        SoundBox.createInstance(mDeviceID)
                .getOTAStatus(result -> runOnUiThread(() -> {
                    if (!result.isSuccess()) {
                        showTip(R.string.FIRMWARE_UPDATE_FIND_ERROR);
                    } else {
                        showTip(result.getErrorMessage());
                    }
                }));
    }

    private void switchMic() {
        // The target state is computed from the switch before the request and captured for the
        // callback. The switch changes only when getControlResult equals "success", so a failed
        // request leaves it as it was.
        final boolean isChecked = !cbMicSwitch.isChecked();
        SoundBox.createInstance(mDeviceID)
                .setMic(isChecked, result -> runOnUiThread(() -> {
                    if (result.getControlResult().equals("success")) {
                        cbMicSwitch.setChecked(isChecked);
                    }
        }));
    }

    private void switchNightMode() {
        // The toggled state is sent together with the fixed "22:00" and "06:00" strings, and the
        // switch follows only when the result reports success.
        final boolean isChecked = !cbNightMode.isChecked();
        SoundBox.createInstance(mDeviceID)
                .setNightMode(isChecked, "22:00", "06:00", result -> runOnUiThread(() -> {
                    if (result.isSuccess()) {
                        cbNightMode.setChecked(isChecked);
                    }
                }));
    }

    private void switchBluetooth() {
        // On success, both the switch and the state label follow the new value.
        boolean isChecked = !cbBlueTooth.isChecked();
        SoundBox.createInstance(mDeviceID)
                .setBluetooth(isChecked, result -> {
                    if (result.isSuccess()) {
                        cbBlueTooth.setChecked(isChecked);
                        txtBlueToothState.setText(isChecked ? R.string.connect : R.string.disconnect);
                    }
                });
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser) {
        // Only user drags send commands; programmatic progress changes do nothing here.
        if (isUser) {
            // 延迟发送，避免拖动时频繁调整音量
            mHandlerChangeVolume.removeMessages(0);
            // The number label updates at once, ahead of the delayed device command.
            txtVolume.setText(Integer.toString(seekBar.getProgress()));
            Message message = new Message();
            message.what = 0;
            message.arg1 = progress;
            mHandlerChangeVolume.sendMessageDelayed(message, 300);
        }
    }

    /**
     * Passes a null callback, so the outcome of a volume change is not handled here.
     */
    private void changeVolume(int value) {
        SoundBox.createInstance(mDeviceID)
            .setVolume(value, null);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}

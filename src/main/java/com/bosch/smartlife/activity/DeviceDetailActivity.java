/*
 * Shows and controls one smart speaker identified by the physicalId extra. onCreate binds the
 * views and calls loadDeviceInfo, which asks the SoundBox for Wi-Fi, battery, charging, firmware,
 * device and Bluetooth state and queries the web API for the device UUID. Each SoundBox callback
 * posts its view update to the UI thread and records state that later actions read, such as
 * mIsConnnected, mIsCharing, mUUID and the MAC addresses. Clicks are routed through onClick, which
 * lets only unbinding through without a successful Wi-Fi answer. Actions that change the device
 * put an "action" extra into the activity result so the caller can tell a status change from a
 * network reconfiguration.
 */
package com.bosch.smartlife.activity;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.privatization.app.Matrix;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.control.ConfirmDialog;
import com.bosch.smartlife.control.SliderCheckBox;
import com.bosch.smartlife.data.DeviceDetailResult;
import com.bosch.smartlife.device.SoundBox;
import com.bosch.smartlife.device.SoundBoxResult;
import com.bosch.smartlife.tools.SystemTools;
import com.bosch.smartlife.webInterface.HttpHelper;
import com.bosch.smartlife.webInterface.HttpUtil;
import com.bosch.smartlife.webInterface.WebAPI;
import com.bosch.smartlife.webInterface.WebAPIResult;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for clicks (including the buttons inside the rename and rematch
 * dialogs), pull-to-refresh and volume slider changes.
 */
public class DeviceDetailActivity extends ImmersiveActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, SeekBar.OnSeekBarChangeListener
{
    /**
     * Values of the "action" extra in the result intent: 1 tells the caller the device state or
     * name changed, 2 that the speaker is being reconfigured for a new network and this screen has
     * closed.
     */
    public final static int ACTION_STATUS_CHANGED = 1;
    public final static int ACTION_RECONFIG = 2;

    private SliderCheckBox cbBluetooth, cbMute;
    private Dialog dlgReconfig;
    Dialog dlgRename;
    private SeekBar seekBar;
    private SwipeRefreshLayout swipeRefresh;
    private ImageView imgMute,imgDevice,imgBattery,openBlueTooth;
    private TextView txtWifiName, txtWifiState, txtFirmwareState,txtBatteryCapacity,txtBatteryState;

    private TextView txtBlueToothState;
    private String mSubDomain;
    private String mPhysicalId;
    private String mBtMac, mWifiMac;
    /**
     * Needed by unbind; filled by either the web query or the device info answer, whichever
     * succeeds last, and stays null until one succeeds.
     */
    private String mUUID;
    /**
     * Set only by setWifiInfo and false at start, so until a Wi-Fi answer succeeds onClick rejects
     * every action except unbinding.
     */
    private boolean mIsConnnected=false;
    TextView txtDeviceName;
    EditText txtDeviceNewName;
    /**
     * True once this refresh's charging answer reports charging or full; setBatteryCapacity then
     * leaves the charging text in place.
     */
    private boolean mIsCharing=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);
        Intent intent=getIntent();
        mSubDomain=intent.getStringExtra("subDomain");
        mPhysicalId=intent.getStringExtra("physicalId");

        txtDeviceName=findViewById(R.id.txtDeviceName);
        txtDeviceName.setText(intent.getStringExtra("name"));
        txtWifiState=findViewById(R.id.txtWifiState);
        txtWifiName=findViewById(R.id.txtWifiName);
        txtFirmwareState=findViewById(R.id.txtFirmwareState);

        txtBatteryCapacity=findViewById(R.id.txtBatteryCapacity);
        txtBatteryState=findViewById(R.id.txtBatteryState);
        imgBattery=findViewById(R.id.imgBattery);

        txtBlueToothState = findViewById(R.id.txtBlueToothState);

        cbBluetooth = findViewById(R.id.cbBlueTooth);
        openBlueTooth=findViewById(R.id.openBlueTooth);
        cbMute = findViewById(R.id.cbMute);

        seekBar = findViewById(R.id.sbVolume);
        seekBar.setOnSeekBarChangeListener(this);

        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);

        imgMute=findViewById(R.id.imgMute);
        imgDevice=findViewById(R.id.imgDevice);

        // The physical id decides the colour variant; any type other than TYPE_WHITE shows the
        // black image.
        int type = SoundBox.getType(mPhysicalId);
        imgDevice.setImageURI(Uri.parse(type == SoundBox.TYPE_WHITE ? "res:///" + R.drawable.speaker_white : "res:///" + R.drawable.speaker_black));

        findViewById(R.id.flBluetooth).setOnClickListener(this);
        findViewById(R.id.flNightMode).setOnClickListener(this);
        findViewById(R.id.flNetReset).setOnClickListener(this);
        findViewById(R.id.flPersonalitySetting).setOnClickListener(this);
        findViewById(R.id.flDeviceInfo).setOnClickListener(this);
        findViewById(R.id.flNetReset).setOnClickListener(this);
        findViewById(R.id.flMute).setOnClickListener(this);

        findViewById(R.id.btnUnbind).setOnClickListener(this);
        findViewById(R.id.btnMessage).setOnClickListener(this);
        findViewById(R.id.btnChangeName).setOnClickListener(this);
        findViewById(R.id.openBlueTooth).setOnClickListener(this);

        // Called last so every view field is bound before any callback can write to it.
        loadDeviceInfo();
    }


    /**
     * Used both at start and on pull-to-refresh. The six device queries are chained on one
     * SoundBox instance, each reporting to its own setter, and setDeviceInfo is the one that ends
     * the refresh spinner.
     */
    private  void loadDeviceInfo(){
        SoundBox box = SoundBox.createInstance(mPhysicalId);
        mIsCharing = false; // 充电状态以本次刷新的应答为准
        box.getWifiState(this::setWifiInfo)
                .getBatteryCapacity(this::setBatteryCapacity)
                .getCharingStatus(this::setChargingStatus)
                .getFirmwareVersion(this::setFirmwareVersion)
                .getDeviceInfo(this::setDeviceInfo)
                .getBlueToothStatus(this::setBluetoothStatus);

        // If building the body fails, the device queries above are already under way but the UUID
        // query is skipped.
        JSONObject json=new JSONObject();
        try {
            json.put("physicalDeviceId",mPhysicalId);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // On success the server's UUID becomes mUUID; a failed reply leaves the previous value.
        HttpHelper.create(WebAPI.GetAbleAPI("/SpeakerBoxInfo/queryByDeviceId"))
                .setActivity(this)
                .fillReuslt(new DeviceDetailResult())
                .onComplete(r->{
                    DeviceDetailResult result=(DeviceDetailResult) r;
                    if(result.isSuccess())
                        mUUID=result.getUuid();
                })
                .postAsync(json);
    }

    private void setBluetoothStatus(SoundBoxResult result)
    {
        // A failed result changes nothing; any status other than exactly "connect", including
        // null, shows as disconnected.
        if(result.isSuccess())
        {
            runOnUiThread(()->{
                if ("connect".equals(result.getBluetoothStatus())){
                    txtBlueToothState.setText(R.string.connect);
                }else {
                    txtBlueToothState.setText(R.string.disconnect);
                }
            });
        }
    }

    private void setDeviceInfo(SoundBoxResult result)
    {
        // Stops the refresh spinner even when the query failed, since this is the only place it is
        // cleared.
        runOnUiThread(()->{
            if(result.isSuccess()){
                 mWifiMac = result.getWifiMac();
                 mBtMac = result.getBtMac();
                 mUUID = result.getUUID();
                 cbBluetooth.setChecked(result.isBluetoothPair());
                 cbMute.setChecked(result.isMicOn());
                 // setProgress fires onProgressChanged, which does not look at fromUser, so this
                 // also schedules sending the same volume back to the device 200 ms later.
                 seekBar.setProgress(result.getVolume());
            }
                swipeRefresh.setRefreshing(false);
            }
        );
    }

    private void setWifiInfo(SoundBoxResult result)
    {
        // Wi-Fi success is taken as the device being online: it shows the SSID and unlocks the
        // actions in onClick, while failure locks them again.
        runOnUiThread(()->{
            if(result .isSuccess()){
                result.getWifiStrength();
                txtWifiName.setText(result.getSsid());
                txtWifiState.setText(R.string.connect);
                mIsConnnected=true;
            }
            else {
                txtWifiState.setText(R.string.disconnect);
                mIsConnnected=false;
            }
        });
    }
    public void  setBatteryCapacity(SoundBoxResult result)
    {
        runOnUiThread(()-> {
            // Scales the raw reading to a percent with integer division, so a raw value of half
            // MAX_BATTERY_CAPACITY gives 50 and any fraction of a percent is dropped.
            int capacity=result.getBatteryCapacity()*100/SoundBoxResult.MAX_BATTERY_CAPACITY;
            // Skipped while charging so the percentage does not overwrite the charging text; if
            // this answer arrives before the charging answer, the charging text replaces it
            // instead.
            if(!mIsCharing)
                txtBatteryCapacity.setText(capacity + "%");
        }
        );

    }

    private void setChargingStatus(SoundBoxResult result)
    {
        runOnUiThread(()-> {
            String status=result.getChargingStatus();
            // A missing status, and any value other than the two matched strings, leaves both the
            // label and the flag as they were.
            if(status==null) return;
            switch (status)
            {
                case "charing":
                    txtBatteryCapacity.setText(R.string.CHARGING_STATUS_CHARGING);
                    mIsCharing=true;
                    break;
                case "batteriescharged":
                    txtBatteryCapacity.setText(R.string.CHARGING_STATUS_FULL);
                    mIsCharing=true;
                    break;
                default:
            }
        });
    }

    private void setFirmwareVersion(SoundBoxResult result)
    {
        runOnUiThread(()->{
            // A null version keeps the old text, which showDeviceAbout later passes on as the
            // version.
            String version=result.getFirmwareVersion();
            if(version!=null)
                txtFirmwareState.setText(version);
             }
        );
    }

    @Override
    public void onClick(View v)
    {
        // Unbinding is checked first so it still works for a device that is offline.
        int id = v.getId();
        if (id == R.id.btnUnbind) {
            unbind();
            return;
        }
        // Every other id, including the dialog buttons that also use this listener, only reaches
        // its handler while the last Wi-Fi answer succeeded.
        if(!mIsConnnected){
            showTip(R.string.device_offline);
            return;
        }
        if (id == R.id.flBluetooth) {
            switchBluetooth();
        } else if(id == R.id.openBlueTooth){
            openBluetooth();
        }  else if (id == R.id.flNightMode) {
            configNightMode();
        } else if (id ==R.id.flMute) {
            micClick();
        } else if (id == R.id.flDeviceInfo) {
            showDeviceAbout();
        } else if (id == R.id.flNetReset) {
            netReset();
        } else if (id == R.id.btnRematchClose || id == R.id.btnRematchCancel) {
            dlgReconfig.dismiss();
        } else if (id == R.id.btnRematchConfirm) {
            doNetReset();
        } else if (id == R.id.btnMessage) {
            startActivity(new Intent(this, MessageActivity.class));
        } else if (id == R.id.btnChangeName){
            changeName();
        } else if (id == R.id.btnRenameClose|| id == R.id.btnRenameCancel) {
            SystemTools.hideKeybord(txtDeviceNewName);
            dlgRename.dismiss();
        } else if (id == R.id.btnRenameConfirm){
            doChangeName();
        }
    }

    private  void micClick()
    {
        // Reads the checkbox before the request and flips it only after the device confirms, so a
        // failed request leaves the switch showing the real state.
        final  boolean checked = cbMute.isChecked();
        SoundBox.createInstance(mPhysicalId).setMic(!checked,  result -> {
            runOnUiThread(()-> {
                if(result.isSuccess()) cbMute.setChecked(!checked);
                else showTip(result.getErrorMessage());
            });
        });
    }

    private void doChangeName(){
        // Trimmed first, so a name of only spaces counts as empty and is rejected.
        final String newName = txtDeviceNewName.getText().toString().trim();
        if (newName.equals("")){
            showTip(R.string.val_device_name);
            return;
        }
        // The Matrix call runs on a new thread; its callbacks hop back to the UI thread for the
        // label, dialog and result updates.
        new Thread(() ->
                Matrix.bindManager().changeName(mPhysicalId, newName, new MatrixCallback<Void>() {
                    @Override
                    public void success(Void aVoid) {
                        runOnUiThread(() -> {
                            txtDeviceName.setText(newName);
                            SystemTools.hideKeybord(txtDeviceNewName);
                            dlgRename.dismiss();

                            Intent intent=new Intent();
                            intent.putExtra("action",ACTION_STATUS_CHANGED);
                            setResult(RESULT_OK,intent);
                        });
                    }

                    @Override
                    public void error(MatrixError matrixError) {
                        runOnUiThread(()->{
                            // Not-logged-in errors show a generic text; all others show the
                            // error's own message.
                            int error=matrixError.getErrorCode();
                            if(error==MatrixError.NO_LOGIN)
                                showTip(R.string.text_error);
                            else
                                showTip(matrixError.getMessage());
                        });

                    }
                })
        ).start();
    }

    /**
     * The dialog is built once and reused; its three buttons route through onClick.
     */
    private  void  changeName(){
        if(dlgRename==null){
            dlgRename=new Dialog(this,R.style.DialogTheme);
            dlgRename.setContentView(R.layout.dialog_device_rename);
            Window window = dlgRename.getWindow();
            if(window != null){
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                View decorView = window.getDecorView();
                decorView.setPadding(0,0,0,0);
                window.setAttributes(lp);
            }
            txtDeviceNewName=dlgRename.findViewById(R.id.txtDeviceName);
            dlgRename.findViewById(R.id.btnRenameClose).setOnClickListener(this);
            dlgRename.findViewById(R.id.btnRenameConfirm).setOnClickListener(this);
            dlgRename.findViewById(R.id.btnRenameCancel).setOnClickListener(this);
        }
        // Pre-fills the current name fully selected so typing replaces it.
        txtDeviceNewName.setText(txtDeviceName.getText());
        txtDeviceNewName.setSelection(0,txtDeviceName.getText().length());
        dlgRename.show();
        // Focus and keyboard are requested by mHandler 100 ms after show, so the dialog is already
        // on screen when the EditText takes focus.
        Message msg=new Message();
        msg.obj=txtDeviceNewName;
        mHandler.sendMessageDelayed(msg,100);
    }

    /**
     * Runs on the looper of the thread that constructs the activity; msg.obj must be the EditText
     * to focus.
     */
    private Handler mHandler=new Handler(msg->{
        EditText txt=(EditText)msg.obj;
        txt.performClick();
        txt.requestFocus();
        SystemTools.showKeyboard(txt);
        return false;
    });

    private void doNetReset()
    {
        // The reconfig command is sent with no callback, and the screen closes at once with
        // ACTION_RECONFIG without waiting for the device to answer.
        SoundBox.createInstance(mPhysicalId).netReconfig(null);
        dlgReconfig.dismiss();
        Intent intent=new Intent();
        intent.putExtra("action",ACTION_RECONFIG);
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Built lazily like the rename dialog; Confirm leads to doNetReset, while Close and Cancel
     * only dismiss it.
     */
    private void netReset() {
        if (dlgReconfig == null) {
            dlgReconfig = new Dialog(this, R.style.DialogTheme);
            dlgReconfig.setContentView(R.layout.dialog_device_rematch);
            Window window = dlgReconfig.getWindow();
            if(window != null){
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                View decorView = window.getDecorView();
                decorView.setPadding(0,0,0,0);
                window.setAttributes(lp);
            }
            dlgReconfig.findViewById(R.id.btnRematchClose).setOnClickListener(this);
            dlgReconfig.findViewById(R.id.btnRematchConfirm).setOnClickListener(this);
            dlgReconfig.findViewById(R.id.btnRematchCancel).setOnClickListener(this);
        }
        dlgReconfig.show();
    }

    /**
     * The MAC addresses come from the last successful device info answer and are null if none
     * arrived.
     */
    private void showDeviceAbout() {
        Intent intent = new Intent(this, DeviceAboutActivity.class);
        intent.putExtra("deviceVersion", txtFirmwareState.getText().toString());
        intent.putExtra("physicalID", mPhysicalId);
        intent.putExtra("subDomain", mSubDomain);
        intent.putExtra("wifiMac",mWifiMac);
        intent.putExtra("btMac",mBtMac);
        startActivity(intent);
    }

    /**
     * First network step of unbinding, after the confirm dialog: the Matrix unbind runs on a new
     * thread, and only its success resets the retry counter and starts the web unbind; a Matrix
     * error just shows its message.
     */
    private void doUnbindAble() {
        new Thread(() -> Matrix.bindManager().unbindDevice(mPhysicalId, new MatrixCallback<Void>() {
            @Override
            public void success(Void aVoid) {
                runOnUiThread(()->{
                    unbindFailedCount=0;
                    doUnbindAli();
                });
             }

            @Override
            public void error(MatrixError matrixError) {
                runOnUiThread(()-> showTip(matrixError.getMessage()));
            }
        })).start();
    }

    /**
     * Counts failed web unbind replies since the last Matrix success; reset there so each unbind
     * attempt gets its own three tries.
     */
    int unbindFailedCount=0;
    /**
     * Posts mUUID with the current user id header; a success closes the screen with
     * ACTION_STATUS_CHANGED.
     */
    final  void doUnbindAli(){
        HttpUtil.OnRequestComplete<WebAPIResult> listener =new HttpUtil.OnRequestComplete<WebAPIResult>() {
            @Override
            public WebAPIResult getInstance() {
                return new WebAPIResult();
            }
            @Override
            public void complete(WebAPIResult result) {
                runOnUiThread(()->{
                    if(result.isSuccess()){
                        Intent intent=new Intent();
                        intent.putExtra("action",ACTION_STATUS_CHANGED);
                        setResult(RESULT_OK,intent);
                        showTip(R.string.unbind_success);
                        finish();
                    }else {
                        // The count goes 1, 2, 3: the first two failures send the request again at
                        // once, and the third shows the server's message and stops.
                        unbindFailedCount++;
                        // give up after the third failed attempt
                        if(unbindFailedCount==3){
                            showTip(result.getMsgInfo());
                            return;
                        }
                        doUnbindAli();
                    }
                });
            }
        };
        JSONObject json=new JSONObject();
        try {
            json.put("uuid",mUUID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HashMap<String, String> headers = new HashMap<>();
        // The header carries the current user's numeric id as a decimal string.
        headers.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        httpPostAsync(WebAPI.GetAbleAPI("/speaker/network/deviceUnbind"),headers,json.toString(),listener);
    }

    private void unbind() {
        // A null mUUID means neither the web query nor the device info has answered successfully,
        // so there is no id to send to the unbind API yet.
        if (mUUID == null) {
            showTip(R.string.uuid_unknow);
        } else {
            ConfirmDialog.create(this,R.string.unbind_confirm_message).onConfirm(()->{
                doUnbindAble();
            }).show();
        }
    }

    /**
     * The result is marked as changed as soon as the night mode screen opens, without waiting for
     * anything from it.
     */
    private void configNightMode() {
        Intent intent = new Intent(this, NightModeActivity.class);
        intent.putExtra("physicalId", mPhysicalId);
        startActivity(intent);

        Intent i=new Intent();
        i.putExtra("action",ACTION_STATUS_CHANGED);
        setResult(RESULT_OK,i);
    }

    /**
     * Only ever turns Bluetooth on, after confirmation; the checkbox is set on success, but the
     * result is marked changed as soon as the request is sent.
     */
    private void switchBluetooth() {
        ConfirmDialog.create(this,R.string.bluetooth_open_confirm).onConfirm(()->{
            SoundBox.createInstance(mPhysicalId).setBluetooth(true, result -> {
                runOnUiThread(()-> {
                    if(result.isSuccess()) cbBluetooth.setChecked(true);
                        });
            });
            Intent intent=new Intent();
            intent.putExtra("action",ACTION_STATUS_CHANGED);
            setResult(RESULT_OK,intent);
        }).show();
    }
    /**
     * Sends the same enable request as switchBluetooth, but without confirmation and without
     * updating any view.
     */
    private void openBluetooth(){
        SoundBox.createInstance(mPhysicalId).setBluetooth(true, result -> {
            runOnUiThread(()-> {
                result.isSuccess();
            });
        });
        Intent intent=new Intent();
        intent.putExtra("action",ACTION_STATUS_CHANGED);
        setResult(RESULT_OK,intent);
    }


    @Override
    public void onRefresh() {
        loadDeviceInfo();
    }

    /**
     * Sends the volume in msg.arg1 with no callback, so failures are not reported.
     */
    private  Handler mVolHandler=new Handler(msg->{
        SoundBox.createInstance(mPhysicalId).setVolume(msg.arg1,null);
        return false;
    });
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A new Message has what 0, so this cancels the send still pending from the previous
        // change: dragging from 10 to 40 with moves under 200 ms apart sends only 40, 200 ms after
        // the last move.
        mVolHandler.removeMessages(0);
        Message msg=new Message();
        msg.arg1=progress;
        mVolHandler.sendMessageDelayed(msg,200);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}

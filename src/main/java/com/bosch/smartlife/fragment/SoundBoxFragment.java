/*
 * Provides a test screen for a sound box device. Buttons and a volume seek bar send commands
 * through SoundBox, and other buttons bind a device, list bound devices or search the local
 * network through the Matrix managers. Each command reads the device ID from the text field at
 * click time and passes this fragment as the ISoundBoxCallback, so every device reply comes back
 * through callback, which moves to the UI thread and shows a tip. Volume changes are debounced
 * through mHandler before they are sent, so dragging the slider produces one command instead of
 * one per step.
 */
package com.bosch.smartlife.fragment;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.local.LocalDevice;
import galbetia.matrix.local.MatrixLocal;
import galbetia.matrix.privatization.app.Matrix;
import galbetia.matrix.privatization.app.OTAManager;
import galbetia.matrix.privatization.model.Device;
import galbetia.matrix.privatization.model.VersionQuery;
import galbetia.matrix.privatization.model.VersionResponse;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import com.bosch.smartlife.R;
import com.bosch.smartlife.device.SoundBox;
import com.bosch.smartlife.device.SoundBoxResult;

import java.util.List;

public class SoundBoxFragment extends MingFragment implements View.OnClickListener,
        SoundBox.ISoundBoxCallback, SeekBar.OnSeekBarChangeListener {
    /**
     * Created lazily on the first checkUpdate call and reused after that.
     */
    private OTAManager otaMgr;
    /**
     * These input fields are read and trimmed on every action rather than cached, so an edit takes
     * effect on the next click without any save step.
     */
    private EditText txtDeviceID;
    private EditText txtSubDomainID;
    private EditText txtDeviceName;
    private static final String TAG = "applog";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself;
        // attaching here as well would add it to the container twice.
        View root = inflater.inflate(R.layout.fragment_sound_box, container, false);
        txtDeviceID = (EditText) root.findViewById(R.id.txtDeviceID);
        txtSubDomainID = (EditText) root.findViewById(R.id.txtSubDomainID);
        txtDeviceName = (EditText) root.findViewById(R.id.txtDeviceName);
        // Every button shares this fragment as its listener, and onClick dispatches on the clicked
        // view's ID.
        root.findViewById(R.id.btnTest).setOnClickListener(this);
        root.findViewById(R.id.btnTest2).setOnClickListener(this);
        root.findViewById(R.id.btnPlay).setOnClickListener(this);
        root.findViewById(R.id.btnPause).setOnClickListener(this);
        root.findViewById(R.id.btnMicOn).setOnClickListener(this);
        root.findViewById(R.id.btnMicOff).setOnClickListener(this);
        root.findViewById(R.id.btnWifiState).setOnClickListener(this);
        root.findViewById(R.id.btnPlayInfo).setOnClickListener(this);
        root.findViewById(R.id.btnChargingStatus).setOnClickListener(this);
        root.findViewById(R.id.btnBatteryCapacity).setOnClickListener(this);
        root.findViewById(R.id.btnFirmwareVersion).setOnClickListener(this);
        root.findViewById(R.id.btnSelfCheckStatus).setOnClickListener(this);
        root.findViewById(R.id.btnDeviceInfo).setOnClickListener(this);
        root.findViewById(R.id.btnOTA).setOnClickListener(this);
        root.findViewById(R.id.btnBluetoothOn).setOnClickListener(this);
        root.findViewById(R.id.btnBluetoothOff).setOnClickListener(this);
        root.findViewById(R.id.btnBluetoothStatus).setOnClickListener(this);
        root.findViewById(R.id.btnOTASDK).setOnClickListener(this);

        // The seek bar is not kept in a field; its changes arrive only through onProgressChanged.
        SeekBar skrVolume = (SeekBar) root.findViewById(R.id.skrVolume);
        skrVolume.setOnSeekBarChangeListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        // The ID is read and a SoundBox instance is created on every click, including the bind,
        // search and list buttons that never use sb. An empty field passes an empty ID to
        // createInstance.
        String deviceID = txtDeviceID.getText().toString().trim();
        SoundBox sb = SoundBox.createInstance(deviceID);
        int id = v.getId();
        // This is an if/else chain, so only the first branch whose ID matches runs.
        if (id == R.id.btnTest) {
            bindDevice();
        } else if (id == R.id.btnTest2) {
            findLocatDevices();
        } else if (id == R.id.btnPlay) {
            sb.play(this);
        } else if (id == R.id.btnPause) {
            sb.pause(this);
        } else if (id == R.id.btnMicOn) {
            sb.setMic(true, this);
        } else if (id == R.id.btnMicOff) {
            sb.setMic(false, this);
        } else if (id == R.id.btnWifiState) {
            sb.getWifiState(this);
        } else if (id == R.id.btnPlayInfo) {
            sb.getPlayInfo(this);
        } else if (id == R.id.btnChargingStatus) {
            sb.getCharingStatus(this);
        } else if (id == R.id.btnBatteryCapacity) {
            sb.getBatteryCapacity(this);
        } else if (id == R.id.btnFirmwareVersion) {
            sb.getFirmwareVersion(this);
        } else if (id == R.id.btnSelfCheckStatus) {
            sb.getSelfCheckStatus(this);
        } else if (id == R.id.btnDeviceInfo) {
            sb.getDeviceInfo(this);
        } else if (id == R.id.btnChargingStatus) {
            sb.getCharingStatus(this);
        } else if (id == R.id.btnOTA) {
            sb.getOTAStatus(this);
        } else if (id == R.id.btnBluetoothOn) {
            sb.setBluetooth(true, this);
        } else if (id == R.id.btnBluetoothOff) {
            sb.setBluetooth(false, this);
        } else if (id == R.id.btnBluetoothStatus) {
            sb.getBlueToothStatus(this);
        } else if (id == R.id.btnOTASDK) {
            OTASDKUpdate();
        }
    }

    /**
     * Lists the devices bound through the bind manager and only logs each physical device ID on
     * success; nothing is shown to the user unless the request fails, in which case the error
     * message appears as a toast.
     */
    private void OTASDKUpdate() {
        Matrix.bindManager().listDevices(new MatrixCallback<List<Device>>() {


            @Override
            public void success(List<Device> object) {
                //Successed!
                for (Device dev: object) {
                    Log.d(TAG, "listDevices PID: " + dev.physicalDeviceId);
                }
            }

            @Override
            public void error(MatrixError error) {
                //Failed!
                Toast.makeText(getContext(),error.getMessage(),Toast.LENGTH_SHORT).show();
            }
        });
    }



    /**
     * Builds a version query from the trimmed sub-domain field, with the second argument fixed at
     * 1, and shows either the response's toString or the error message as a toast.
     */
    private void checkUpdate(long businessID){
        if(otaMgr == null) {
            otaMgr = Matrix.otaManager();
        }

        String subDomain = txtSubDomainID.getText().toString().trim();
        VersionQuery vq = new VersionQuery(subDomain,1);
        otaMgr.checkVersion(vq, new MatrixCallback<VersionResponse>() {
            @Override
            public void success(VersionResponse result) {
                Toast.makeText(getContext(), result.toString(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void error(MatrixError error) {
                Toast.makeText(getContext(),error.getMessage(),Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Binds the device from the ID and name fields and shows the bound device's fields, or the
     * error, as a tip.
     */
    private void bindDevice(){
        String subDomain = txtSubDomainID.getText().toString().trim();
        String deviceID = txtDeviceID.getText().toString().trim();
        String deviceName = txtDeviceName.getText().toString().trim();

        // The activity is captured once, before the request. If it is null here, both the success
        // and the error result are silently ignored.
        final Activity context = getActivity();

        Matrix.bindManager().bindDevice(deviceID,deviceName,
                new MatrixCallback<Device>() {
                    @Override
                    public void success(final Device device) {
                        if(context != null) {
                            // The Matrix callback is not assumed to run on the UI thread, so the
                            // tip is posted to it.
                            context.runOnUiThread(() -> {
                                String name = device.name;
                                String physicalDeviceId = device.physicalDeviceId;

                                String subDomainName = device.subDomainName;
                                boolean status = device.status;
                                // For example, a device named "Kitchen" with ID "A1" that is
                                // online produces
                                // "name:Kitchen\ndevice:A1\nSubDomainName:<sub-domain>\nStatus:true".
                                String msg = "name:" + name
                                        + "\ndevice:" +physicalDeviceId
                                        + "\nSubDomainName:" + subDomainName
                                        + "\nStatus:" + status;
                                showTip(msg);
                            });
                        }
                    }

                    @Override
                    public void error(final MatrixError error) {
                        if(context != null) {
                            context.runOnUiThread(()-> showTip("error:"+error.getMessage()));

                        }
                    }
                }
        );
    }

    /**
     * Searches the local network for devices and shows the IP address and physical ID of each one
     * in a single tip.
     */
    private void findLocatDevices(){
        MatrixLocal.localDeviceManager().findDevice(new MatrixCallback<List<LocalDevice>>() {
            @Override
            public void success(final List<LocalDevice> localDevices) {

                StringBuilder builder = new StringBuilder();

                // Each device adds one block followed by a blank line; two devices give
                // "IP:x\nDevice:y\n\nIP:z\nDevice:w\n\n".
                for (final LocalDevice dev :
                        localDevices) {
                    builder.append("IP:");
                    builder.append(dev.ipAddress);
                    builder.append("\n");
                    builder.append("Device:");
                    builder.append(dev.physicalDeviceId);
                    builder.append("\n");
                    builder.append("\n");
                }
                // getActivity is checked when the result arrives, so if the fragment has been
                // detached by then, nothing is shown.
                final Activity context = getActivity();
                if(context != null) {
                    final String msg = builder.toString();

                    context.runOnUiThread(()->{
                        showTip(msg);
                         // With an empty list the built message is empty, and this second tip
                         // tells the user that no device was found.
                         if(localDevices.size() == 0){
                            showTip("未发现任何设备");
                         }
                    });
                }
            }

            @Override
            public void error(MatrixError error) {
                //no wifi connected
                switch(error.getErrorCode()){
                    case MatrixError.NO_WIFI_CONNECTED:
                        //让客户请打开wifi
                        showTip("请您打开WiFi便于控制设备");
                        break;
                }
            }
        });
    }

    @Override
    public void callback(final SoundBoxResult result) {
        Activity activity = getActivity();
        // A detached fragment has no activity to show a tip on, so the result is dropped.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // A failure shows the code and message together, e.g. error code 3 with message
            // "timeout" gives "error code: 3 msg: timeout".
            if (result.isSuccess()) {
                showTip(result.getResponseMsg());
            } else {
                showTip("error code: " + result.getErrorCode()
                        + " msg: " + result.getErrorMessage());
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Debounces the slider. Each change cancels the pending volume message and schedules a new
        // one 200 ms later, so only the last value sent within 200 ms reaches the device. For
        // example, moving the slider through 10, 11 and 12 quickly sends 12 once, 200 ms after the
        // last move.
        mHandler.removeMessages(0);
        // A new Message has what equal to 0, which matches removeMessages(0) above.
        Message msg = new Message();
        msg.arg1 = progress;
        mHandler.sendMessageDelayed(msg, 200);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Built with the Handler(Callback) constructor, so it runs on the looper of the thread that
     * constructs the fragment. The device ID is read when the delayed message fires, not when the
     * slider moved. Returning false lets Handler's own handleMessage run as well.
     */
    private Handler mHandler = new Handler((msg) -> {
        String subDomain = txtSubDomainID.getText().toString().trim();
        String deviceID = txtDeviceID.getText().toString().trim();
        // A fresh SoundBox sends the volume, and the reply arrives in callback like every other
        // command.
        SoundBox.createInstance(deviceID).setVolume(msg.arg1, SoundBoxFragment.this);
        return false;
    });
}

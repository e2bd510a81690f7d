/*
 * Adds a speaker to the user's account and returns its physical ID to the calling screen.
 * startAddDevice fetches an auth code and starts Wi-Fi provisioning with the SSID and password
 * passed in. It then polls a bind-status endpoint every 2 s until a physical ID arrives.
 * getUUIDFromAble then reads the device's UUID, and bindComplete sends MSG_SUCCESS. All scheduling
 * goes through mHandler, and a 75 s timeout message ends the flow if no success comes first.
 * onDestroy clears the queue and unbinds a device that got a physical ID but no UUID.
 */
package com.bosch.smartlife.activity;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.privatization.app.Matrix;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.coin.module.AINetSmartConfig;
import com.bosch.smartlife.BuildConfig;
import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.Setting;
import com.bosch.smartlife.SmartSoundApplication;
import com.bosch.smartlife.data.AuthResult;
import com.bosch.smartlife.data.BindResult;
import com.bosch.smartlife.device.SoundBox;
import com.bosch.smartlife.tools.SystemTools;
import com.bosch.smartlife.webInterface.HttpUtil;
import com.bosch.smartlife.webInterface.WebAPI;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceAddStep3Activity extends ImmersiveActivity{

    String mAuthCode ,mPhysicalID;
    private String mSSID, mPassword ,mUUID;
    /**
     * The handler callback only compares these codes with each other, so each value just has to be
     * distinct.
     */
    private static final int MSG_QUERY_TMALL_DEVICE = 2;
    private static final int MSG_QUERY_ABLE_BIND = 4;
    private  static final int MSG_QUERY_ABLE_BIND_COMPLETE = 3;
    private static final int MSG_QUERY_TMALL_DEVICE_COMPLETE = 5;
    private static final int MSG_QUERY_TIME_OUT = 6;
    private static final int MSG_SUCCESS = 1;
    /**
     * 75000 ms gives the whole flow 75 s from the auth-code reply. SEND_INTERVAL (2000 ms) is the
     * gap between polls and between device-info retries.
     */
    private static final long QUERY_TIME_OUT = 75000;
    private static final long SEND_INTERVAL = 2000;
    /**
     * Set by onDestroy and bindAlready. It stops either poll from starting again. The timeout,
     * completion and success messages do not check it, so removeCallbacksAndMessages is what
     * cancels those.
     */
    private boolean mIsDestroy = false;
    Handler mHandler;
    private AINetSmartConfig aiNetSmartConfig;
    /**
     * Counts getUUIDFromAble calls from both callers together and is never reset.
     */
    private int mGetUUIDTime = 0;

    ImageView imgStep1;
    private ImageView imgStep2;
    private ImageView imgStep3;
    ProgressBar progressBar;
    TextView txtStep2;
    private TextView txtStep3;

    public DeviceAddStep3Activity() {
        super();
        // Created in the constructor, so it binds to the constructing thread's looper. Returning
        // false also passes each message on to Handler.handleMessage.
        mHandler = new Handler(message -> {
            if (message.what == MSG_QUERY_TMALL_DEVICE && !mIsDestroy) {
                queryTmallDeviceBindResult();
            }else if (message.what == MSG_QUERY_ABLE_BIND && !mIsDestroy){
                queryAbleBindResult();
            }else if (message.what == MSG_QUERY_TIME_OUT){
                bindFailed();
            }else if (message.what == MSG_QUERY_TMALL_DEVICE_COMPLETE){
                // The auth UUID from the getAuthResult poll. checkMatchResult finishes only if the
                // physical ID is already known.
                mUUID = ((AuthResult)message.obj).getAuthUuid();
                checkMatchResult();
            }else if (message.what == MSG_QUERY_ABLE_BIND_COMPLETE){
                // The physical ID from the bind-status poll. The UUID is then fetched from the
                // device itself.
                mPhysicalID = ((BindResult)message.obj).getPhysicalID();
                getUUIDFromAble();
            }else if (message.what == MSG_SUCCESS){
                // The caller reads the bound device from the "physicalID" extra.
                Intent intent = new Intent();
                intent.putExtra("physicalID", mPhysicalID);
                setResult(RESULT_OK, intent);
                finish();
            }
            return false;
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_add_step3);

        Intent intent = getIntent();
        mSSID = intent.getStringExtra("ssid");
        mPassword = intent.getStringExtra("password");
        aiNetSmartConfig = AINetSmartConfig.getInstance();
        imgStep1 = (ImageView)findViewById(R.id.imgStep1);
        imgStep2 = (ImageView)findViewById(R.id.imgStep2);
        imgStep3 = (ImageView)findViewById(R.id.imgStep3);
        txtStep2 = (TextView) findViewById(R.id.txtStep2);
        txtStep3 = (TextView) findViewById(R.id.txtStep3);
        progressBar =  (ProgressBar)findViewById(R.id.progressBar);
        SimpleDraweeView imgTip = (SimpleDraweeView) findViewById(R.id.imgTip);
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri("res:///" + R.drawable.bosch_rotate)
                //设置是否自动播放
                .setAutoPlayAnimations(true)
                .build();
        imgTip.setController(controller);

        startAddDevice();
    }

    /**
     * Asks the server for an auth code tied to this phone's unique ID. On failure it shows the
     * server message, hides progress and does not retry.
     */
    private void startAddDevice(){

        JSONObject object = new JSONObject();
        try{
            object.put("deviceId", SystemTools.getUniqueId(this));
        }catch (JSONException jex){
            jex.printStackTrace();
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));

        httpPostAsync(WebAPI.GetAbleAPI("/speaker/network/getAuthCode"), headers, object.toString(), new HttpUtil.OnRequestComplete<AuthResult>() {

            @Override
            public AuthResult getInstance() {
                return new AuthResult();
            }

            @Override
            public void complete(AuthResult result) {

                if (result.isSuccess()){

                    // Provisioning uses the user ID and auth code from the reply. mAuthCode is
                    // stored before the first bind poll runs 2 s later, and that poll sends it.
                    startDeviceMatch(result.getUserId(), result.getAuthCode());
                    mAuthCode = result.getAuthCode();
                    mHandler.sendEmptyMessageDelayed(MSG_QUERY_ABLE_BIND, SEND_INTERVAL);
                    // The timeout is scheduled only once, here, so the 75 s count starts when the
                    // auth code arrives.
                    mHandler.sendEmptyMessageDelayed(MSG_QUERY_TIME_OUT, QUERY_TIME_OUT);
                    runOnUiThread(() -> {
                        imgStep1.setVisibility(View.VISIBLE);
                        txtStep2.setVisibility(View.VISIBLE);
                    });

                }else{
                    runOnUiThread(() -> {
                        showTip(result.getMsgInfo());
                        progressBar.setVisibility(View.GONE);
                    });
                }
            }
        });

        // Progress is shown right away because the request is asynchronous. Only the failure
        // branch or bindComplete hides it.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * In test mode the password is replaced by an app-wide counter. For example, with
     * debugPassword 5, "5" is sent and shown as a tip, and the next attempt sends "6".
     */
    final void startDeviceMatch(final String userID, final String authCode){

        if ( BuildConfig.TEST_MODE == 1){
            mPassword = String.valueOf(SmartSoundApplication.getInstance().debugPassword);
            SmartSoundApplication.getInstance().debugPassword++;
            showTip("password:" + mPassword);
        }

        aiNetSmartConfig.startProvision(mSSID, mPassword, userID,  authCode);

    }

    private void checkMatchResult(){

        // Both IDs are needed. If either is still null this returns and waits for later messages.
        if (mUUID == null || mPhysicalID == null){
            return;
        }else{
            aiNetSmartConfig.stopProvision();
            bindComplete();
        }
    }

    /**
     * Makes at most three attempts across all callers. Calls 1 and 2 sleep 2 s on the callback's
     * thread and retry, and call 3 fails the flow. An empty UUID counts as a failure. On success,
     * mUUID is set on the UI thread before completing.
     */
    final void getUUIDFromAble(){

        mGetUUIDTime++;

        SoundBox device = SoundBox.createInstance(mPhysicalID);

        device.getDeviceInfo(result -> {

            if (result.isSuccess() && !"".equals(result.getUUID())){
                runOnUiThread(() -> {
                    mUUID = result.getUUID();
                    bindComplete();
                });
            }else {
                if (mGetUUIDTime < 3){
                    SystemClock.sleep(SEND_INTERVAL);
                    getUUIDFromAble();
                }else{
                    bindFailed();
                }
            }
        });
    }

    /**
     * Returns RESULT_OK with no intent, so the caller sees no "physicalID" extra, unlike the
     * MSG_SUCCESS path.
     */
    private void bindFailed(){
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Runs the unbind on a new thread, and both outcomes are ignored. onDestroy calls it when a
     * physical ID exists but mUUID is still null.
     */
    private void unBindAble(){

        new Thread(() -> Matrix.bindManager().unbindDevice(mPhysicalID, new MatrixCallback<Void>() {

            @Override
            public void success(Void aVoid) {
            }

            @Override
            public void error(MatrixError matrixError) {
            }
        })).start();
    }

    /**
     * Posts the UUID to the deviceUnbind endpoint with a null completion, so the reply is
     * discarded.
     */
    private void unBindTmallDevice(){

        JSONObject paramObject = new JSONObject();
        try{
            paramObject.put("deviceId", mUUID);
        }catch (JSONException jex){
            jex.printStackTrace();
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));

        HttpUtil.PostDataAsync(WebAPI.GetAbleAPI("/speaker/network/deviceUnbind"), headers, paramObject.toString(), null);
    }

    /**
     * Sends the phone ID and auth code and shows each raw reply as a tip. A UUID counts only if it
     * is non-empty and not the literal text "null". Otherwise it tries a device-info lookup when
     * the physical ID is known, then polls again 2 s later.
     */
    private void queryTmallDeviceBindResult(){

        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("deviceId", SystemTools.getUniqueId(this));
            jsonObject.put("authCode", mAuthCode);
        }catch (JSONException jex){
            jex.printStackTrace();
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));

        httpPostAsync(WebAPI.GetAbleAPI("/speaker/network/getAuthResult"), headers, jsonObject.toString(), new HttpUtil.OnRequestComplete<AuthResult>() {

            @Override
            public AuthResult getInstance() {
                return new AuthResult();
            }

            @Override
            public void complete(AuthResult result) {

                runOnUiThread(() -> showTip("getAuthResult:" + result.getString()));

                // Checks the literal "null" text because the server may send it in place of a
                // missing UUID.
                if (result.isSuccess() && !result.getAuthUuid().equals("null") && !result.getAuthUuid().isEmpty()) {

                    Message message = new Message();
                    message.what = MSG_QUERY_TMALL_DEVICE_COMPLETE;
                    message.obj = result;
                    mHandler.sendMessage(message);
                    return;
                } else {
                    if (mPhysicalID != null){
                        getUUIDFromAble();
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_QUERY_TMALL_DEVICE, SEND_INTERVAL);
                }
            }
        });
    }

    /**
     * Polls bindStatus with the auth code. A non-empty physical ID moves on to step 3, error code
     * 2502 stops the flow as already bound, and any other reply retries after 2 s.
     */
    private void queryAbleBindResult(){

        final HttpUtil.OnRequestComplete onRequestComplete = (new HttpUtil.OnRequestComplete<BindResult>() {

            @Override
            public BindResult getInstance(){
                return new BindResult();
            }

            @Override
            public void complete(BindResult result) {

                if (result.isSuccess() && !"".equals(result.getPhysicalID())){

                    imgStep2.setVisibility(View.VISIBLE);
                    txtStep3.setVisibility(View.VISIBLE);

                        Message message = new Message();
                        message.obj = result;
                        message.what = MSG_QUERY_ABLE_BIND_COMPLETE;
                        mHandler.sendMessage(message);
                }else if(2502 == result.getErrorCode()){//已经绑定

                    bindAlready();

                }else{

                    mHandler.sendEmptyMessageDelayed(MSG_QUERY_ABLE_BIND, SEND_INTERVAL);
                }

            }
        });


        JSONObject paramObject = new JSONObject();
        try{
            paramObject.put("authCode",mAuthCode);
        }catch (JSONException jex){
            jex.printStackTrace();
        }

        HashMap<String, String> headers = new HashMap<>();
        // This endpoint also needs the domain headers, unlike the other requests here.
        headers.put("X-Zc-Major-Domain", Long.toString(Setting.MAJOR_DOMAIN_ID));
        headers.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        headers.put("X-Zc-Sub-Domain-id", Setting.SUBDOMAIN_SOUND_BOX);

        httpPostAsync(WebAPI.GetAbleAPI("/bosch/v1/bindStatus"), headers, paramObject.toString(),onRequestComplete);
    }

    /**
     * Sets the flag and clears the queue before showing the dialog, so no poll or timeout can
     * finish the screen behind it. Dismissing the dialog in any way finishes the activity.
     */
    private void bindAlready(){
        mIsDestroy = true;
        aiNetSmartConfig.stopProvision();
        mHandler.removeCallbacksAndMessages(null);



        new AlertDialog.Builder(this)
                .setMessage(R.string.divice_match_already_bind)
                .setPositiveButton(R.string.button_confirm, null)
                .show()
                .setOnDismissListener(dialog -> finish());
    }

    /**
     * The 500 ms delay before MSG_SUCCESS keeps the final step mark on screen briefly before the
     * activity closes.
     */
    private void bindComplete(){
        imgStep3.setVisibility(View.VISIBLE);
        aiNetSmartConfig.stopProvision();
        progressBar.setVisibility(View.GONE);
        aiNetSmartConfig.stopProvision();
        mHandler.sendEmptyMessageDelayed(MSG_SUCCESS, 500);
    }

    @Override
    protected void onDestroy() {
        // Set before clearing the queue so that in-flight HTTP callbacks that post new poll
        // messages find the flag set and do nothing.
        mIsDestroy = true;
        aiNetSmartConfig.stopProvision();
        mHandler.removeCallbacksAndMessages(null);
        // A physical ID without a UUID means the device was bound but the flow never finished, so
        // it is unbound.
        if (mPhysicalID != null && mUUID == null){
            unBindAble();
        }

        super.onDestroy();
    }
}

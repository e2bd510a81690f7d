/*
 * Records, sends and plays voice messages for this device. Pressing btnSpeak starts a
 * MediaRecorder into a new file while a Timer refreshes the mic level and remaining seconds;
 * releasing it, or hitting the maximum duration, posts a delayed handler message that stops the
 * recorder and then either deletes the file or uploads it. After a successful upload the list
 * reloads. Messages are fetched ten at a time by device ID, and older ones by the adapter's last
 * time. Tapping a message marks it read and streams its file URL through a single MediaPlayer,
 * animating the tapped image while it plays.
 */
package com.bosch.smartlife.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.adapter.VoiceMessageListAdapter;
import com.bosch.smartlife.control.PressableButton;
import com.bosch.smartlife.control.SwipeLoadMoreLayout;
import com.bosch.smartlife.data.VoiceMessageListResult;
import com.bosch.smartlife.data.VoiceMessageResult;
import com.bosch.smartlife.tools.SystemTools;
import com.bosch.smartlife.webInterface.HttpHelper;
import com.bosch.smartlife.webInterface.WebAPI;
import com.bosch.smartlife.webInterface.WebAPIResult;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceMessageActivity extends ImmersiveActivity implements PressableButton.OnPressChangedListener, VoiceMessageListAdapter.OnContentClickListener, PressableButton.OnPressUpListener
        , SwipeLoadMoreLayout.OnLoadMoreListener, MediaRecorder.OnInfoListener {

    private PressableButton btnSpeak;
    TextView txtRecordTime;
    private FrameLayout flVoiceRecord;
    /**
     * True when the current recording should be discarded: reset on press, set by pressUp, and
     * forced true by releaseMediaRecorder when stop fails.
     */
    private boolean mIsCancel = false;
    private VoiceMessageListAdapter mAdapter;
    private LinearLayoutManager layoutManager;
    private TextView txtVoiceRecord;
    ImageView imgMicVolume;
    private SwipeLoadMoreLayout sllLoadMore;
    /**
     * Runs 100 ms after a release or a max-duration event; the recorder is released first because
     * a failing stop sets mIsCancel, which this handler then reads to choose between delete and
     * send.
     */
    private Handler mHandler = new Handler(msg -> {
        releaseMediaRecorder();
        if (VoiceMessageActivity.this.mRecordFile == null) {
            return false; // 没有开始录音(如设备没有麦克风)
        }
        if (mIsCancel) {
            deleteRecordFile();
        } else {
            sendVoiceMessage();
        }
        return false;
    });
    private Timer mTimer;
    private String mPhoto;
    /**
     * Milliseconds; used both as the recorder's maximum duration and as the countdown base.
     */
    private static final int MAX_RECORD_TIME = 60000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_message);

        mPhoto = getIntent().getStringExtra("photo");

        btnSpeak = (PressableButton) findViewById(R.id.btnSpeak);
        btnSpeak.setOnPressChangedListener(this);
        btnSpeak.setOnPressUpListener(this);

        txtRecordTime = (TextView) findViewById(R.id.txtRecordTime);
        layoutManager = new LinearLayoutManager(this);
        // Stack-from-end together with reverse layout puts adapter position 0 at the bottom edge
        // of the list.
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);

        mAdapter = new VoiceMessageListAdapter();
        mAdapter.setOnContentClickListener(this);
        mAdapter.setPhotoImage(mPhoto);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);

        flVoiceRecord = (FrameLayout) findViewById(R.id.flVoiceRecord);
        txtVoiceRecord = (TextView) findViewById(R.id.txtVoiceRecord);
        imgMicVolume = (ImageView) findViewById(R.id.imgMicVolume);

        sllLoadMore = (SwipeLoadMoreLayout) findViewById(R.id.sllLoadMore);
        sllLoadMore.setOnLoadMoreListener(this);
        mTimer = new Timer();

        // From API 23 on, if either permission is missing both are requested and loading waits for
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO
            };

            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permissions, 0);
                    return;
                }
            }
        }

        getVoiceMessages();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any single denial ends the screen; an empty result array passes the loop and loads the
        // list.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                showTip(R.string.need_permission);
                finish();
                return;
            }
        }
        getVoiceMessages();
    }

    private void getVoiceMessages() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", SystemTools.getUniqueId(this));
            // Each page holds at most 10 messages; the first page carries no beforeTime.
            jsonObject.put("limit", 10);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VoiceMessageActivity me = this;

        HttpHelper.create(WebAPI.GetAbleAPI("/speaker/func/listMessage"))
                .setActivity(this)
                .fillReuslt(new VoiceMessageListResult())
                .onComplete(res -> {
                    VoiceMessageListResult rst = (VoiceMessageListResult) res;
                    if (rst.isSuccess()) {
                        mAdapter.setData(rst.getData());
                        // After replacing the data, the list jumps to position 0, the bottom row
                        // under the reversed layout.
                        layoutManager.scrollToPosition(0);
                    } else {
                        int errorCode = rst.getErrorCode();
                        switch (errorCode){
                            // These error codes send the user to CurrentUser.reLogin instead of
                            // showing the server message.
                            case 3511:
                            case 3516:
                            case 3515:
                            case 21:
                            case 3501:
                                CurrentUser.reLogin(me);
                                break;
                            default:
                                me.showTip(rst.getMsgInfo());
                                break;
                        }
                    }
                }).postAsync(jsonObject);
    }

    @Override
    public void pressChanged(View view, boolean isPressed) {
        // Pressing resets mIsCancel before recording, so a cancel from an earlier press cannot
        // carry over.
        if (isPressed) {
            mIsCancel = false;
            btnSpeak.setText(R.string.release_to_send_voice_message);
            txtVoiceRecord.setText(R.string.voice_record_tip1);
            flVoiceRecord.setVisibility(View.VISIBLE);
            startAudioRecord();
        } else {
            btnSpeak.setText(R.string.press_to_speak);
            flVoiceRecord.setVisibility(View.GONE);
            // Release hides the overlay at once; the recorder is stopped later by mHandler.
            mHandler.sendEmptyMessageDelayed(0, 100);
        }
    }

    @Override
    public void pressUp(View view, boolean isCancel) {
        // Called with the current cancel state; the value held when mHandler runs decides whether
        // the file is discarded or sent.
        mIsCancel = isCancel;
        if (isCancel) {
            txtVoiceRecord.setText(R.string.voice_record_tip2);
            btnSpeak.setText(R.string.voice_record_tip2);
        } else {
            txtVoiceRecord.setText(R.string.voice_record_tip1);
            btnSpeak.setText(R.string.release_to_send_voice_message);
        }
    }

    private void sendVoiceMessage() {

        HashMap<String, File> stringFileMap = new HashMap<>();
        // The recording is uploaded as the multipart part named "file", with the device ID in a
        // header.
        stringFileMap.put("file", new File(mRecordFile));

        VoiceMessageActivity me = this;
        HttpHelper.create(WebAPI.GetAbleAPI("/speaker/func/sendAudioMessage"))
                .setActivity(this)
                .fillReuslt(new WebAPIResult())
                .addHeader("X-Zc-DeviceId", SystemTools.getUniqueId(this))
                .onComplete(res -> {
                    WebAPIResult rst = (WebAPIResult) res;
                    if (rst.isSuccess()) {
                        me.getVoiceMessages();
                    } else {
                        me.showTip(rst.getMsgInfo());
                    }
                    // The local file is deleted after every response, whether or not the upload
                    // succeeded.
                    me.deleteRecordFile();
                }).postAsync(stringFileMap);
    }

    private void deleteRecordFile() {
        File file = new File(mRecordFile);
        if (file.exists()) {
            file.delete();
        }
    }

    private String mRecordFile;
    private TimerTask mTask;

    private void startAudioRecord() {

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            showTip(R.string.mic_not_support);
            return;
        }

        if (mMediaRecorder == null)
            initMediaRecorder();

        // Each recording gets a new file named from the current time in milliseconds.
        mRecordFile = SystemTools.NewFile(System.currentTimeMillis() + ".mp3");
        mMediaRecorder.setOutputFile(mRecordFile);

        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            return;
        }

        mStartTime = System.currentTimeMillis();
        mTask = new TimerTask() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                // getMaxAmplitude gives the peak since its last call; for example a peak of 20000
                // gives ratio 100 and level 20·log10(100) = 40, while any peak under 400 gives
                // ratio 0 or 1 and level 0.
                int ratio = mMediaRecorder.getMaxAmplitude() / 200;
                int db = 0;// 分贝
                if (ratio > 1)
                    db = (int) (20 * Math.log10(ratio));

                // Elapsed milliseconds; at 12300 ms the label reads (60000 − 12300) / 1000 = 47''.
                int recordTime = (int) (System.currentTimeMillis() - mStartTime);
                final int level = db;
                // The task runs on the Timer thread, so view updates are posted to the UI thread.
                runOnUiThread(() -> {
                    imgMicVolume.setImageLevel(level);
                    txtRecordTime.setText((MAX_RECORD_TIME - recordTime) / 1000 + "''");
                });
            }
        };

        // Refreshes the level and countdown every 100 ms, starting at once.
        mTimer.scheduleAtFixedRate(mTask, 0, 100);
    }

    MediaRecorder mMediaRecorder;
    long mStartTime;

    private void initMediaRecorder() {
        mMediaRecorder = new MediaRecorder();
        // MediaRecorder requires this order: source, then output format, then encoder; the output
        // file is set per recording before prepare.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // When this limit is reached, the recorder reports it through onInfo.
        mMediaRecorder.setMaxDuration(MAX_RECORD_TIME);
        mMediaRecorder.setOnInfoListener(this);
    }

    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            // The task is cancelled before mMediaRecorder is nulled, because the task reads that
            // field on each tick.
            if (mTask != null)
                mTask.cancel();
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // 录音过短或未能开始, 没有数据: 不发送
                mIsCancel = true;
            }
            mMediaRecorder.reset();
            // Nulling the field makes the next startAudioRecord build and configure a fresh
            // recorder.
            mMediaRecorder = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any recording and playback before the activity goes away.
        if (mMediaRecorder != null)
            releaseMediaRecorder();
        if (mMediaPlayer != null)
            releaseMediaPlayer();
        super.onDestroy();
    }

    private void releaseMediaPlayer() {
        mMediaPlayer.stop();
        mMediaPlayer.reset();
        mMediaPlayer = null;
    }

    private MediaPlayer mMediaPlayer;

    private void startPlay(VoiceMessageResult message, SimpleDraweeView imageView) {
        final DraweeController controller = imageView.getController();
        // Only one player exists at a time; tapping another message stops the one playing.
        if (mMediaPlayer != null)
            releaseMediaPlayer();

        mMediaPlayer = new MediaPlayer();

        try {
            mMediaPlayer.setDataSource(message.getFileUrl());
            mMediaPlayer.setOnCompletionListener(mediaPlayer -> {
                if (controller != null) {
                    Animatable animatable = controller.getAnimatable();
                    if (animatable != null) {
                        if (animatable.isRunning())
                            animatable.stop();
                    }

                    // Once playback ends, the image shows a still frame chosen by the message
                    // source: "app" or anything else.
                    if("app".equals(message.getSource())){
                        imageView.setImageURI("res:///" + R.drawable.app_audio_frame_3);
                    }else {
                        imageView.setImageURI("res:///" + R.drawable.bosch_audio_frame_3);
                    }

                }
            });

            VoiceMessageActivity me = this;
            // Returning true marks the error handled, so the completion listener is not called for
            // it.
            mMediaPlayer.setOnErrorListener((mediaPlayer, what, extra) -> {
                me.showTip("该消息无法播放，错误：" + what);
                return true;
            });
            // Playback and the image animation start only after the asynchronous prepare finishes.
            mMediaPlayer.setOnPreparedListener((MediaPlayer mp)-> {
                me.mMediaPlayer.start();

                if (controller != null) {
                    Animatable animatable = controller.getAnimatable();
                    if (animatable != null) {
                        if (!animatable.isRunning())
                            animatable.start();
                    }
                }
            });
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            showTip(e.getMessage());
            e.printStackTrace();
        }
    }

    private void setMessageRead(long messageId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", SystemTools.getUniqueId(this));
            jsonObject.put("messageId", messageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sent without a result object or completion callback, so the outcome is not checked.
        HttpHelper.create(WebAPI.GetAbleAPI("/speaker/func/setMessageRead"))
                .setActivity(this)
                .postAsync(jsonObject);

    }

    @Override
    public void contentClick(SimpleDraweeView draweeView, VoiceMessageResult message) {
        setMessageRead(message.getId());
        startPlay(message, draweeView);
    }

    @Override
    public void loadMore() {
        getMoreMessage();
    }

    private void getMoreMessage() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", SystemTools.getUniqueId(this));
            jsonObject.put("limit", 10);
            // Asks for up to 10 messages older than the last time the adapter holds.
            jsonObject.put("beforeTime", mAdapter.getLastTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VoiceMessageActivity me = this;
        HttpHelper.create(WebAPI.GetAbleAPI("/speaker/func/listMessage"))
                .setActivity(this)
                .fillReuslt(new VoiceMessageListResult())
                .onComplete(res -> {
                    VoiceMessageListResult rst = (VoiceMessageListResult) res;
                    if (rst.isSuccess()) {
                        mAdapter.addDataAll(rst.getData());
                    } else {
                        int errorCode = rst.getErrorCode();
                        switch (errorCode){
                            case 3511:
                            case 3516:
                            case 3515:
                            case 21:
                            case 3501:
                                CurrentUser.reLogin(me);
                                break;
                            default:
                                me.showTip(rst.getMsgInfo());
                                break;
                        }
                    }
                    // Ends the swipe loading state on both success and failure.
                    me.sllLoadMore.endLoading();
                }).postAsync(jsonObject);
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            btnSpeak.setText(R.string.press_to_speak);
            flVoiceRecord.setVisibility(View.GONE);
            mHandler.sendEmptyMessageDelayed(0, 100);
            // Mirrors the release path of pressChanged, then calls btnSpeak.reset(), since the
            // finger is still down when the limit fires.
            btnSpeak.reset();
        }
    }
}

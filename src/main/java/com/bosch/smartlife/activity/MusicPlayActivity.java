/*
 * Shows one track passed as the "content" extra and controls it on the user's current speaker. The
 * favorite button starts from FavoriteResult.checkFavorite and toggles through the likeAdd and
 * likeDelete web calls. The play button pauses or resumes the speaker whose physical id comes from
 * CurrentUser. The volume seek bar sends its value to that speaker through a delayed handler
 * message. With ACTION_PLAY the track is also requested for playback on the current device UUID,
 * and isPlaying and mIsFavorite change only after the matching remote call succeeds.
 */
package com.bosch.smartlife.activity;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.privatization.app.Matrix;
import galbetia.matrix.privatization.model.Device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.data.FavoriteResult;
import com.bosch.smartlife.data.MusicResult;
import com.bosch.smartlife.device.SoundBox;
import com.bosch.smartlife.tools.SystemTools;
import com.bosch.smartlife.webInterface.HttpUtil;
import com.bosch.smartlife.webInterface.WebAPI;
import com.bosch.smartlife.webInterface.WebAPIResult;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicPlayActivity
        extends ImmersiveActivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Values of the "action" extra; ACTION_VIEW is the default and only shows the track, while
     * ACTION_PLAY also requests playback.
     */
    public static final int ACTION_VIEW = 1;
    public static final int ACTION_PLAY = 2;

    /**
     * Starts true, so the first tap on the play button sends pause; it flips only when the speaker
     * confirms.
     */
    private boolean isPlaying = true;

    private MusicResult mContent;
    /**
     * Speaker that pause, play and volume commands go to; when it is null those commands are
     * skipped.
     */
    private String mPhysicalID;

    private ImageView btnFavorite;
    private ImageView btnPlayOrPause;

    private ImageView btnVolumeMax;
    private ImageView btnVolumeMin;

    private SeekBar sbVolume;

    private boolean mIsFavorite;

    /**
     * Runs 200 ms after the last seek bar change, with arg1 holding the progress sent as the new
     * volume. A failure shows the error message, and a success changes nothing on screen.
     */
    private Handler mHandler = new Handler(message -> {
        if (mPhysicalID != null) {
            SoundBox.createInstance(mPhysicalID)
                    .setVolume(message.arg1, result -> {
                        if (!result.isSuccess()) {
                            showTip(result.getErrorMessage());
                        }
                    });
        }
        return false;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_music_play);

        Intent intent = getIntent();
        mContent = (MusicResult) intent.getSerializableExtra("content");
        mPhysicalID = CurrentUser.getCurrentPhysicalId();
        ((TextView) findViewById(R.id.txtMusicName)).setText(mContent.getName());
        ((TextView) findViewById(R.id.txtSinger)).setText(mContent.getSingers());

        btnFavorite = findViewById(R.id.btnFavorite);
        btnFavorite.setOnClickListener(this);

        btnPlayOrPause = findViewById(R.id.btnPlayOrPause);
        btnPlayOrPause.setOnClickListener(this);

        sbVolume = findViewById(R.id.sbVolume);
        sbVolume.setOnSeekBarChangeListener(this);

        btnVolumeMax = findViewById(R.id.btnVolumeMax);
        btnVolumeMax.setOnClickListener(this);

        btnVolumeMin = findViewById(R.id.btnVolumeMin);
        btnVolumeMin.setOnClickListener(this);

        // These start from checkFavorite on the content id and later change only through a
        // successful add or remove.
        mIsFavorite = FavoriteResult.checkFavorite(mContent.getContentID());
        btnFavorite.setImageResource(mIsFavorite ? R.drawable.collectioned_joy : R.drawable.collection_white);

        // Without a current device UUID the screen still shows the track and only a tip is given.
        int action = intent.getIntExtra("action", ACTION_VIEW);
        if (action == ACTION_PLAY) {
            String uuid = CurrentUser.getCurrentUUID();
            if (uuid != null) {
                doPlay(uuid, mContent);
            } else {
                showTip(R.string.no_device_available);
            }
        }
    }

    private void playContent(MusicResult result) {
        MusicPlayActivity activity = this;
        Runnable runnable = () -> Matrix.bindManager().listDevices(new MatrixCallback<List<Device>>() {
            @Override
            public void success(List<Device> devices) {
                if (devices.size() == 0) {
                    activity.runOnUiThread(() -> activity.showTip(R.string.no_device_available));
                } else {
                    getAvailableDevice(devices, 0, result);
                }
            }

            @Override
            public void error(MatrixError error) {
                activity.runOnUiThread(() -> activity.showTip(error.getMessage()));
            }
        });
        (new Thread(runnable)).start();
    }

    /**
     * Probes devices from index n upward, recording the first one whose device info is returned as
     * mPhysicalID and playing on it. Example with three devices: if 0 fails and 1 succeeds,
     * playback goes to 1 and device 2 is never queried. If all three fail, a no-device tip is
     * shown. n must be a valid index, which holds when starting at 0 on a non-empty list.
     */
    final void getAvailableDevice(List<Device> devices, int n, MusicResult result) {
        Device device = devices.get(n);
        MusicPlayActivity activity = this;
        SoundBox.createInstance(device.physicalDeviceId)
                .getDeviceInfo(info -> {
                    if (info.isSuccess()) {
                        activity.mPhysicalID = device.physicalDeviceId;
                        activity.doPlay(info.getUUID(), result);
                    } else if (n+1 < devices.size()) {
                        getAvailableDevice(devices, n+1, result);
                    } else {
                        activity.runOnUiThread(() -> activity.showTip(R.string.no_device_available));
                    }
                });
    }

    /**
     * Asks the server to play the item by content id and source on the speaker with this uuid. The
     * reply only shows a tip; isPlaying and the play icon are not touched here.
     */
    private void doPlay(String uuid, MusicResult result) {
        HttpUtil.OnRequestComplete callback = new HttpUtil.OnRequestComplete<WebAPIResult>() {
            @Override
            public WebAPIResult getInstance() {
                return new WebAPIResult();
            }

            @Override
            public void complete(WebAPIResult result) {
                if (result.isSuccess()) {
                    showTip("已开始播放");
                } else {
                    showTip(result.getMsgInfo());
                }
            }
        };
        JSONObject content = new JSONObject();
        try {
            content.put("deviceId", SystemTools.getUniqueId(this));
            content.put("hwUuid", uuid);
            content.put("contentId", result.getContentID());
            content.put("contentSource", result.getContentSource());
            content.put("contentType", "music");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HashMap<String, String> header = new HashMap<>();
        header.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        httpPostAsync(WebAPI.GetAbleAPI("/speaker/func/music/playById"), header, content.toString(), callback);
    }

    /**
     * The volume buttons only move the seek bar, and the volume command follows from
     * onProgressChanged, so buttons and dragging share one delayed path.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnFavorite) {
            favorite();
        } else if (id == R.id.btnPlayOrPause) {
            playOrPause();
        } else if (id == R.id.btnVolumeMax) {
            sbVolume.setProgress(100);
        } else if (id == R.id.btnVolumeMin) {
            sbVolume.setProgress(0);
        }
    }

    /**
     * Sends pause while isPlaying is true and play otherwise. The icon and flag are set inside
     * runOnUiThread because the SoundBox callback touches views. Example: isPlaying is true and
     * pause succeeds, so the icon becomes the play image and the next tap sends play.
     */
    private void playOrPause() {
        if (mPhysicalID == null) return;

        if (isPlaying) {
            MusicPlayActivity activity = this;
            SoundBox.createInstance(mPhysicalID)
                    .pause(result -> activity.runOnUiThread(() -> {
                        if (result.isSuccess()) {
                            btnPlayOrPause.setImageResource(R.drawable.music_play_page_play);
                            isPlaying = false;
                        } else {
                            showTip(result.getErrorMessage());
                        }
                    }));
        } else {
            MusicPlayActivity activity = this;
            SoundBox.createInstance(mPhysicalID)
                    .play(result -> activity.runOnUiThread(() -> {
                        if (result.isSuccess()) {
                            btnPlayOrPause.setImageResource(R.drawable.music_play_page_pause);
                            isPlaying = true;
                        } else {
                            showTip(result.getErrorMessage());
                        }
                    }));
        }
    }

    /**
     * mIsFavorite changes only in the reply callbacks, so it alone decides which request is sent.
     */
    private void favorite() {
        if (mIsFavorite) removeFavorite();
        else addFavorite();
    }

    /**
     * Removes the like identified by type, source and item id; on success the icon returns to the
     * plain one and mIsFavorite becomes false.
     */
    private void removeFavorite() {
        HttpUtil.OnRequestComplete callback = new HttpUtil.OnRequestComplete<WebAPIResult>() {
            @Override
            public WebAPIResult getInstance() {
                return new WebAPIResult();
            }

            @Override
            public void complete(WebAPIResult result) {
                if (result.isSuccess()) {
                    btnFavorite.setImageResource(R.drawable.collection_white);
                    mIsFavorite = false;
                } else {
                    showTip(result.getMsgInfo());
                }
            }
        };
        JSONObject content = new JSONObject();
        try {
            content.put("deviceId", SystemTools.getUniqueId(this));
            content.put("type", "music");
            content.put("source", mContent.getContentSource());
            content.put("itemId", mContent.getContentID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HashMap<String, String> header = new HashMap<>();
        header.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        httpPostAsync(WebAPI.GetAbleAPI("/speaker/func/likeDelete"), header, content.toString(), callback);
    }

    private void addFavorite() {
        HttpUtil.OnRequestComplete callback = new HttpUtil.OnRequestComplete<WebAPIResult>() {
            @Override
            public WebAPIResult getInstance() {
                return new WebAPIResult();
            }

            @Override
            public void complete(WebAPIResult result) {
                if (result.isSuccess()) {
                    btnFavorite.setImageResource(R.drawable.collectioned_joy);
                    mIsFavorite = true;
                } else {
                    showTip(result.getMsgInfo());
                }
            }
        };
        JSONObject content = new JSONObject();
        try {
            content.put("deviceId", SystemTools.getUniqueId(this));
            content.put("type", "music");
            content.put("source", mContent.getContentSource());
            content.put("itemId", mContent.getContentID());
            // Song, singer and album are serialized to a JSON string and stored under "content",
            // not nested as an object.
            JSONObject songInfo = new JSONObject();
            songInfo.put("song", mContent.getName());
            songInfo.put("singer", mContent.getSingers());
            songInfo.put("album", mContent.getAlbum());
            content.put("content", songInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HashMap<String, String> header = new HashMap<>();
        header.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        httpPostAsync(WebAPI.GetAbleAPI("/speaker/func/likeAdd"), header, content.toString(), callback);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // debounce volume changes: only the last value within 200 ms is sent
        mHandler.removeMessages(0);
        // new Message() has what 0, the code removeMessages(0) cancels. fromUser is not checked,
        // so setProgress calls from the volume buttons are sent the same way.
        Message msg = new Message();
        msg.arg1 = progress;
        mHandler.sendMessageDelayed(msg, 200);
    }

    /**
     * Touch start and stop need no handling because every progress change already schedules a
     * send.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}

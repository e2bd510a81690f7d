/*
 * Shows a paged music list fetched from a web API, a banner carousel, category buttons and a
 * bottom player bar that mirrors what a speaker is playing. onCreateView wires views and listeners
 * and creates mDeviceStatus. onActivityCreated then attaches the adapter, loads page one and, if
 * CurrentUser has a UUID, queries the play status. The list requests share mPageIndex.
 * mDeviceStatus holds the track most recently shown in the bar, and the favorite requests and the
 * player screen read it. mUUID gates playback requests, while mPhysicalID addresses the SoundBox
 * used for pause, play and volume.
 */
package com.bosch.smartlife.fragment;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.privatization.app.Matrix;
import galbetia.matrix.privatization.model.Device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.activity.ContentSearchActivity;
import com.bosch.smartlife.activity.MusicPlayActivity;
import com.bosch.smartlife.adapter.MusicListAdapter;
import com.bosch.smartlife.control.ScrollRefreshView;
import com.bosch.smartlife.data.DeviceStatusResult;
import com.bosch.smartlife.data.FavoriteResult;
import com.bosch.smartlife.data.MusicListResult;
import com.bosch.smartlife.data.MusicResult;
import com.bosch.smartlife.device.SoundBox;
import com.bosch.smartlife.tools.SystemTools;
import com.bosch.smartlife.webInterface.HttpUtil;
import com.bosch.smartlife.webInterface.WebAPI;
import com.bosch.smartlife.webInterface.WebAPIResult;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentFragment extends WebInterfaceFragment implements
        SwipeRefreshLayout.OnRefreshListener, ScrollRefreshView.OnLoadMore, MusicListAdapter.OnItemClickListener, View.OnClickListener, OnBannerListener {
    /**
     * Number of items asked for in each list request, both for the first page and for every later
     * page.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Request code passed to startActivityForResult for the search screen and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_SEARCH = 1;
    ScrollRefreshView mScrollRefresh;
    private RecyclerView recyclerView;
    /**
     * One-based index of the next page to request; loadList resets it to 1 and every successful
     * page load advances it by one.
     */
    int mPageIndex = 1;
    SwipeRefreshLayout mSwipeRefresh;
    private Banner mBanner;
    private LinearLayout llTopTips;
    private TextView btnTipConfirm;
    private RelativeLayout rlBottomPlayer;
    MusicListAdapter mAdapter;
    /**
     * Created in onCreateView and overwritten field by field by updatePlayInfo, so it always names
     * the track last shown in the bottom bar; favorite requests and startMusicPlayActivity read
     * from it.
     */
    private DeviceStatusResult mDeviceStatus;
    private ImageView btnPlayAndPause;
    /**
     * Local view of the speaker's play state: set optimistically by updatePlayInfo, by a status
     * query, or only after a successful pause/play call in playOrPause.
     */
    private boolean mIsPlaying = false;
    private TextView txtSinger;
    private TextView txtSongName;
    private ImageView btnFavorite;
    /**
     * Whether the shown track is a favorite; favorite() uses it to choose between the add and
     * remove requests.
     */
    private boolean mIsFavorite;
    private String mUUID, mPhysicalID;

    /**
     * Last volume confirmed by the device, kept between 0 and 100 by the clamps in volumeUp and
     * volumeDown; it stays 0 until getPlayInfo's device-info call succeeds.
     */
    private int mVolume;

    /**
     * Inflates the layout, finds each view and routes most clicks to onClick, except the bottom
     * bar itself, which opens the player screen; mDeviceStatus must exist before getPlayInfo runs
     * later.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);

        mSwipeRefresh = view.findViewById(R.id.swipeRefresh);
        mSwipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        mSwipeRefresh.setOnRefreshListener(this);

        mScrollRefresh = view.findViewById(R.id.scrollRefresh);
        mScrollRefresh.setOnLoadMore(this);

        mBanner = view.findViewById(R.id.banner);
        rlBottomPlayer = view.findViewById(R.id.rlBottomPlayer);
        rlBottomPlayer.setOnClickListener(v -> startMusicPlayActivity());
        txtSinger = view.findViewById(R.id.txtSinger);
        txtSongName = view.findViewById(R.id.txtSongName);
        btnPlayAndPause = view.findViewById(R.id.btnPlayOrPause);
        btnPlayAndPause.setOnClickListener(this);
        btnFavorite = view.findViewById(R.id.btnFavorite);
        btnFavorite.setOnClickListener(this);

        view.findViewById(R.id.btnSearch).setOnClickListener(this);
        view.findViewById(R.id.btnVolumeDown).setOnClickListener(this);
        view.findViewById(R.id.btnVolumeUp).setOnClickListener(this);
        view.findViewById(R.id.llCategoryBook).setOnClickListener(this);
        view.findViewById(R.id.llCategoryEntertainment).setOnClickListener(this);
        view.findViewById(R.id.llCategoryMusic).setOnClickListener(this);
        view.findViewById(R.id.llCategoryRadio).setOnClickListener(this);
        view.findViewById(R.id.llCategoryStory).setOnClickListener(this);
        llTopTips = view.findViewById(R.id.llTopTips);
        btnTipConfirm = view.findViewById(R.id.btnTipConfirm);
        btnTipConfirm.setOnClickListener(this);
        // Must be created here because getPlayInfo hands this very object to HttpUtil as its
        // result instance, and updatePlayInfo writes into it.
        mDeviceStatus = new DeviceStatusResult();

        initBanner();

        return view;
    }

    /**
     * Runs after onCreateView, so recyclerView is already found; it attaches the adapter, starts
     * the first page load and, only when a current UUID exists, fetches the speaker's status and
     * volume.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new MusicListAdapter();
        mAdapter.setOnItemClickListener(this);
        // Vertical scrolling is switched off for this list; more data arrives through
        // ScrollRefreshView's loadMore callback rather than through the RecyclerView scrolling
        // itself.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(linearLayoutManager);
        loadList();

        // A null UUID skips the status query, leaving the bottom bar hidden and mPhysicalID unset,
        // so play, pause and volume requests have no device to address.
        mUUID = CurrentUser.getCurrentUUID();

        if(mUUID != null) {
            mPhysicalID = CurrentUser.getCurrentPhysicalId();
            getPlayInfo(mUUID);
        }
    }

    /**
     * The images list holds drawable resource ids, not URLs, which is why MyImageLoader casts each
     * path to int; titles are matched to images by position, so both lists must keep the same
     * length and order.
     */
    private void initBanner() {
        List<Integer> images = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        images.add(R.drawable.content_banner_1);
        images.add(R.drawable.content_banner_2);
        images.add(R.drawable.content_banner_3);
        titles.add("为音乐发烧");
        titles.add("听阅读的声音");
        titles.add("FM调频陪伴");

        //设置banner样式
        mBanner.setBannerStyle(4);
        //设置图片加载器
        mBanner.setImageLoader(new MyImageLoader());
        //设置banner动画效果
        mBanner.setBannerAnimation(Transformer.ZoomOutSlide);
        //设置自动轮播
        mBanner.setDelayTime(3000);
        // With a 3000 ms delay and auto play on, the carousel advances by itself every three
        // seconds.
        mBanner.isAutoPlay(true);
        //设置指示器位置（当banner模式中有指示器时）
        mBanner.setIndicatorGravity(6);
        //设置标题集合（当banner样式有显示title时）
        mBanner.setBannerTitles(titles);
        // The listener is registered before start(), so clicks on any page reach OnBannerClick
        // with its position.
        mBanner.setImages(images).setOnBannerListener(this).start();
    }

    /**
     * Each banner item path is a resource id, so the drawable is loaded straight from resources
     * with no network or caching step.
     */
    private class MyImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            imageView.setImageDrawable(context.getResources().getDrawable((int)path));
        }
    }

    /**
     * Reloads the list from page one, replacing whatever the adapter held, and is used both at
     * startup and for pull-to-refresh.
     */
    private void loadList() {
        HttpUtil.OnRequestComplete<MusicListResult> completeEvent = new HttpUtil.OnRequestComplete<MusicListResult>() {
            @Override
            public MusicListResult getInstance() {
                return new MusicListResult();
            }

            @Override
            public void complete(MusicListResult result) {
                // The callback may arrive off the main thread, so view updates are posted with
                // runOnUiThread; if the fragment is detached, getActivity returns null and the
                // result is dropped.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        mSwipeRefresh.setRefreshing(false);
                        if (result.isSuccess()) {
                            // setData replaces the list, and loading more is re-enabled here
                            // because an earlier empty or failed page may have disabled it.
                            mAdapter.setData(result.getData());
                            mScrollRefresh.setLoadable(true);
                            // After page 1 succeeds the index becomes 2, so the next loadMore asks
                            // for page 2.
                            mPageIndex++;
                        } else {
                            showTip(result.getMsgInfo());
                        }
                    });
                }
            }
        };

        // Resetting before the request body is built makes a refresh always ask for page 1, even
        // after several pages were appended.
        mPageIndex = 1;
        JSONObject param = new JSONObject();
        try {
            param.put("botId", 0);
            param.put("pageIndex", mPageIndex);
            param.put("pageSize", PAGE_SIZE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = WebAPI.GetAbleAPI("/speaker/func/music/list");
        Map<String, String> header = new HashMap<>();

        httpPostAsync(url, header, param.toString(), completeEvent);
    }

    /**
     * Appends the page named by mPageIndex; an empty page or a failure switches loading off until
     * the next full reload re-enables it.
     */
    private void loadMoreData() {
        HttpUtil.OnRequestComplete<MusicListResult> completeEvent = new HttpUtil.OnRequestComplete<MusicListResult>() {
            @Override
            public MusicListResult getInstance() {
                return new MusicListResult();
            }

            @Override
            public void complete(MusicListResult result) {
                // Unlike loadList, this callback touches the views directly without posting to the
                // UI thread.
                mSwipeRefresh.setRefreshing(false);
                if (result.isSuccess()) {
                    List<MusicResult> data = result.getData();
                    // With PAGE_SIZE 20, a short last page such as 7 items is still appended and
                    // the index still advances; only a page with 0 items stops further loading.
                    if (data.size() > 0) {
                        mAdapter.addDataAll(data);
                        mScrollRefresh.stopLoading();
                        mPageIndex++;
                    } else  {
                        showTip(R.string.no_more_data);
                        mScrollRefresh.setLoadable(false);
                    }
                } else {
                    showTip(result.getMsgInfo());
                    mScrollRefresh.setLoadable(false);
                }
            }
        };

        JSONObject param = new JSONObject();
        try {
            param.put("botId", 0);
            param.put("pageIndex", mPageIndex);
            param.put("pageSize", PAGE_SIZE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = WebAPI.GetAbleAPI("/speaker/func/music/list");
        Map<String, String> header = new HashMap<>();

        httpPostAsync(url, header, param.toString(), completeEvent);
    }

    @Override
    public void onRefresh() {
        loadList();
    }

    @Override
    public void loadMore() {
        loadMoreData();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onItemClick(MusicResult data, ImageView songPic) {
        doPlay(data);
    }

    /**
     * Updates the bottom bar and mDeviceStatus from the chosen track before any server answer,
     * assuming playback has started: the pause icon shows and mIsPlaying becomes true.
     */
    private void updatePlayInfo(MusicResult data) {
        rlBottomPlayer.setVisibility(View.VISIBLE);
        txtSongName.setText(data.getName());
        txtSinger.setText(data.getSingers() + "-" + data.getAlbum());
        // The favorite state is looked up locally by content id rather than requested from the
        // server.
        mIsFavorite = FavoriteResult.checkFavorite(data.getContentID());
        btnFavorite.setImageResource(mIsFavorite ? R.drawable.collectioned_joy : R.drawable.collection_joy);
        mIsPlaying = true;
        btnPlayAndPause.setImageResource(R.drawable.pause);
        // Copying the track into mDeviceStatus lets favorite() and startMusicPlayActivity act on
        // this track later.
        mDeviceStatus.setAudioAlbum(data.getAlbum());
        mDeviceStatus.setAudioAnchor(data.getSingers());
        mDeviceStatus.setAudioId(data.getContentID());
        mDeviceStatus.setAudioName(data.getName());
        mDeviceStatus.setAudioSource(data.getContentSource());
        mDeviceStatus.setAudioStatus("play");
    }

    /**
     * Requires a non-empty mUUID. The bar is updated first, so it shows the new track even if the
     * request then fails; a failure only shows the server's message.
     */
    private void doPlay(MusicResult data) {
        // 通过http进行播放
        Log.d("applog", "doPlay: " + mUUID);
        if (null != mUUID && !"".equals(mUUID)) {
            updatePlayInfo(data);
            HttpUtil.OnRequestComplete<WebAPIResult> completeEvent = new HttpUtil.OnRequestComplete<WebAPIResult>() {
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

            JSONObject param = new JSONObject();
            try {
                param.put("deviceId", SystemTools.getUniqueId(getContext()));
                param.put("hwUuid", mUUID);
                param.put("contentId", data.getContentID());
                param.put("contentSource", data.getContentSource());
                param.put("contentType", "music");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String url = WebAPI.GetAbleAPI("/speaker/func/music/playById");
            Map<String, String> header = new HashMap<>();
            // The user id header is sent on playback, status and favorite requests, but not on the
            // list requests, which use an empty header map.
            header.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));

            httpPostAsync(url, header, param.toString(), completeEvent);
        } else {
            showTip(R.string.no_device_available);
        }
    }

    /**
     * The five category layouts have no branch of their own, so they fall to the final else and
     * show the coming-soon tip.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btnSearch) {
            Intent intent = new Intent(getContext(), ContentSearchActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SEARCH);
        } else if (viewId == R.id.btnPlayOrPause) {
            playOrPause();
        } else if (viewId == R.id.btnFavorite) {
            favorite();
        } else if (viewId == R.id.btnVolumeUp) {
            volumeUp();
        } else if (viewId == R.id.btnVolumeDown) {
            volumeDown();
        } else if (viewId == R.id.btnTipConfirm) {
            llTopTips.setVisibility(View.GONE);
        } else {
            showTip(R.string.coming_soon);
        }
    }

    /**
     * Lowers the volume by 10, never going below 0. At 0 it returns at once; from 5 it computes -5
     * and clamps to 0.
     */
    private void volumeDown() {
        if(mVolume == 0) {
            return;
        }

        int volume = mVolume - 10;
        if(volume < 0) {
            volume = 0;
        }

        setVolume(volume);
    }

    /**
     * Raises the volume by 10, capped at 100. From 95 it computes 105 and sends 100; at 100 it
     * sends 100 again.
     */
    private void volumeUp() {
        int volume = mVolume + 10;
        if(volume > 100) {
            volume = 100;
        }

        setVolume(volume);
    }

    /**
     * mVolume changes only when the device reports success, so a failed call leaves the next step
     * based on the old value; the failure message is shown on the UI thread if the fragment is
     * still attached.
     */
    private void setVolume(int volume) {
        SoundBox soundBox = SoundBox.createInstance(mPhysicalID);
        soundBox.setVolume(volume, result -> {
            if (result.isSuccess()) {
                mVolume = volume;
            } else {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> showTip(result.getErrorMessage()));
                }
            }
        });
    }

    /**
     * Opens the player screen for the track held in mDeviceStatus, rebuilt as a MusicResult,
     * rather than for any list item.
     */
    private void startMusicPlayActivity() {
        Intent intent = new Intent(getContext(), MusicPlayActivity.class);
        MusicResult data = new MusicResult();
        data.setSingers(mDeviceStatus.getAudioAnchor());
        data.setName(mDeviceStatus.getAudioName());
        data.setContentSource(mDeviceStatus.getAudioSource());
        data.setContentID(mDeviceStatus.getAudioId());
        data.setAlbum(mDeviceStatus.getAudioAlbum());
        intent.putExtra("content", data);
        intent.putExtra("action", MusicPlayActivity.ACTION_VIEW);
        startActivity(intent);
    }

    /**
     * Chooses the request from the cached mIsFavorite, so the choice is only as current as the
     * last status check or favorite response.
     */
    private void favorite() {
        if (mIsFavorite) {
            removeFavorite();
        } else {
            addFavorite();
        }
    }

    /**
     * Needs a non-empty mPhysicalID, unlike doPlay, which checks mUUID. The icon and mIsPlaying
     * change only after the device reports success and only while the fragment is attached. The
     * adapter is told with a null id.
     */
    private void playOrPause() {
        if (null != mPhysicalID && !"".equals(mPhysicalID)) {
            if (mIsPlaying) {
                SoundBox.createInstance(mPhysicalID).pause(result -> {
                    Activity activity = getActivity();
                    if (activity != null && result.isSuccess()) {
                        activity.runOnUiThread(() -> {
                            btnPlayAndPause.setImageResource(R.drawable.play);
                            mIsPlaying = false;
                            mAdapter.updatePlaying(null, mIsPlaying);
                        });
                    }
                });
            } else {
                SoundBox.createInstance(mPhysicalID).play(result -> {
                    Activity activity = getActivity();
                    if (activity != null && result.isSuccess()) {
                        activity.runOnUiThread(() -> {
                            btnPlayAndPause.setImageResource(R.drawable.pause);
                            mIsPlaying = true;
                            mAdapter.updatePlaying(null, mIsPlaying);
                        });
                    }
                });
            }
        } else {
            showTip(R.string.no_device_available);
        }
    }

    private void getDevices() {
        Runnable runnable = () -> Matrix.bindManager().listDevices(new MatrixCallback<List<Device>>() {
            @Override
            public void success(List<Device> devices) {
                if (devices.size() == 0) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> showTip(R.string.no_device_available));
                    }
                } else {
                    getAvailableDevice(devices, 0);
                }
            }

            @Override
            public void error(MatrixError matrixError) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> showTip(matrixError.getMessage()));
                }
            }
        });

        Thread thread = new Thread(runnable);
        thread.start();
    }

    final void getAvailableDevice(final List<Device> devices, final int pos) {
        Device device = devices.get(pos);
        SoundBox.createInstance(device.physicalDeviceId).getDeviceInfo(result -> {
            if (result.isSuccess()) {
                mPhysicalID = device.physicalDeviceId;
                getPlayInfo(result.getUUID());
            } else {
                if (pos + 1 < devices.size()) {
                    getAvailableDevice(devices, pos + 1);
                } else {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> showTip(R.string.no_device_available));
                    }
                }
            }
        });
    }

    /**
     * Asks the web API for the speaker's status and, separately, asks the SoundBox for its volume;
     * the two requests run independently and either may finish first.
     */
    private void getPlayInfo(String uuid) {
        // 通过http获取播放状态
        HttpUtil.OnRequestComplete<DeviceStatusResult> completeEvent = new HttpUtil.OnRequestComplete<DeviceStatusResult>() {
            @Override
            public DeviceStatusResult getInstance() {
                // Returns the shared mDeviceStatus instead of a new object, unlike every other
                // request here, so whatever HttpUtil writes into the result instance lands in the
                // field later read by favorites and the player screen.
                return mDeviceStatus;
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void complete(DeviceStatusResult result) {
                if (result.isSuccess()) {
                    String audioName = result.getAudioName();

                    // The bar is filled only for a playing track with an id and a non-empty name;
                    // a status of "pause", for example, leaves the bar as it was. Inside this
                    // branch mIsPlaying therefore always becomes true.
                    if (null != result.getAudioId()
                            && null != audioName
                            && !"".equals(audioName)
                            && "play".equals(result.getAudioStatus())) {
                        rlBottomPlayer.setVisibility(View.VISIBLE);
                        txtSongName.setText(result.getAudioName());
                        txtSinger.setText(result.getAudioAnchor() + "-" + result.getAudioAlbum());
                        mIsPlaying = "play".equals(result.getAudioStatus());
                        btnPlayAndPause.setImageResource(mIsPlaying ? R.drawable.pause : R.drawable.play);
                        mIsFavorite = FavoriteResult.checkFavorite(result.getAudioId());
                        btnFavorite.setImageResource(mIsFavorite ? R.drawable.collectioned_joy : R.drawable.collection_joy);
                        // Passes the playing content id so the adapter can mark the matching row.
                        mAdapter.updatePlaying(result.getAudioId(), mIsPlaying);
                    }
                }
            }
        };

        Map<String, String> header = new HashMap<>();
        header.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        JSONObject param = new JSONObject();
        try {
            param.put("deviceId", SystemTools.getUniqueId(getContext()));
            param.put("hwUuid", uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = WebAPI.GetAbleAPI("/speaker/status/getDeviceStatus");

        httpPostAsync(url, header, param.toString(), completeEvent);

        // 通过sdk获取播放音量
        SoundBox.createInstance(mPhysicalID).getDeviceInfo(result -> {
            if (result.isSuccess()) {
                mVolume = result.getVolume();
                log("mVolume:" + mVolume);
            }
        });
    }

    /**
     * Sends the shown track's source and id to the delete endpoint; only on success do the icon,
     * the local FavoriteResult record and mIsFavorite turn to not-favorite.
     */
    private void removeFavorite() {
        HttpUtil.OnRequestComplete<WebAPIResult> completeEvent = new HttpUtil.OnRequestComplete<WebAPIResult>() {
            @Override
            public WebAPIResult getInstance() {
                return new WebAPIResult();
            }

            @Override
            public void complete(WebAPIResult result) {
                if (result.isSuccess()) {
                    btnFavorite.setImageResource(R.drawable.collection_joy);
                    FavoriteResult.setFavorite(mDeviceStatus.getAudioId(), false);
                    mIsFavorite = false;
                } else {
                    showTip(result.getMsgInfo());
                }
            }
        };

        JSONObject param = new JSONObject();
        try {
            param.put("deviceId", SystemTools.getUniqueId(getContext()));
            param.put("type", "music");
            param.put("source", mDeviceStatus.getAudioSource());
            param.put("itemId", mDeviceStatus.getAudioId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = WebAPI.GetAbleAPI("/speaker/func/likeDelete");
        Map<String, String> header = new HashMap<>();
        header.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));

        httpPostAsync(url, header, param.toString(), completeEvent);
    }

    /**
     * Like removeFavorite, but also sends the song, singer and album; local state turns to
     * favorite only after the server reports success.
     */
    private void addFavorite() {
        HttpUtil.OnRequestComplete<WebAPIResult> completeEvent = new HttpUtil.OnRequestComplete<WebAPIResult>() {
            @Override
            public WebAPIResult getInstance() {
                return new WebAPIResult();
            }

            @Override
            public void complete(WebAPIResult result) {
                if (result.isSuccess()) {
                    btnFavorite.setImageResource(R.drawable.collectioned_joy);
                    FavoriteResult.setFavorite(mDeviceStatus.getAudioId(), true);
                    mIsFavorite = true;
                } else {
                    showTip(result.getMsgInfo());
                }
            }
        };

        JSONObject param = new JSONObject();
        try {
            param.put("deviceId", SystemTools.getUniqueId(getContext()));
            param.put("type", "music");
            param.put("source", mDeviceStatus.getAudioSource());
            param.put("itemId", mDeviceStatus.getAudioId());
            JSONObject content = new JSONObject();
            content.put("song", mDeviceStatus.getAudioName());
            content.put("singer", mDeviceStatus.getAudioAnchor());
            content.put("album", mDeviceStatus.getAudioAlbum());
            // The nested object is serialized and stored as a string value, so the body carries
            // content as quoted JSON text, not as a nested object.
            param.put("content", content.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = WebAPI.GetAbleAPI("/speaker/func/likeAdd");
        Map<String, String> header = new HashMap<>();
        header.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));

        httpPostAsync(url, header, param.toString(), completeEvent);
    }

    /**
     * Only a RESULT_OK return from the search screen is handled: the returned music extra
     * refreshes the bottom bar and mDeviceStatus, and no play request is sent from here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_SEARCH: {
                MusicResult musicResult = (MusicResult)data.getSerializableExtra("music");
                updatePlayInfo(musicResult);
                break;
            }
        }
    }

    /**
     * Re-reads the current device from CurrentUser and repeats the status query. A null UUID sets
     * mUUID to null but keeps the previous mPhysicalID, so pause, play and volume can still
     * address the old device while doPlay is refused.
     */
    public void update() {
        mUUID = CurrentUser.getCurrentUUID();

        if(mUUID != null) {
            mPhysicalID = CurrentUser.getCurrentPhysicalId();
            getPlayInfo(mUUID);
        }
    }

    @Override
    public void OnBannerClick(int position) {

    }
}

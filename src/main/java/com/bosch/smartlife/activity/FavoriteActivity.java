/*
 * Lists the user's favorited music in pages, and lets the user play entries or add and remove
 * favorites. loadFavorite fetches the first page and replaces the adapter data; pull-to-refresh
 * repeats it, and loadMoreDatas appends later pages when ScrollRefreshView asks for more. Every
 * request is a JSON POST through httpPostAsync that carries the device's unique id and an
 * X-Zc-User-Id header from CurrentUser. Each reply is parsed into the object built by getInstance
 * and handed to complete. Tapping a row plays the entry on the current device, and tapping the
 * favorite toggle adds or deletes it, updating the row only after the server confirms.
 */
package com.bosch.smartlife.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.adapter.FavoriteListAdapter;
import com.bosch.smartlife.control.ScrollRefreshView;
import com.bosch.smartlife.data.FavoriteListResult;
import com.bosch.smartlife.data.FavoriteResult;
import com.bosch.smartlife.data.MusicResult;
import com.bosch.smartlife.tools.SystemTools;
import com.bosch.smartlife.webInterface.HttpUtil;
import com.bosch.smartlife.webInterface.WebAPI;
import com.bosch.smartlife.webInterface.WebAPIResult;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteActivity extends ImmersiveActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, ScrollRefreshView.OnLoadMore, FavoriteListAdapter.OnItemClick, FavoriteListAdapter.OnFavoriteClickListener {

    /**
     * Number of entries requested per page by both the first load and each further load.
     */
    private static final int PAGE_SIZE = 20;
    private SwipeRefreshLayout mSwipeRefresh;
    private ScrollRefreshView mScrollRefresh;
    /**
     * The page number sent with the next list request. loadFavorite sends 0 and moves it to 1 on
     * success. loadMoreDatas then sends 1, 2 and so on, and advances the index only when a
     * non-empty page arrives.
     */
    private int mPageIndex = 1;
    private FavoriteListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        mSwipeRefresh = findViewById(R.id.swipeRefresh);
        mSwipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        mSwipeRefresh.setOnRefreshListener(this);
        mScrollRefresh = findViewById(R.id.scrollRefresh);
        mScrollRefresh.setOnLoadMore(this);

        mAdapter = new FavoriteListAdapter();
        mAdapter.setOnItemClick(this);
        mAdapter.setOnFavoriteClickListener(this);
        // Vertical scrolling is turned off on the list's own layout manager, and further pages are
        // requested through ScrollRefreshView's loadMore callback.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(layoutManager);

        // The first page is requested as soon as the views and adapter are wired.
        loadFavorite();
    }

    /**
     * Replaces the adapter data rather than appending to it, and re-enables load-more after a
     * success. The refresh spinner stops on both outcomes, so a failed refresh shows the server
     * message without leaving the spinner running.
     */
    private void loadFavorite() {
        HttpUtil.OnRequestComplete callback = new HttpUtil.OnRequestComplete<FavoriteListResult>() {
            @Override
            public FavoriteListResult getInstance() {
                return new FavoriteListResult();
            }

            @Override
            public void complete(FavoriteListResult result) {
                if (result.isSuccess()) {
                    mAdapter.setData(result.getData());
                    mPageIndex ++;
                    mScrollRefresh.setLoadable(true);
                } else {
                    showTip(result.getMsgInfo());
                }
                mSwipeRefresh.setRefreshing(false);
            }
        };

        // Paging resets before the body is built, so a refresh always requests page 0.
        mPageIndex = 0;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", SystemTools.getUniqueId(this));
            jsonObject.put("type", "music");
            jsonObject.put("pageIndex", mPageIndex);
            jsonObject.put("pageSize", PAGE_SIZE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> headers = new HashMap<>();
        // The user id goes in a header rather than the body, written as the decimal string of the
        // long id.
        headers.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        httpPostAsync(WebAPI.GetAbleAPI("/speaker/func/likeList"), headers, jsonObject.toString(), callback);
    }

    private void loadMoreDatas() {
        HttpUtil.OnRequestComplete callback = new HttpUtil.OnRequestComplete<FavoriteListResult>() {
            @Override
            public FavoriteListResult getInstance() {
                return new FavoriteListResult();
            }

            @Override
            public void complete(FavoriteListResult result) {
                if (result.isSuccess()) {
                    List<FavoriteResult> list = result.getData();
                    // An empty page marks the end of the data, so the tip is shown and loading is
                    // disabled; a failed request also disables further loading.
                    if (list.size() > 0) {
                        mAdapter.addDataAll(list);
                        mScrollRefresh.stopLoading();
                        mPageIndex ++;
                    } else {
                        showTip(R.string.no_more_data);
                        mScrollRefresh.setLoadable(false);
                    }
                } else {
                    showTip(result.getMsgInfo());
                    mScrollRefresh.setLoadable(false);
                }
            }
        };

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", SystemTools.getUniqueId(this));
            jsonObject.put("type", "music");
            jsonObject.put("pageIndex", mPageIndex);
            jsonObject.put("pageSize", PAGE_SIZE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        httpPostAsync(WebAPI.GetAbleAPI("/speaker/func/likeList"), headers, jsonObject.toString(), callback);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRefresh() {
        loadFavorite();
    }

    @Override
    public void itemClick(View v, FavoriteResult item) {
        MusicResult musicResult = new MusicResult();
        musicResult.setAlbum(item.getAlbum());
        musicResult.setContentID(item.getId());
        musicResult.setContentSource(item.getSource());
        musicResult.setName(item.getName());
        musicResult.setSingers(item.getAuthor());
        doPlay(musicResult);
    }

    private void doPlay(MusicResult item) {
        final String currentUUID = CurrentUser.getCurrentUUID();
        // Without a current device UUID there is no target for playback, so a tip is shown and no
        // request is sent.
        if (currentUUID == null) {
            showTip(R.string.no_device_available);
            return;
        }

        HttpUtil.OnRequestComplete callback = new HttpUtil.OnRequestComplete<WebAPIResult>() {
            @Override
            public WebAPIResult getInstance() {
                return new WebAPIResult();
            }

            @Override
            public void complete(WebAPIResult result) {
                if (result.isSuccess()) {
                    // On success the user sees a fixed playback-started tip; on failure, the
                    // server's message.
                    showTip("已开始播放");
                } else {
                    showTip(result.getMsgInfo());
                }
            }
        };

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", SystemTools.getUniqueId(this));
            jsonObject.put("hwUuid", currentUUID);
            jsonObject.put("contentId", item.getContentID());
            jsonObject.put("contentSource", item.getContentSource());
            jsonObject.put("contentType", "music");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        httpPostAsync(WebAPI.GetAbleAPI("/speaker/func/music/playById"), headers, jsonObject.toString(), callback);
    }

    @Override
    public void loadMore() {
        loadMoreDatas();
    }

    @Override
    public void favoriteClick(View v, FavoriteResult item) {
        // The current favorite flag decides the action, so each tap toggles the entry.
        if (item.isFavorited()) {
            removeFavorite(item);
        } else {
            addFavorite(item);
        }
    }

    private void addFavorite(final FavoriteResult data) {
        final HttpUtil.OnRequestComplete callback = new HttpUtil.OnRequestComplete<WebAPIResult>() {
            @Override
            public WebAPIResult getInstance() {
                return new WebAPIResult();
            }

            @Override
            public void complete(WebAPIResult result) {
                // The item is marked and refreshed in the adapter only after the server reports
                // success; a failure leaves it unchanged and shows the server message.
                if (result.isSuccess()) {
                    data.setFavorite(true);
                    mAdapter.updateItem(data);
                } else {
                    showTip(result.getMsgInfo());
                }
            }
        };

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", SystemTools.getUniqueId(this));
            jsonObject.put("type", "music");
            jsonObject.put("source", data.getSource());
            jsonObject.put("itemId", data.getId());
            // Song, singer and album go into a nested object that is converted to a string, so
            // "content" is sent as a JSON string inside the body rather than as an object.
            JSONObject content = new JSONObject();
            content.put("song", data.getName());
            content.put("singer", data.getAuthor());
            content.put("album", data.getAlbum());
            jsonObject.put("content", content.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        httpPostAsync(WebAPI.GetAbleAPI("/speaker/func/likeAdd"), headers, jsonObject.toString(), callback);
    }

    /**
     * Identifies the entry by type, source and itemId only, with no content payload, and clears
     * the flag on the item only after a successful reply.
     */
    private void removeFavorite(final FavoriteResult data) {
        final HttpUtil.OnRequestComplete callback = new HttpUtil.OnRequestComplete<WebAPIResult>() {
            @Override
            public WebAPIResult getInstance() {
                return new WebAPIResult();
            }

            @Override
            public void complete(WebAPIResult result) {
                if (result.isSuccess()) {
                    data.setFavorite(false);
                    mAdapter.updateItem(data);
                } else {
                    showTip(result.getMsgInfo());
                }
            }
        };

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", SystemTools.getUniqueId(this));
            jsonObject.put("type", "music");
            jsonObject.put("source", data.getSource());
            jsonObject.put("itemId", data.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        httpPostAsync(WebAPI.GetAbleAPI("/speaker/func/likeDelete"), headers, jsonObject.toString(), callback);
    }
}

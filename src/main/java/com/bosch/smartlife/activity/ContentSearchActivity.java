/*
 * Searches music by keyword and plays a chosen track on the user's current speaker. doSearch
 * starts a fresh query at page 1 and replaces the list, while loadMore from ScrollRefreshView
 * calls searchMoreData to append the next page; both share mKey and mPageIndex. Tapping a row
 * swaps the play and pause icons, sends a play-by-id request, and records the row as this
 * activity's result for the caller. The cancel button just closes the screen.
 */
package com.bosch.smartlife.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.adapter.MusicListAdapter;
import com.bosch.smartlife.control.ScrollRefreshView;
import com.bosch.smartlife.data.MusicListResult;
import com.bosch.smartlife.data.MusicResult;
import com.bosch.smartlife.tools.SystemTools;
import com.bosch.smartlife.webInterface.HttpHelper;
import com.bosch.smartlife.webInterface.HttpUtil;
import com.bosch.smartlife.webInterface.WebAPI;
import com.bosch.smartlife.webInterface.WebAPIResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentSearchActivity extends ImmersiveActivity implements
        View.OnClickListener,
        TextView.OnEditorActionListener,
        ScrollRefreshView.OnLoadMore,
        MusicListAdapter.OnItemClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_search);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        txtKey=(EditText)findViewById(R.id.txtKey);
        txtKey.setOnEditorActionListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        mScrollRefresh = (ScrollRefreshView)findViewById(R.id.scrollRefresh);
        mScrollRefresh.setOnLoadMore(this);
        mAdapter=new MusicListAdapter();
        mAdapter.setOnItemClickListener(this);
        // With vertical scrolling turned off in the layout manager the RecyclerView never scrolls
        // by itself; load-more requests reach this activity through mScrollRefresh.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    private EditText txtKey;
    private RecyclerView recyclerView;
    private MusicListAdapter mAdapter;
    private ScrollRefreshView mScrollRefresh;

    /**
     * Keyword of the current search, set by doSearch and reused by every load-more request so
     * later pages match the same query.
     */
    private String mKey;
    /**
     * Next 1-based page to request: doSearch resets it to 1, and it advances after each successful
     * page in doSearch and each non-empty page in searchMoreData. Example: a search gets page 1
     * and the index becomes 2, loadMore asks for page 2, and 20 more items move it to 3.
     */
    private int mPageIndex=1;
    private static final int PAGE_SIZE=20;

    @Override
    public void onClick(View v) {
        int id=v.getId();
        if (id==R.id.btnCancel){
            finish();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        log("actionId:"+ actionId);
        log("event:"+ event);
        // Only an Enter key-down starts a search; editor actions sent without a key event are
        // logged and ignored. Returning false lets default handling still run.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            doSearch();
            SystemTools.hideKeybord(v);
        }
        return false;
    }

    private void doSearch(){
        String key=txtKey.getText().toString().trim();
        // Empty or whitespace-only input is rejected before any search state changes.
        if ("".equals(key)){
            showTip(R.string.val_key_word_lack);
            return;
        }
        mKey= key;
        mPageIndex=1;
        // A new search turns loading back on, undoing the setLoadable(false) applied when an
        // earlier search ran out of pages.
        mScrollRefresh.setLoadable(true);
        JSONObject obj=new JSONObject();
        try {
            // botId 0 and an empty type are fixed values sent with every search request.
            obj.put("botId", 0);
            obj.put("name", mKey);
            obj.put("type", "");
            obj.put("pageIndex", mPageIndex);
            obj.put("pageSize",PAGE_SIZE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpHelper http=HttpHelper.create(
                WebAPI.GetAbleAPI("/speaker/func/music/list"));
        http.setActivity(this).fillReuslt(new MusicListResult()).onComplete(result -> {
            MusicListResult listResult=(MusicListResult)result;
            if (listResult.isSuccess()){
                // setData replaces the rows, unlike addDataAll in searchMoreData; the index still
                // advances on an empty result, which only shows the no-record tip.
                mAdapter.setData(listResult.getData());
                mPageIndex++;
                if (listResult.getData().size()==0){
                    showTip(R.string.no_qualified_record);
                }
            } else {
                showTip(listResult.getMsgInfo());
            }
        }).postAsync(obj);
    }

    /**
     * Asks for page mPageIndex of mKey; before any search mKey is null, so JSONObject.put leaves
     * "name" out of the body.
     */
    private void searchMoreData(){
        JSONObject obj=new JSONObject();
        try {
            obj.put("botId", 0);
            obj.put("name", mKey);
            obj.put("type", "");
            obj.put("pageIndex", mPageIndex);
            obj.put("pageSize",PAGE_SIZE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpHelper http=HttpHelper.create(
                WebAPI.GetAbleAPI("/speaker/func/music/list"));
        http.setActivity(this).fillReuslt(new MusicListResult()).onComplete(result -> {
            MusicListResult listResult=(MusicListResult)result;
            if (listResult.isSuccess()){
                List<MusicResult> data=listResult.getData();
                // An empty page ends paging, and loading stays off until the next doSearch; a
                // non-empty page is appended, the loading indicator is stopped and the index moves
                // on.
                if (data.size()>0){
                    mAdapter.addDataAll(data);
                    mScrollRefresh.stopLoading();
                    mPageIndex++;
                } else {
                    showTip(R.string.no_more_data);
                    mScrollRefresh.setLoadable(false);
                }
            } else {
                // On failure the index is unchanged, so the next load-more asks for the same page
                // again.
                showTip(listResult.getMsgInfo());
            }
        }).postAsync(obj);
    }

    @Override
    public void loadMore() {
        searchMoreData();
    }

    /**
     * Icon of the row currently marked as playing; it is reset to the play icon when another row
     * is tapped.
     */
    private ImageView imgPlay;
    @Override
    public void onItemClick(MusicResult data, ImageView imgPlay) {
        if (this.imgPlay!=null) {
            this.imgPlay.setImageResource(R.drawable.play);
        }
        this.imgPlay=imgPlay;
        this.imgPlay.setImageResource(R.drawable.pause);
        doPlay(data);
        Intent intent=new Intent();
        intent.putExtra("music",data);
        // setResult runs after doPlay even when no device is available, so the caller receives the
        // last tapped track when this screen closes.
        setResult(RESULT_OK,intent);
    }

    private void doPlay(MusicResult data){
        String devHwUuid = CurrentUser.getCurrentUUID();
        // Without a current device UUID no play request is sent, and only a tip is shown.
        if (devHwUuid==null){
            showTip(R.string.no_device_available);
            return;
        }
        HttpUtil.OnRequestComplete<WebAPIResult> onRequestComplete=
                new HttpUtil.OnRequestComplete<WebAPIResult>() {
                    @Override
                    public WebAPIResult getInstance() {
                        return new WebAPIResult();
                    }

                    @Override
                    public void complete(WebAPIResult result) {
                        if (result.isSuccess()){
                            showTip("已开始播放");
                        } else {
                            showTip(result.getMsgInfo());
                        }
                    }
                };

        JSONObject obj=new JSONObject();
        try {
            obj.put("deviceId",SystemTools.getUniqueId(this));
            obj.put("hwUuid",devHwUuid);
            obj.put("contentId",data.getContentID());
            obj.put("contentSource", data.getContentSource());
            obj.put("contentType", "music");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String,String> headers=new HashMap<>();
        headers.put("X-Zc-User-Id",Long.toString(CurrentUser.getUserID()));
        httpPostAsync(WebAPI.GetAbleAPI("/speaker/func/music/playById"),headers,obj.toString(),onRequestComplete);
    }
}

/*
 * Lists the memos stored for a device session and lets the user delete them one at a time. The
 * session key comes from the "session" intent extra and goes with every list request.
 * loadMemorandum runs at creation and on each pull-to-refresh, and a successful reply replaces the
 * adapter's data. Both requests go through the base activity's httpPostAsync with the user id in
 * the X-Zc-User-Id header.
 */
package com.bosch.smartlife.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.adapter.MemorandumListAdapter;
import com.bosch.smartlife.data.MemorandumListResult;
import com.bosch.smartlife.data.MemorandumResult;
import com.bosch.smartlife.tools.SystemTools;
import com.bosch.smartlife.webInterface.HttpUtil;
import com.bosch.smartlife.webInterface.WebAPI;
import com.bosch.smartlife.webInterface.WebAPIResult;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MemorandumActivity extends ImmersiveActivity implements SwipeRefreshLayout.OnRefreshListener, MemorandumListAdapter.OnDeleteClickListener {

    private SwipeRefreshLayout mSwipeRefresh;
    private MemorandumListAdapter mAdapter;
    private String mSessionKey;

    private TextView txtMemorandumTip1;
    private TextView txtMemorandumTip2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memorandum);

        // Null when the extra is absent, and JSONObject.put with a null value then leaves
        // sessionKey out of the request.
        mSessionKey = getIntent().getStringExtra("session");

        txtMemorandumTip1 = findViewById(R.id.txtMemorandumTip1);
        // The tip strings are parsed as HTML, so any markup in them is rendered as styled text.
        txtMemorandumTip1.setText(Html.fromHtml(getString(R.string.memorandum_tip1)));
        txtMemorandumTip2 = findViewById(R.id.txtMemorandumTip2);
        txtMemorandumTip2.setText(Html.fromHtml(getString(R.string.memorandum_tip2)));

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        mSwipeRefresh = findViewById(R.id.swipeRefresh);
        mSwipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        mSwipeRefresh.setOnRefreshListener(this);

        mAdapter = new MemorandumListAdapter();
        mAdapter.setOnDeleteClickListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(layoutManager);

        loadMemorandum();
    }

    /**
     * On success the adapter's contents are replaced; on failure the server message is shown and
     * the old list stays.
     */
    private void loadMemorandum() {
        // getInstance supplies a new MemorandumListResult for each request, and complete receives
        // the typed result.
        HttpUtil.OnRequestComplete callback = new HttpUtil.OnRequestComplete<MemorandumListResult>() {
            @Override
            public MemorandumListResult getInstance() {
                return new MemorandumListResult();
            }

            @Override
            public void complete(MemorandumListResult result) {
                if (result.isSuccess()) {
                    mAdapter.setData(result.getData());
                } else {
                    showTip(result.getMsgInfo());
                }
                // Runs on both outcomes so the refresh spinner is turned off after any reply
                // reaching this callback.
                mSwipeRefresh.setRefreshing(false);
            }
        };
        JSONObject content = new JSONObject();
        try {
            content.put("deviceId", SystemTools.getUniqueId(this));
            content.put("sessionKey", mSessionKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HashMap<String, String> header = new HashMap<>();
        header.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        httpPostAsync(WebAPI.GetAbleAPI("/speaker/func/listNote"), header, content.toString(), callback);
    }

    @Override
    public void onRefresh() {
        loadMemorandum();
    }

    /**
     * Deletes by memo id and removes the row from the adapter only after a successful reply. A
     * failed delete leaves the list unchanged and shows the server message.
     */
    @Override
    public void deleteClick(View view, MemorandumResult data) {
        HttpUtil.OnRequestComplete callback = new HttpUtil.OnRequestComplete<WebAPIResult>() {
            @Override
            public WebAPIResult getInstance() {
                return new WebAPIResult();
            }

            @Override
            public void complete(WebAPIResult result) {
                log(result.toString());
                if (result.isSuccess()) {
                    mAdapter.deleteItem(data);
                } else {
                    showTip(result.getMsgInfo());
                }
            }
        };
        JSONObject content = new JSONObject();
        try {
            content.put("deviceId", SystemTools.getUniqueId(this));
            content.put("memoId", data.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HashMap<String, String> header = new HashMap<>();
        header.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        httpPostAsync(WebAPI.GetAbleAPI("/speaker/func/deleteNote"), header, content.toString(), callback);
    }
}

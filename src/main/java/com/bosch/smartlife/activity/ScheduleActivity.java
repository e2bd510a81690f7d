/*
 * Lists the user's schedule entries from the server in a RecyclerView with pull-to-refresh, and
 * deletes an entry when the adapter reports a delete click. Both requests post a JSON body with
 * the device ID and the session key taken from the "session" extra, plus a user ID header. The
 * list loads once in onCreate, and each pull repeats the same request. A successful delete removes
 * only that item from the adapter instead of reloading the list.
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
import com.bosch.smartlife.adapter.ScheduleListAdapter;
import com.bosch.smartlife.data.ScheduleListResult;
import com.bosch.smartlife.data.ScheduleResult;
import com.bosch.smartlife.tools.SystemTools;
import com.bosch.smartlife.webInterface.HttpUtil;
import com.bosch.smartlife.webInterface.WebAPI;
import com.bosch.smartlife.webInterface.WebAPIResult;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleActivity extends ImmersiveActivity
        implements SwipeRefreshLayout.OnRefreshListener, ScheduleListAdapter.OnDeleteClickListener {
    private SwipeRefreshLayout mSwipeRefresh;
    private ScheduleListAdapter mAdapter;
    /**
     * Session key handed in by the launching screen and sent with every request; getStringExtra
     * yields null when the extra is missing.
     */
    private String mSessionKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        mSessionKey = getIntent().getStringExtra("session");

        TextView title = (TextView)findViewById(R.id.txtScheduleTip1);
        // The tip resource is parsed as HTML, so any markup in it shows formatted.
        title.setText(Html.fromHtml(getString(R.string.schedule_tip1)));

        RecyclerView list = (RecyclerView)findViewById(R.id.recyclerView);
        mSwipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipeRefresh);
        mSwipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        mSwipeRefresh.setOnRefreshListener(this);

        mAdapter = new ScheduleListAdapter();
        mAdapter.setOnDeleteClickListener(this);
        LinearLayoutManager manager = new LinearLayoutManager(this);

        list.setAdapter(mAdapter);
        list.setLayoutManager(manager);

        loadSchedule();
    }

    /**
     * The listener either replaces the adapter data or shows the server message. It clears the
     * refreshing flag in both cases, so the pull spinner stops on failure too.
     */
    private void loadSchedule() {
        HttpUtil.OnRequestComplete listener = new HttpUtil.OnRequestComplete<ScheduleListResult>() {
            @Override
            public ScheduleListResult getInstance() {
                return new ScheduleListResult();
            }

            @Override
            public void complete(ScheduleListResult result) {
                if (result.isSuccess()) {
                    mAdapter.setData(result.getData());
                } else {
                    showTip(result.getMsgInfo());
                }
                mSwipeRefresh.setRefreshing(false);
            }
        };

        // If a put throws, the stack trace is printed and the request still goes out with whatever
        // fields were added.
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("deviceId", SystemTools.getUniqueId(this));
            dataObj.put("sessionKey", mSessionKey);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        HashMap<String, String> params = new HashMap<>();
        // The user ID travels in a header, not in the JSON body, as a decimal string.
        params.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        httpPostAsync(WebAPI.GetAbleAPI("/speaker/func/listMeeting"), params, dataObj.toString(), listener);
    }

    @Override
    public void onRefresh() {
        loadSchedule();
    }

    /**
     * Sends the entry's id as memoId. The final data reference lets the listener remove exactly
     * that item on success; a failure leaves the list unchanged and shows the server message.
     */
    @Override
    public void deleteClick(View view, final ScheduleResult data) {
        HttpUtil.OnRequestComplete listener = new HttpUtil.OnRequestComplete<WebAPIResult>() {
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

        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("deviceId", SystemTools.getUniqueId(this));
            dataObj.put("memoId", data.getId());
            dataObj.put("sessionKey", mSessionKey);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        httpPostAsync(WebAPI.GetAbleAPI("/speaker/func/deleteMeeting"), params, dataObj.toString(), listener);
    }
}

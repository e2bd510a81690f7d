/*
 * Lists the alarms set on a speaker and lets the user delete them, using a session key that the
 * launching screen passes in the "session" extra. loadAlarmClock posts the device id and session
 * key to the list endpoint and fills AlarmClockListAdapter; it runs once from onCreate and again
 * on each pull-to-refresh. The adapter reports delete taps back through deleteClick, which asks
 * the server to remove the alarm and only then drops the row locally. Both requests carry the
 * current user id in the X-Zc-User-Id header.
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
import com.bosch.smartlife.adapter.AlarmClockListAdapter;
import com.bosch.smartlife.data.AlarmClockListResult;
import com.bosch.smartlife.data.AlarmClockResult;
import com.bosch.smartlife.tools.SystemTools;
import com.bosch.smartlife.webInterface.HttpUtil;
import com.bosch.smartlife.webInterface.WebAPI;
import com.bosch.smartlife.webInterface.WebAPIResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmClockActivity extends ImmersiveActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        AlarmClockListAdapter.OnDeleteClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_clock);
        // Read before loadAlarmClock runs at the end of onCreate; if the extra is absent the key
        // is null, and JSONObject.put with a null value leaves sessionKey out of the request body.
        mSessionKey=getIntent().getStringExtra("session");
        TextView txtAlarmClockTip1=(TextView)findViewById(R.id.txtAlarmClockTip1);
        TextView txtAlarmClockTip2=(TextView)findViewById(R.id.txtAlarmClockTip2);
        TextView txtAlarmClockTip3=(TextView)findViewById(R.id.txtAlarmClockTip3);
        // The tip strings hold HTML markup, so Html.fromHtml renders it instead of showing the
        // tags.
        txtAlarmClockTip1.setText(Html.fromHtml(getString(R.string.alarm_clock_tip1)));
        txtAlarmClockTip2.setText(Html.fromHtml(getString(R.string.alarm_clock_tip2)));
        txtAlarmClockTip3.setText(Html.fromHtml(getString(R.string.alarm_clock_tip3)));
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        mSwipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipeRefresh);
        mSwipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        mSwipeRefresh.setOnRefreshListener(this);
        mAdapter=new AlarmClockListAdapter();
        mAdapter.setOnDeleteClickListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(linearLayoutManager);
        loadAlarmClock();
    }

    private String mSessionKey;
    private AlarmClockListAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefresh;
    private void loadAlarmClock(){
        // getInstance hands over a fresh AlarmClockListResult for each response, and complete then
        // decides between filling the list and showing the server message.
        HttpUtil.OnRequestComplete<AlarmClockListResult> onRequestComplete=
                new HttpUtil.OnRequestComplete<AlarmClockListResult>() {
                    @Override
                    public AlarmClockListResult getInstance() {
                        return new AlarmClockListResult();
                    }

                    @Override
                    public void complete(AlarmClockListResult result) {
                        if (result.isSuccess()){
                            mAdapter.setData(result.getData());
                        }else{
                            showTip(result.getMsgInfo());
                        }
                        // The refresh spinner is stopped on success and failure alike, so a failed
                        // reload does not leave it spinning.
                        mSwipeRefresh.setRefreshing(false);
                    }
                };
        // A JSONException is only printed, so the request is still sent with whatever fields were
        // put before it.
        JSONObject obj=new JSONObject();
        try {
            obj.put("deviceId", SystemTools.getUniqueId(this));
            obj.put("sessionKey",mSessionKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String,String> headers=new HashMap<>();
        headers.put("X-Zc-User-Id",Long.toString(CurrentUser.getUserID()));
        httpPostAsync(WebAPI.GetAbleAPI("/speaker/func/listAlarm"),headers,obj.toString(),onRequestComplete);
    }

    @Override
    public void onRefresh() {
        loadAlarmClock();
    }

    @Override
    public void deleteClick(View v, final AlarmClockResult data) {
        HttpUtil.OnRequestComplete<WebAPIResult> onRequestComplete=
                new HttpUtil.OnRequestComplete<WebAPIResult>() {
                    @Override
                    public WebAPIResult getInstance() {
                        return new WebAPIResult();
                    }

                    @Override
                    public void complete(WebAPIResult result) {
                        if (result.isSuccess()){
                            mAdapter.deleteItem(data);
                        }else{
                            showTip(result.getMsgInfo());
                        }
                    }
                };
        JSONObject obj=new JSONObject();
        try {
            obj.put("deviceId", SystemTools.getUniqueId(this));
            // memoId carries the id of the alarm row that was tapped.
            obj.put("memoId",data.getId());
            obj.put("sessionKey",mSessionKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String,String> headers=new HashMap<>();
        headers.put("X-Zc-User-Id",Long.toString(CurrentUser.getUserID()));
        httpPostAsync(WebAPI.GetAbleAPI("/speaker/func/deleteAlarm"),headers,obj.toString(),onRequestComplete);
    }
}

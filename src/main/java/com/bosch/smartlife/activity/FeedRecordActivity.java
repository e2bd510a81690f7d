/*
 * Shows a user's feed records for one of their devices as a bottom-anchored list, and lets them
 * switch device, page back through older records, and copy or delete an entry. onCreate sets up
 * the list and calls loadList, which fetches the devices on a new thread and picks one. If the
 * user's saved device matches, it uses the stored UUID and loads records at once. Otherwise
 * getDeviceInfo asks the server for the UUID before loadRecord runs. mUUID is the shared state
 * both feed requests send. Paging continues from the adapter's last key.
 */
package com.bosch.smartlife.activity;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.privatization.app.Matrix;
import galbetia.matrix.privatization.model.Device;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.adapter.FeedListAdapter;
import com.bosch.smartlife.control.SwipeLoadMoreLayout;
import com.bosch.smartlife.data.DeviceDetailResult;
import com.bosch.smartlife.data.FeedListResult;
import com.bosch.smartlife.data.FeedResult;
import com.bosch.smartlife.tools.SystemTools;
import com.bosch.smartlife.webInterface.HttpHelper;
import com.bosch.smartlife.webInterface.HttpUtil;
import com.bosch.smartlife.webInterface.IWebAPIResult;
import com.bosch.smartlife.webInterface.WebAPI;
import com.bosch.smartlife.webInterface.WebAPIResult;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedRecordActivity extends ImmersiveActivity
        implements View.OnClickListener, SwipeLoadMoreLayout.OnLoadMoreListener,FeedListAdapter.OnLongItemClickListener {
    FeedListAdapter mAdapter;
    /**
     * UUID of the selected device. It is set either from CurrentUser or from the device-info
     * response. It must be set before loadRecord or loadMoreRecord sends it as hwUuid.
     */
    String mUUID;
    TextView txtDeviceName;
    /**
     * Assigned only when listing returns at least one device; until then deviceChange does
     * nothing.
     */
    List<Device> mDeviceList;
    /**
     * Built once, on the first tap of the device name, and never rebuilt; its indexes match
     * mDeviceList.
     */
    private String [] mDeviceNames;

    LinearLayoutManager layoutManager;
    private SwipeLoadMoreLayout sllLoadMore;
    private String mPhotoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_record);

        mPhotoUrl=getIntent().getStringExtra("photo");
        layoutManager = new LinearLayoutManager(this);
        // Together with reverse layout, this puts position 0 at the bottom edge and fills upward,
        // so scrolling to 0 shows the bottom of the list.
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);

        mAdapter = new FeedListAdapter();
        mAdapter.setOnLongItemClickListener(this);
        mAdapter.setPhotoUrl(mPhotoUrl);

        RecyclerView list = findViewById(R.id.recyclerView);
        list.setLayoutManager(layoutManager);
        list.setAdapter(mAdapter);
        layoutManager.scrollToPosition(1);

        txtDeviceName = findViewById(R.id.txtDeviceName);
        txtDeviceName.setOnClickListener(this);


        sllLoadMore = findViewById(R.id.sllLoadMore);
        sllLoadMore.setOnLoadMoreListener(this);
        loadList();
    }

    private void loadList() {
        final FeedRecordActivity activity=this;
        // The listing call runs on a new thread. Each view change in the callbacks is posted
        // through runOnUiThread, since they are not known to run on the UI thread.
        Runnable matrixRunnable = () -> Matrix.bindManager().listDevices(new MatrixCallback<List<Device>>() {
            @Override
            public void success(final List<Device> deviceList) {
                // With no devices, a tip is shown and mDeviceList stays null, so no records load
                // and the device picker stays inert.
                if(deviceList.size()==0){
                    activity.runOnUiThread(() -> activity.showTip(R.string.no_device_available));

                    return;
                }
                mDeviceList=deviceList;

                // Prefers the device whose physicalDeviceId equals the saved one. Its UUID comes
                // from CurrentUser, so no device-info request is needed.
                String physical =CurrentUser.getCurrentPhysicalId();
                if(physical !=null){
                    for(int i=0;i<mDeviceList.size();i++){
                        if(physical.equals(mDeviceList.get(i).physicalDeviceId)){
                            // The loop counter is copied to a final local so the lambda can
                            // capture it.
                            int index=i;
                            activity.runOnUiThread(() -> activity.txtDeviceName.setText(mDeviceList.get(index).name));

                            mUUID=CurrentUser.getCurrentUUID();
                            loadRecord();
                            return;
                        }
                    }
                }

                // No saved id or no match: the first device is shown and its UUID is resolved
                // through the server.
                activity.runOnUiThread(() -> activity.txtDeviceName.setText(mDeviceList.get(0).name));

                getDeviceInfo(0);
            }

            @Override
            public void error(final MatrixError error) {
                activity.runOnUiThread(() -> activity.showTip(error.getMessage()));
            }
        });

        Thread thread = new Thread(matrixRunnable);
        thread.start();
    }

    /**
     * Posts the chosen device's physicalDeviceId to the device-info endpoint. On success it stores
     * the returned UUID and loads the first page; otherwise it shows the server message. It is
     * called with 0 from loadList and with the picker's position from deviceChange. A JSON error
     * returns without sending.
     */
    final void getDeviceInfo(int index) {
        Device device = mDeviceList.get(index);
        JSONObject object = new JSONObject();
        try {
            object.put("physicalDeviceId",device.physicalDeviceId);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        final FeedRecordActivity activity=this;

        HttpHelper.create(WebAPI.GetAbleAPI("/SpeakerBoxInfo/queryByDeviceId"))
                .setActivity(this)
                .fillReuslt(new DeviceDetailResult())
                .onComplete((IWebAPIResult apiResult) -> {
                    DeviceDetailResult result= (DeviceDetailResult) apiResult;
                    if (result.isSuccess()) {
                        activity.mUUID=result.getUuid();
                        loadRecord();
                    } else {
                        activity.showTip(result.getMsgInfo());
                    }
                }).postAsync(object);
    }

    /**
     * Requests the first page, up to 20 records, for mUUID. The phone is identified by its unique
     * id in the body and the user by the X-Zc-User-Id header. On a JSON error the request is still
     * sent with whatever fields were put.
     */
    final void loadRecord() {
        JSONObject object = new JSONObject();
        try {
            object.put("deviceId", SystemTools.getUniqueId(this));
            object.put("hwUuid", mUUID);
            object.put("count", 20);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));

        final FeedRecordActivity activity=this;
        httpPostAsync(WebAPI.GetAbleAPI("/speaker/status/feedlist"), headers, object.toString(),
                new HttpUtil.OnRequestComplete<FeedListResult>() {
                    @Override
                    public FeedListResult getInstance() {
                        return new FeedListResult();
                    }

                    @Override
                    public void complete(FeedListResult result) {
                        // Posted to the UI thread because it replaces the adapter data and moves
                        // the layout manager. Scrolling to 0 brings the bottom end into view.
                        activity.runOnUiThread(() -> {
                            if(result.isSuccess()){
                                mAdapter.setData(result.getData());
                                layoutManager.scrollToPosition(0);
                            }else{
                                showTip(result.getMsgInfo());
                            }
                        });
                    }
                });
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        if(id==R.id.txtDeviceName){
            deviceChange();
        }
    }

    /**
     * Shows a picker of device names; choosing one shows its name and resolves its UUID.
     */
    private void deviceChange(){
        if(mDeviceList==null) {
            return; // 设备列表尚未加载或为空
        }
        if(mDeviceNames==null) {
            mDeviceNames=new String[mDeviceList.size()];
            for(int i=0;i<mDeviceList.size();i++){
                mDeviceNames[i]=mDeviceList.get(i).name;
            }
        }

        final FeedRecordActivity activity=this;
        new AlertDialog.Builder(this)
                .setItems(mDeviceNames, (dialog, which) -> {
                    activity.txtDeviceName.setText(activity.mDeviceNames[which]);
                    activity.getDeviceInfo(which);
                })
                .show();
    }

    @Override
    public void loadMore(){
        loadMoreRecord();
    }

    /**
     * Fetches the next 20 records after the adapter's last key and appends them; an empty page
     * shows a no-more-data tip. endLoading runs after success, empty page and error alike, so the
     * swipe layout always leaves its loading state.
     */
    private void loadMoreRecord(){
        HttpUtil.OnRequestComplete callback = new HttpUtil.OnRequestComplete<FeedListResult>() {
            @Override
            public FeedListResult getInstance() {
                return new FeedListResult();
            }

            @Override
            public void complete(FeedListResult result) {
                if (result.isSuccess()) {
                    List<FeedResult> list = result.getData();
                    if (list.size() > 0) {
                        mAdapter.addDataAll(list);
                    } else {
                        showTip(R.string.no_more_data);
                    }
                }else{
                    int code = result.getErrorCode();
                    if (code == 3511 || code == 3516 || code == 3515 || code == 21 || code == 3501) {
                        // these error codes send the user back to login
                        CurrentUser.reLogin(FeedRecordActivity.this);
                    } else {
                        showTip(result.getMsgInfo());
                    }

                }

                sllLoadMore.endLoading();
            }
        };
        JSONObject object = new JSONObject();
        try {
            object.put("deviceId", SystemTools.getUniqueId(this));
            object.put("hwUuid", mUUID);
            object.put("count", 20);
            // Tells the server where the records already shown end, so the next page continues
            // from there.
            object.put("lastKey", mAdapter.getLastKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        httpPostAsync(WebAPI.GetAbleAPI("/speaker/status/feedlist"), headers, object.toString(), callback);
    }

    @Override
    public void onLongItemClick(View view, FeedResult feed) {
        // Index 0 copies and index 1 deletes, matching the click handler below.
        String[] menuList={"复制","删除"};

        new AlertDialog.Builder(this)
                .setItems(menuList,(dialog, which) -> {
                    if(which==0) {
                        copyFeedInfo(feed);
                    }else if(which==1){
                        deleteFeedInfo(feed);
                    }
                }).show();
    }

    /**
     * Clipboard text always starts with the query time line. Types 1, 3, 9 and 11 add the content
     * and the picture if present. Type 2 adds only the query. Any other type adds query and reply.
     * Example: type 5 with query "hi" and reply "hello" gives time, "hi" and "hello" on three
     * lines.
     */
    private void copyFeedInfo(FeedResult feed){
        StringBuilder feedInfo =new StringBuilder();
        feedInfo.append(feed.getQueryTime()).append("\n");

        int type= feed.getType();
        if(type==1
                || type==3
                || type==9
                || type==11

        ){
            feedInfo.append(feed.getContent()).append("\n");
            if(feed.getPic()!=null) {
                feedInfo.append(feed.getPic());
            }
        }else if(type==2){
            feedInfo.append(feed.getQuery());
        }else {
            feedInfo.append(feed.getQuery()).append("\n");

            feedInfo.append(feed.getReply());
        }

        SystemTools.CopyToClipboard(this,feedInfo.toString());
    }

    /**
     * Removes the entry from the adapter only after the server confirms, so on failure the list
     * keeps it and shows the message. A JSON error returns without a request.
     */
    private void deleteFeedInfo(FeedResult feed){
        JSONObject object = new JSONObject();
        try {
            object.put("deviceId", SystemTools.getUniqueId(this));
            object.put("sentenceId", feed.getId());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        final FeedRecordActivity activity=this;

        HttpHelper.create(WebAPI.GetAbleAPI("/speaker/status/feedDelete"))
                .setActivity(this)
                .fillReuslt(new WebAPIResult())
                .onComplete((IWebAPIResult apiResult) -> {
                    WebAPIResult result= (WebAPIResult) apiResult;
                    if (result.isSuccess()) {
                        mAdapter.removeFeed(feed);
                    } else {
                        activity.showTip(result.getMsgInfo());
                    }
                }).postAsync(object);
    }
}

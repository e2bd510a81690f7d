/*
 * Lists the devices linked to an external home-appliance account, given an access token passed in
 * the launching intent. The list is fetched with one asynchronous POST on creation and again on
 * each pull-to-refresh, and the result either fills the adapter or shows the server message.
 */
package com.bosch.smartlife.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.Setting;
import com.bosch.smartlife.adapter.HCDeviceListAdapter;
import com.bosch.smartlife.data.HCDeviceListResult;
import com.bosch.smartlife.webInterface.HttpUtil;
import com.bosch.smartlife.webInterface.WebAPI;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeConnectDeviceActivity extends ImmersiveActivity implements SwipeRefreshLayout.OnRefreshListener
{
  /**
   * Token from the "accessToken" intent extra; it is null if the extra was not supplied.
   */
  private String mAccessToken;
  private HCDeviceListAdapter mAdapter;
  private SwipeRefreshLayout mSwipeRefresh;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_home_connect_device);

    mAccessToken = getIntent().getStringExtra("accessToken");

    RecyclerView recyclerView = findViewById(R.id.recyclerView);
    mSwipeRefresh = findViewById(R.id.swipeRefresh);
    mSwipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
    mSwipeRefresh.setOnRefreshListener(this);
    mAdapter = new HCDeviceListAdapter();
    LinearLayoutManager manager = new LinearLayoutManager(this);
    recyclerView.setAdapter(mAdapter);
    recyclerView.setLayoutManager(manager);
    loadDevices();
  }

  /**
   * Builds a JSON body holding the access token plus domain and user-id headers, and posts it
   * through the base class helper. The listener creates the result object to be filled from the
   * response and, on completion, either hands the data to the adapter or shows the error text.
   */
  private void loadDevices()
  {
    HttpUtil.OnRequestComplete listener = new HttpUtil.OnRequestComplete<HCDeviceListResult>()
    {
      @Override
      public HCDeviceListResult getInstance()
      {return new HCDeviceListResult();}

      @Override
      public void complete(HCDeviceListResult result)
      {
        if (result.isSuccess()) {
          mAdapter.setData(result.getData());
        } else {
          showTip(result.getMsgInfo());
        }
        // Stops the refresh spinner on both success and failure, so a pull-to-refresh never stays
        // stuck spinning.
        mSwipeRefresh.setRefreshing(false);
      }
    };

    JSONObject json = new JSONObject();
    try {
      json.put("accessToken", mAccessToken);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    HashMap<String, String> headers = new HashMap<>();
    headers.put("X-Zc-Major-Domain", Setting.MAJOR_DOMAIN);
    headers.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));

    httpPostAsync(WebAPI.GetAbleAPI("/homeconnect/requestHCDevices"), headers, json.toString(), listener);
  }

  /**
   * A pull-to-refresh simply repeats the initial load.
   */
  @Override
  public void onRefresh()
  {
    loadDevices();
  }
}

/*
 * Shows the signed-in user's bound devices in a pull-to-refresh list. The list is fetched on a
 * background thread through the bind manager, and each device's Wi-Fi, device info and Bluetooth
 * status is then queried through SoundBox. Once every entry reports loaded, checkComplete picks
 * the current device (the stored UUID if that device is online, otherwise the first online
 * device), marks it active and moves it to the top. A Home Connect entry (data type 1) is added or
 * removed according to the bind state from CurrentUser.withHomeConnect, and homeConnectBindState
 * is shared between loadList and onHiddenChanged. The fragment also runs the add-device flow: a
 * popup menu, a location permission check, and a chain of screens linked by request codes in
 * onActivityResult.
 */
package com.bosch.smartlife.fragment;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.privatization.app.BindManager;
import galbetia.matrix.privatization.app.Matrix;
import galbetia.matrix.privatization.model.Device;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.Setting;
import com.bosch.smartlife.activity.DeviceAddActivity;
import com.bosch.smartlife.activity.DeviceAddFailedActivity;
import com.bosch.smartlife.activity.DeviceAddSuccessActivity;
import com.bosch.smartlife.activity.DeviceDetailActivity;
import com.bosch.smartlife.activity.HomeConnectDeviceActivity;
import com.bosch.smartlife.activity.PersonalCenterActivity;
import com.bosch.smartlife.activity.VoiceMessageActivity;
import com.bosch.smartlife.activity.WebInterfaceActivity;
import com.bosch.smartlife.adapter.UserDeviceListAdapter;
import com.bosch.smartlife.control.ConfirmDialog;
import com.bosch.smartlife.data.DeviceEX;
import com.bosch.smartlife.device.SoundBox;
import com.bosch.smartlife.tools.SystemTools;

import java.util.List;

public class HomeFragment extends WebInterfaceFragment implements UserDeviceListAdapter.OnItemClick,
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, UserDeviceListAdapter.OnActiveClick {

    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the returning screens
     * apart by them, so every value must stay distinct.
     */
    private static final int REQUEST_ADD_DEVICE = 1;
    private static final int REQUEST_NEW_NAME = 2;
    private static final int REQUEST_DEVICE_DETAIL = 3;
    private static final int REQUEST_ADD_DEVICE_FAILED = 4;
    private static final int REQUEST_VOICE_MESSAGE = 5;

    /**
     * 设备绑定管理器
     */
    private BindManager acBindMgr;

    /**
     * 设备列表视图
     */
    private RecyclerView recyclerView;

    /**
     * 设备列表适配器
     */
    UserDeviceListAdapter adapter;

    /**
     * Root view, kept as the anchor view for showing the add-device popup.
     */
    private View home;
    /**
     * 没有设备的提示文本，当设备数量为0时显示
     */
    TextView txtNoData;

    /**
     * 下拉刷新配置
     */
    SwipeRefreshLayout swipeRefresh;

    /**
     * 添加设备菜单
     */
    private PopupWindow mDeviceMenu;

    /**
     * 家居智能连接菜单项
     */
    private LinearLayout llHomeConnect;

    /**
     * 家居智能连接的绑定状态
     */
    int homeConnectBindState = CurrentUser.BIND_STATUS_UNKNOWN;

    /**
     * Create View
     *
     * @param inflater           Layout Inflater
     * @param container          Root view
     * @param savedInstanceState Saved variables
     * @return Result view
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载并初始化Home页面
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        home = view;

        {
            // 初始化设备列表
            recyclerView = view.findViewById(R.id.recyclerView);

            // 添加加号设备
            view.findViewById(R.id.imgAddAirCleaner).setOnClickListener(this);
            // Both plus icons and btnAdd share this fragment's onClick, which dispatches on the
            // view id.
            view.findViewById(R.id.imgAddSoundBox).setOnClickListener(this);

            // 初始化下拉刷新
            swipeRefresh = view.findViewById(R.id.swipeRefresh);
            // A pull gesture calls onRefresh, which reloads the whole list through loadList.
            swipeRefresh.setOnRefreshListener(this);

            view.findViewById(R.id.btnAdd).setOnClickListener(this);
        }

        txtNoData = view.findViewById(R.id.txtNoData);

        return view;
    }

    /**
     * 当页面状态变化时
     * - 显现时更新家居智能连接项
     *
     * @param hidden 是否隐藏
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        // The bind state is re-queried only when the fragment becomes visible. Comparing it with
        // homeConnectBindState means the entry is added or removed only on a real change, never
        // twice for the same state. This relies on adapter already existing, since it is created
        // in onActivityCreated.
        if (!hidden) {
            CurrentUser.withHomeConnect((WebInterfaceActivity) getActivity(), (state, accessToken) -> {
                if (state != homeConnectBindState) {
                    homeConnectBindState = state;
                    if (state == CurrentUser.BIND_STATUS_BINDED) {
                        adapter.addHCItem();
                    } else {
                        adapter.removeHCItem();
                    }
                }
            });
        }
    }

    /**
     * 在Activity建立后
     *
     * @param savedInstanceState Saved variables
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // recyclerView was found in onCreateView, which runs before this, so it is safe to attach
        // the adapter here; loadList also needs swipeRefresh from that step.
        super.onActivityCreated(savedInstanceState);

        {

            // 初始化适配器
            adapter = new UserDeviceListAdapter(getActivity());
            adapter.setOnItemClickListener(this);
            adapter.setOnActiveClickListener(this);
            // 设置设备列表布局
            LinearLayoutManager layout = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layout);
            recyclerView.setAdapter(adapter);
        }

        // 获取设备绑定管理器
        acBindMgr = Matrix.bindManager();

        // 加载设备列表
        loadList();
    }

    /**
     * 加载设备列表
     */
    private void loadList() {
        // listDevices runs on the thread started at the end of this method, so the callbacks may
        // arrive off the UI thread. Every view change is therefore posted with runOnUiThread, and
        // a result is dropped if the fragment has no activity by then.
        Runnable listRun = () -> acBindMgr.listDevices(new MatrixCallback<List<Device>>() {
            @Override
            public void success(List<Device> result) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // With no devices, updateDeviceState has nothing to query and checkComplete is
                    // never reached, so the spinner has to be stopped here. txtNoData replaces the
                    // list container.
                    if (result.size() == 0) {
                        // 设备为0，显示无设备的提示
                        swipeRefresh.setRefreshing(false);
                        txtNoData.setVisibility(View.VISIBLE);
                        swipeRefresh.setVisibility(View.GONE);
                    } else {
                        txtNoData.setVisibility(View.GONE);
                        swipeRefresh.setVisibility(View.VISIBLE);
                    }

                    // The Home Connect entry is appended to the fetched list itself, before
                    // setData. Its data type is 1, so the status queries and the current-device
                    // selection skip it.
                    CurrentUser.withHomeConnect((WebInterfaceActivity) getActivity(), (binding, accessToken) -> {
                        homeConnectBindState = binding;
                        if (binding == CurrentUser.BIND_STATUS_BINDED) {
                            // 添加｢家居智能连接｣设备
                            DeviceEX item = new DeviceEX();
                            item.setDataType(1);
                            item.name = getString(R.string.home_connect_device);
                            result.add(item);
                        }
                        adapter.setData(result);

                        // Row positions used by the status callbacks are indexes into this list,
                        // so it has to be the adapter's own data list.
                        updateDeviceState(adapter.getDataList());
                    });

                });
            }

            @Override
            public void error(MatrixError e) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // 停止下拉刷新
                    swipeRefresh.setRefreshing(false);

                    // 如果是session不合法，需要更新登录账号
                    switch (e.getErrorCode()) {
                        // These codes are treated as an invalid session and send the user through
                        // a new login; any other code only shows the error message.
                        case 3501:
                        case 3511:
                        case 3516:
                        case 3515:
                        case 21: {
                            CurrentUser.reLogin(getContext());
                            break;
                        }
                        default: {
                            // 其他错误
                            showTip(e.getMessage());
                            break;
                        }
                    }
                });
            }
        });
        // 新建线程，加载设备
        new Thread(listRun).start();
        // 启动下拉刷新
        swipeRefresh.setRefreshing(true);
    }

    /**
     * 获取每个设备的状态并刷新列表
     */
    final void updateDeviceState(final List<DeviceEX> list) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Each real device gets three independent queries. Each callback marks its own part as
        // loaded, refreshes that row and calls checkComplete, so whichever callback finishes last
        // across all devices triggers the selection. index is copied per iteration because the
        // callbacks run later.
        for (int i = 0; i < list.size(); i++) {
            final int index = i;
            DeviceEX item = list.get(index);
            if (item.getDataType() == 1) {
                continue;
            }
            SoundBox sb = SoundBox.createInstance(item.physicalDeviceId);
            sb.getWifiState(result -> {
                // A device counts as online only when the query succeeded and the status is
                // "connect". A failed query still sets the loaded flag, so one failure cannot
                // stall completion.
                item.setOnline(result.isSuccess() && "connect".equals(result.getWifiStat()));
                item.setWifiStateLoaded(true);
                activity.runOnUiThread(() -> adapter.notifyItemChanged(index));
                checkComplete(list);
            }).getDeviceInfo(result -> {
                item.setNightMode(result.isSuccess() && result.isNightMode());
                // uuid is taken even when the query failed; a null uuid later excludes the device
                // from selection.
                item.uuid = result.getUUID();
                item.setDeviceInfoLoaded(true);
                activity.runOnUiThread(() -> adapter.notifyItemChanged(index));
                checkComplete(list);
            }).getBlueToothStatus(result -> {
                item.setBluetooth(result.isSuccess() && "connect".equals(result.getBluetoothStatus()));
                item.setBluetoothStatusLoaded(true);
                activity.runOnUiThread(() -> adapter.notifyItemChanged(index));
                checkComplete(list);
            });
        }
    }

    /**
     * 检查是否已完成加载
     */
    private void checkComplete(List<DeviceEX> list) {
        // checkComplete returns as soon as any entry is not loaded. The list also contains the
        // Home Connect entry, which receives no status queries.
        for (DeviceEX item : list) {
            if (!item.isLoaded()) {
                return;
            }
        }

        // 已全部刷新完成，检查是否有当前设备
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The first online device with a uuid is kept as the fallback current device in case the
        // stored UUID is not found online.
        String defaultUUID = null;
        String defaultPhysicalID = null;
        int toTopIndex = -1;
        int defaultIndex = -1;
        for (int i = 0; i < list.size(); i++) {
            final int index = i;
            DeviceEX item = list.get(i);
            if (item.getDataType() == 1) {
                // 跳过家居智能连接
                continue;
            }
            // Entries without a uuid, or offline entries, are never chosen, and their active flag
            // is left unchanged.
            if (item.uuid == null) {
                continue;
            }
            if (!item.isOnline()) {
                continue;
            }
            if (defaultUUID == null) {
                // 第一个在线设备
                defaultUUID = item.uuid;
                defaultPhysicalID = item.physicalDeviceId;
                defaultIndex = i;
            }
            // 更改当前设备的UUID
            if (item.uuid.equals(CurrentUser.getCurrentUUID())) {
                // UUID相同，不改变
                CurrentUser.setCurrentDeviceInfo(item.uuid, item.physicalDeviceId);
                // The matched row is activated and remembered so it can be moved to the top after
                // the loop.
                if (!item.isActive()) {
                    item.setActive(true);
                    activity.runOnUiThread(() -> adapter.notifyItemChanged(index));
                }
                toTopIndex = i;
                continue;
            }
            // Example: no stored UUID and online devices A then B. A becomes current and gets
            // toTopIndex 0. For B the stored UUID is now A's, so neither branch matches and B is
            // deactivated below.
            if (CurrentUser.getCurrentUUID() == null) {
                // 之前无当前设备，设定新UUID
                CurrentUser.setCurrentDeviceInfo(item.uuid, item.physicalDeviceId);
                toTopIndex = i;
                if (!item.isActive()) {
                    item.setActive(true);
                    activity.runOnUiThread(() -> adapter.notifyItemChanged(index));
                }
                continue;
            }
            // 取消激活状态
            if (item.isActive()) {
                // Every other eligible device loses its active state, so at most one row in this
                // pass is marked active.
                item.setActive(false);
                activity.runOnUiThread(() -> adapter.notifyItemChanged(index));
            }
        }

        // Example: the stored UUID belongs to an offline device. No row matches, so toTopIndex
        // stays -1, and the first online device becomes current and is activated but not moved to
        // the top. If no device is online, the current device info is cleared.
        if (toTopIndex == -1) {
            // 未找到当前设备
            if (defaultUUID != null) {
                CurrentUser.setCurrentDeviceInfo(defaultUUID, defaultPhysicalID);
                final int index = defaultIndex;
                if (!list.get(index).isActive()) {
                    list.get(index).setActive(true);
                    activity.runOnUiThread(() -> adapter.notifyItemChanged(index));
                }
            } else {
                // 无设备
                CurrentUser.setCurrentDeviceInfo(null, null);
            }
        } else {
            // 将当前设备显示置顶
            final int topIndex = toTopIndex;
            // toTop runs only when the loop matched or newly assigned the current device.
            activity.runOnUiThread(() -> adapter.toTop(topIndex));
        }

        // The spinner stops only after the selection pass, which runs once every entry has loaded.
        activity.runOnUiThread(() -> swipeRefresh.setRefreshing(false));
    }

    /**
     * 设备点击事件
     *
     * @param v    Item view
     * @param p    Item position
     * @param item Item data
     */
    @Override
    public void itemClick(View v, int p, DeviceEX item) {
        // Data type 2 is a bound device and opens its detail screen. Any other type is treated as
        // the Home Connect entry, which opens only if the bind state is still bound at click time
        // and passes the access token along.
        if (item.getDataType() == 2) {
            // 打开具体设备
            Intent intent = new Intent(getContext(), DeviceDetailActivity.class);
            intent.putExtra("physicalId", item.physicalDeviceId);
            intent.putExtra("name", item.name);
            intent.putExtra("subDomain", item.subDomainName);
            startActivityForResult(intent, REQUEST_DEVICE_DETAIL);
        } else {
            // 处理家居智能连接的 item
            CurrentUser.withHomeConnect((WebInterfaceActivity) getActivity(), (state, accessToken) -> {
                if (state == CurrentUser.BIND_STATUS_BINDED) {
                    // 打开 Home Connect
                    Intent hcIntent = new Intent(getContext(), HomeConnectDeviceActivity.class);
                    hcIntent.putExtra("accessToken", accessToken);
                    startActivity(hcIntent);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // btnMessage is handled here, but this fragment wires only the add icons and btnAdd to
        // this listener.
        switch (view.getId()) {
            case R.id.imgAddSoundBox: {
                addSoundBox();
                break;
            }
            case R.id.imgAddAirCleaner: {
                showTip("空气净化器即将加入示例智能家居，敬请期待。");
                break;
            }
            case R.id.btnMessage: {
                // 打开语音留言页面
                Intent intent = new Intent(getContext(), VoiceMessageActivity.class);
                startActivityForResult(intent, REQUEST_VOICE_MESSAGE);
                break;
            }
            case R.id.btnAdd: {
                deviceAddClick();
                break;
            }
        }
    }

    /**
     * 处理设备添加菜单
     */
    private void deviceAddClick() {
        Activity activity = getActivity();
        // The popup is built once, on the first tap, with a height equal to the decor view height
        // minus 65dp. screenHeight is recomputed on each tap for the display offset.
        int screenHeight = activity.getWindow().getDecorView().getHeight();
        int titleHeight = SystemTools.dip2px(getContext(), 65);
        if (mDeviceMenu == null) {
            View menu = getLayoutInflater().inflate(R.layout.menu_device_add, null);
            menu.findViewById(R.id.llSmartSoundAdd).setOnClickListener(v -> {
                addSoundBox();
                mDeviceMenu.dismiss();
            });

            // llHomeConnect is assigned only here, so the visibility update below depends on the
            // menu having been built first.
            llHomeConnect = menu.findViewById(R.id.llHomeConnect);
            llHomeConnect.setOnClickListener(v -> {
                // Confirming opens PersonalCenterActivity. The menu is dismissed straight away,
                // before the dialog is answered.
                ConfirmDialog.create(getContext(), R.string.home_connect_bind_tip)
                        .onConfirm(() -> {
                            startActivity(new Intent(getContext(), PersonalCenterActivity.class));
                        })
                        .show();
                mDeviceMenu.dismiss();
            });

            menu.findViewById(R.id.flMenuFrame).setOnClickListener(v -> {
                mDeviceMenu.dismiss();
            });

            mDeviceMenu = new PopupWindow(menu, ViewGroup.LayoutParams.MATCH_PARENT,
                    screenHeight - titleHeight, true);
            mDeviceMenu.setOutsideTouchable(true);
        }

        CurrentUser.withHomeConnect((WebInterfaceActivity) getActivity(), (binding, accessToken) -> {
            // The Home Connect item shows only for the UNBIND state; the bound and unknown states
            // hide it.
            llHomeConnect.setVisibility(binding == CurrentUser.BIND_STATUS_UNBIND
                    ? View.VISIBLE
                    : View.GONE);
        });

        mDeviceMenu.showAtLocation(home, Gravity.TOP | Gravity.END, 0, screenHeight);
    }

    /**
     * 添加智能音箱
     */
    private void addSoundBox() {
        // The check applies only above API 26 (O itself is excluded). Request code 0 is used, and
        // onRequestPermissionsResult does not look at it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            String[] perArray = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            for (String p : perArray) {
                if (getContext().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(perArray, 0);
                    return;
                }
            }
        }

        showAddSoundBoxActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked, which matches the single permission requested. A
        // denial shows a tip instead of opening the add screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showAddSoundBoxActivity();
        } else {
            showTip(R.string.need_access_find_location);
        }
    }

    /**
     * 跳转到添加智能音箱页面
     */
    private void showAddSoundBoxActivity() {
        // The add screen always receives the fixed sound-box subdomain and device name.
        Intent intent = new Intent(getContext(), DeviceAddActivity.class);
        // 智能音箱的固定子域
        intent.putExtra("subDomain", Setting.SUBDOMAIN_SOUND_BOX);
        // 智能音箱的固定设备名
        intent.putExtra("deviceName", "示例智能音箱");
        startActivityForResult(intent, REQUEST_ADD_DEVICE);
    }

    /**
     * 当从新的Activity返回数据时
     *
     * @param requestCode Request code
     * @param resultCode  Result code
     * @param data        Request data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is acted on inside the switch, so cancelled returns for these codes do
        // nothing, apart from the REQUEST_NEW_NAME reload below.
        switch (resultCode) {
            case Activity.RESULT_OK: {
                // A "physicalID" extra decides success or failure. Success moves on to the naming
                // screen, failure to the failure screen, and each result returns here again.
                if (requestCode == REQUEST_ADD_DEVICE) {
                    // 检查是否有物理ID，没有表示失败
                    if (data != null && data.hasExtra("physicalID")) {
                        // 成功
                        Intent intent = new Intent(getContext(), DeviceAddSuccessActivity.class);
                        intent.putExtra("physicalID", data.getStringExtra("physicalID"));
                        // 智能音箱的固定子域
                        intent.putExtra("subDomain", Setting.SUBDOMAIN_SOUND_BOX);
                        // 智能音箱的固定设备名
                        intent.putExtra("deviceName", "示例智能音箱");
                        startActivityForResult(intent, REQUEST_NEW_NAME);
                    } else {
                        // 失败
                        Intent intent = new Intent(getContext(), DeviceAddFailedActivity.class);
                        startActivityForResult(intent, REQUEST_ADD_DEVICE_FAILED);
                    }
                } else if (requestCode == REQUEST_DEVICE_DETAIL) {
                    // A missing "action" extra defaults to a status change, which reloads the
                    // list. data is dereferenced without a null check here.
                    int action = data.getIntExtra("action", DeviceDetailActivity.ACTION_STATUS_CHANGED);
                    if (action == DeviceDetailActivity.ACTION_STATUS_CHANGED) {
                        loadList();
                    } else if (action == DeviceDetailActivity.ACTION_RECONFIG) {
                        addSoundBox();
                    }

                } else if (requestCode == REQUEST_ADD_DEVICE_FAILED) {
                    // Returning OK from the failure screen restarts the add flow, including the
                    // permission check.
                    addSoundBox();
                }

                break;
            }
        }

        // The list is reloaded after the naming screen returns, whatever its result code.
        if (requestCode == REQUEST_NEW_NAME) {
            loadList();
        }
    }

    @Override
    public void onRefresh() {
        loadList();
    }

    @Override
    public void onActiveClick(View v, DeviceEX item) {
        // Offline devices and the device that is already active are ignored.
        if (!item.isOnline()) {
            return;
        }
        if (item.isActive()) {
            return;
        }
        item.setActive(true);
        // The row at position 0 is assumed to hold the previously active device. The tapped item
        // is then moved to the top, and only the first two rows are refreshed.
        adapter.getDataList().get(0).setActive(false);
        adapter.toTop(item);
        CurrentUser.setCurrentDeviceInfo(item.uuid, item.physicalDeviceId);
        adapter.notifyItemRangeChanged(0, 2);
    }
}

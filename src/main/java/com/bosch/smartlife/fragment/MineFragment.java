/*
 * Shows the signed-in user's profile page: a nickname, an avatar and a menu list whose taps open
 * other screens. onCreateView finds the views, and onActivityCreated then wires the menu adapter
 * and fetches the avatar, so onCreateView must run first. Menu taps branch on the item type. Some
 * targets first check an account binding through CurrentUser, then either open the screen with a
 * token or session, ask the user to bind, or show a tip. The settings and personal-center screens
 * report back through onActivityResult, which either logs out or refreshes the nickname and
 * avatar.
 */
package com.bosch.smartlife.fragment;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.privatization.app.Matrix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.R;
import com.bosch.smartlife.Setting;
import com.bosch.smartlife.activity.AlarmClockActivity;
import com.bosch.smartlife.activity.DebugActivity;
import com.bosch.smartlife.activity.FavoriteActivity;
import com.bosch.smartlife.activity.FeedRecordActivity;
import com.bosch.smartlife.activity.HomeConnectDeviceActivity;
import com.bosch.smartlife.activity.LoginActivity;
import com.bosch.smartlife.activity.MainActivity;
import com.bosch.smartlife.activity.MemorandumActivity;
import com.bosch.smartlife.activity.MessageActivity;
import com.bosch.smartlife.activity.PersonalCenterActivity;
import com.bosch.smartlife.activity.ScheduleActivity;
import com.bosch.smartlife.activity.SettingsActivity;
import com.bosch.smartlife.activity.VoiceMessageActivity;
import com.bosch.smartlife.activity.WebInterfaceActivity;
import com.bosch.smartlife.adapter.MineMenuItemListAdapter;
import com.bosch.smartlife.control.ConfirmDialog;
import com.bosch.smartlife.control.MessageDialog;
import com.bosch.smartlife.data.HomeConnectAuthResult;
import com.bosch.smartlife.data.MineMenuItem;
import com.bosch.smartlife.webInterface.HttpUtil;
import com.bosch.smartlife.webInterface.WebAPI;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.Map;

public class MineFragment extends WebInterfaceFragment implements View.OnClickListener, MineMenuItemListAdapter.OnMenuItemClick {
    /**
     * These request codes let onActivityResult tell which launched screen is returning, so the
     * settings and personal-center launches depend on them staying distinct.
     */
    private static final int REQUEST_CODE_SETTING = 1;
    private static final int REQUEST_CODE_PERSONAL_CENTER = 2;
    /**
     * Set through setParentHandler; in this class only myDevice reads it, and myDevice does
     * nothing while it is null.
     */
    private Handler parentHandler;
    private TextView txtNickName;
    SimpleDraweeView imgPhoto;
    private RecyclerView recyclerView;
    /**
     * Avatar URL, filled by getUserProfile or by a personal-center result and forwarded as the
     * "photo" extra for menu types 5 and 11; it is still null if neither has arrived yet.
     */
    String mPhotoUrl;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        this.txtNickName = view.findViewById(R.id.txtNickName);
        // The nickname is shown straight away from CurrentUser; a personal-center result may
        // replace it later.
        this.txtNickName.setText(CurrentUser.getNickName());
        this.imgPhoto = view.findViewById(R.id.imgPhoto);
        // Only the settings icon gets this fragment as its click listener, which is why onClick
        // checks just that id.
        view.findViewById(R.id.imgSetting).setOnClickListener(this);
        this.recyclerView = view.findViewById(R.id.recyclerView);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgSetting) {
            Intent intent = new Intent(getContext(), SettingsActivity.class);
            // Started for a result so that a RESULT_OK return can be handled as a logout in
            // onActivityResult.
            startActivityForResult(intent, REQUEST_CODE_SETTING);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //设置菜单
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        MineMenuItemListAdapter adapter = new MineMenuItemListAdapter(getContext());
        adapter.setData(MineMenuItem.getMineMenuItemList());
        // Taps on menu rows are delivered to menuItemClick.
        adapter.setOnMenuItemClick(this);

        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(adapter);

        // Runs after the recycler is set up; it only fills mPhotoUrl and the avatar view, which
        // onCreateView has already found.
        this.getUserProfile();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed return is ignored for both request codes.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CODE_SETTING) {
            //执行注销操作
            Intent intent = new Intent(getContext(), LoginActivity.class);
            startActivity(intent);
            // The hosting activity is finished after the login screen starts, so going back does
            // not return to this page; this step is skipped if the fragment is already detached.
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        } else if (requestCode == REQUEST_CODE_PERSONAL_CENTER) {
            // Each extra is applied only when present, so a return that changed only the nickname
            // leaves the avatar untouched.
            if (data.hasExtra("nickName")) {
                String nikeName = data.getStringExtra("nickName");
                this.txtNickName.setText(nikeName);
            }
            if (data.hasExtra("userPhoto")) {
                this.imgPhoto.setImageURI(data.getStringExtra("userPhoto"));
                // Kept so that later menu launches forward the new avatar instead of the one from
                // the profile fetch.
                this.mPhotoUrl = data.getStringExtra("userPhoto");
            }
        }
    }

    @Override
    public void menuItemClick(View view, MineMenuItem item) {
        // An unmatched item type falls through every branch and does nothing. Types 3, 4, 7 and 9
        // go through a binding check first, and type 10 is started for a result so that profile
        // edits flow back.
        int itemType = item.getItemType();
        if (itemType == 8) {
            //跳转到 Debug 调试页面
            Intent intent = new Intent(getContext(), DebugActivity.class);
            startActivity(intent);

        } else if (itemType == 2) {
            //跳转到 我的宝贝 页面
            Intent intent = new Intent(getContext(), FavoriteActivity.class);
            startActivity(intent);

        } else if (itemType == 3) { //闹钟
            this.myAlarmClock();
        } else if (itemType == 4) { //日程
            this.mySchedule();
        } else if (itemType == 5) {
            Intent intent = new Intent(getContext(), FeedRecordActivity.class);
            intent.putExtra("photo",this.mPhotoUrl);
            startActivity(intent);
        } else if (itemType == 9) {
            this.myMemorandum();
        } else if (itemType == 6) {
            Intent intent = new Intent(getContext(), MessageActivity.class);
            startActivity(intent);
        }  else if (itemType == 11) {
            Intent intent = new Intent(getContext(), VoiceMessageActivity.class);
            intent.putExtra("photo",this.mPhotoUrl);
            startActivity(intent);
        } else if (itemType == 7) {
            this.homeConnect();
        } else if (itemType == 10) {
            Intent intent = new Intent(getContext(), PersonalCenterActivity.class);
            startActivityForResult(intent, REQUEST_CODE_PERSONAL_CENTER);
        }
    }

    private void homeConnect() {
        // bindStatus: 2 = bound, 1 = not bound, 0 = unknown
        CurrentUser.withHomeConnect((WebInterfaceActivity) getActivity(), (bindStatus, token) -> {
            if (bindStatus == CurrentUser.BIND_STATUS_BINDED) {
                Intent intent = new Intent(this.getContext(), HomeConnectDeviceActivity.class);
                intent.putExtra("accessToken", token);
                startActivity(intent);
            } else if (bindStatus == CurrentUser.BIND_STATUS_UNBIND) {
                ConfirmDialog dialog = ConfirmDialog.create(this.getContext(), R.string.bind_home_connect_tips);
                dialog.onConfirm(() -> {
                    this.bindHomeConnect();
                }).show();
            } else if (bindStatus == CurrentUser.BIND_STATUS_UNKNOWN) {
                showTip(R.string.bind_home_connect_unknown);
            }
        });
    }

    private void bindHomeConnect() {
        // Asks the server for an authorization URL with an empty JSON body; the user id and major
        // domain travel in the headers.
        String url = WebAPI.GetAbleAPI("/homeconnect/requestAuthorizeCode");
        HttpUtil.OnRequestComplete<HomeConnectAuthResult> callback = new HttpUtil.OnRequestComplete<HomeConnectAuthResult>() {
            @Override
            public HomeConnectAuthResult getInstance() {
                return new HomeConnectAuthResult();
            }

            @Override
            public void complete(HomeConnectAuthResult result) {
                if (result.isSuccess()) {
                    // The returned URL is opened with ACTION_VIEW, handing the user to whichever
                    // app handles that link.
                    Uri uri = Uri.parse(result.getUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else {
                    // On failure the server's message text is shown as a tip.
                    showTip(result.getMsgInfo());
                }
            }
        };
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("X-Zc-Major-Domain", Setting.MAJOR_DOMAIN);
        headerMap.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        httpPostAsync(url, headerMap, "{}", callback);
    }

    private void myAlarmClock() {
        // A bound user gets the alarm-clock screen with the session string. An unbound user sees a
        // dialog that cannot be cancelled; confirming it opens the personal center with
        // REQUEST_CODE_PERSONAL_CENTER, so any nickname or avatar change made there comes back
        // through onActivityResult. Any other status only shows a tip.
        CurrentUser.withTaoBaoBind((WebInterfaceActivity) getActivity(), (bindStatus, session) -> {
            if (bindStatus == CurrentUser.BIND_STATUS_BINDED) {
                Intent intent = new Intent(MineFragment.this.getContext(), AlarmClockActivity.class);
                intent.putExtra("session", session);
                MineFragment.this.startActivity(intent);
            } else if (bindStatus == CurrentUser.BIND_STATUS_UNBIND) {
                MessageDialog dialog = MessageDialog.create(getContext(), R.string.taobao_bind_tip);
                dialog.onConfirm(() -> startActivityForResult(new Intent(getContext(), PersonalCenterActivity.class), REQUEST_CODE_PERSONAL_CENTER)).disableCancel().show();
            } else {
                showTip(R.string.bind_taobao_unknown);
            }
        });
    }

    private void mySchedule() {
        // Same binding flow as myAlarmClock, opening the schedule screen when bound.
        CurrentUser.withTaoBaoBind((WebInterfaceActivity) getActivity(), (bindStatus, session) -> {
            if (bindStatus == CurrentUser.BIND_STATUS_BINDED) {
                Intent intent = new Intent(MineFragment.this.getContext(), ScheduleActivity.class);
                intent.putExtra("session", session);
                MineFragment.this.startActivity(intent);
            } else if (bindStatus == CurrentUser.BIND_STATUS_UNBIND) {
                MessageDialog dialog = MessageDialog.create(MineFragment.this.getContext(), R.string.taobao_bind_tip);
                dialog.onConfirm(() -> startActivityForResult(new Intent(getContext(), PersonalCenterActivity.class), REQUEST_CODE_PERSONAL_CENTER)).disableCancel().show();
            } else {
                showTip(R.string.bind_taobao_unknown);
            }
        });
    }

    private void myMemorandum() {
        // Same binding flow as myAlarmClock, opening the memorandum screen when bound.
        CurrentUser.withTaoBaoBind((WebInterfaceActivity) getActivity(), (bindStatus, session) -> {
            if (bindStatus == CurrentUser.BIND_STATUS_BINDED) {
                Intent intent = new Intent(MineFragment.this.getContext(), MemorandumActivity.class);
                intent.putExtra("session", session);
                MineFragment.this.startActivity(intent);
            } else if (bindStatus == CurrentUser.BIND_STATUS_UNBIND) {
                MessageDialog dialog = MessageDialog.create(getContext(), R.string.taobao_bind_tip);
                dialog.onConfirm(() -> startActivityForResult(new Intent(getContext(), PersonalCenterActivity.class), REQUEST_CODE_PERSONAL_CENTER)).disableCancel().show();
            } else {
                showTip(R.string.bind_taobao_unknown);
            }
        });
    }

    private void myDevice() {
        if (parentHandler != null) {
            // Posts MainActivity.MSG_GOTO_HOME to the parent handler; nothing happens until
            // setParentHandler has supplied one.
            parentHandler.sendEmptyMessage(MainActivity.MSG_GOTO_HOME);
        }
    }

    public void setParentHandler(Handler parentHandler) {
        this.parentHandler = parentHandler;
    }


    public interface OnGetSession {
        void onSession(String session);
    }

    private void getUserProfile() {
        // The profile call is started on a new thread. Both callbacks go through runOnUiThread
        // before they touch views or show tips, and both do nothing once getActivity returns null.
        Runnable runnable = () -> Matrix.accountManager().getUserProfile(new MatrixCallback<Map<String, Object>>() {
            @Override
            public void success(Map<String, Object> map) {
                Activity activity = getActivity();
                // A profile without "imgUrl" leaves the avatar and mPhotoUrl unchanged.
                if (map.containsKey("imgUrl") && activity != null) {
                    mPhotoUrl = map.get("imgUrl").toString();
                    activity.runOnUiThread(() -> imgPhoto.setImageURI(mPhotoUrl));
                }
            }

            @Override
            public void error(MatrixError error) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        // The listed error codes send the user through CurrentUser.reLogin, and
                        // every other error just shows its message; SkillFragment.loadList checks
                        // the same set of codes.
                        int errorCode = error.getErrorCode();
                        //login token is invalid
                        if (errorCode == 3511 || errorCode == 3516 || errorCode == 3515
                                || errorCode == 21 || errorCode == 3501) {
                            CurrentUser.reLogin(getContext());
                        } else {
                            showTip(error.getMessage());
                        }
                    });

                }

            }
        });

        Thread thread = new Thread(runnable);
        thread.start();
    }

}

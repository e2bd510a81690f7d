/*
 * Holds the signed-in user's profile and two third-party binding states as process-wide static
 * state. The profile (phone, nickname, user id) is mirrored in the "currentUser" preferences file:
 * setters write through, and getters reload from it when nothing is in memory. Home Connect and
 * Taobao status and tokens live only in memory, start as unknown, and are filled by a server call
 * whose result is kept until logout or an unbind, bind or reset method changes it. Device uuid and
 * physical id sit in the "data" preferences file and are read from it on each call.
 */
package com.bosch.smartlife;

import galbetia.matrix.privatization.model.User;

import android.content.Context;
import android.content.SharedPreferences;

import com.bosch.smartlife.activity.WebInterfaceActivity;
import com.bosch.smartlife.control.MessageDialog;
import com.bosch.smartlife.data.HomeConnectAuthResult;
import com.bosch.smartlife.data.TaoBaoSessionResult;
import com.bosch.smartlife.webInterface.HttpHelper;
import com.bosch.smartlife.webInterface.WebAPI;

import org.json.JSONObject;

/**
 * CurrentUser
 * 管理当前用户信息和设备信息
 */

public class CurrentUser {
    /**
     * Null until set or loaded; every getter loads from preferences when it is still null.
     */
    private static User currentUser = null;
    /**
     * Static int default 0 equals BIND_STATUS_UNKNOWN, so the first withTaoBaoBind call queries
     * the server.
     */
    private static int mTBBindStatus;
    private static int mHCBindStatus;

    /**
     * Null unless a bind has succeeded or bindTaoBao was called.
     */
    private static String mTBSessionKey;
    private static String mHCAccessToken;


    /**
     * 设置当前用户信息
     *
     * @param user 用户信息
     */
    public static void setCurrentUser(User user) {
        currentUser = user;
        // The user must not be null, since saveCurrentInfo reads its fields directly.
        saveCurrentInfo();
    }


    /**
     * 从 SharedPreferences 加载当前用户信息
     */
    public static void loadCurrentInfo() {
        SharedPreferences userPreferences = SmartSoundApplication.getInstance().getSharedPreferences("currentUser", Context.MODE_PRIVATE);
        if (currentUser == null) {
            // An existing user object is reused and its three fields are overwritten from disk.
            currentUser = new User();
        }
        currentUser.phone = userPreferences.getString("phone", "");
        currentUser.nickName = userPreferences.getString("nickName", "");
        // Missing keys give "" and 0, so before any save the getters return empty strings and id
        // 0, not null.
        currentUser.userId = userPreferences.getLong("userID", 0);
    }

    /**
     * 将当前用户信息保存到 SharedPreferences
     */
    public static void saveCurrentInfo() {
        // apply writes asynchronously; reads still come from the in-memory user, so they see the
        // new value at once.
        SmartSoundApplication.getInstance().getSharedPreferences("currentUser", Context.MODE_PRIVATE)
                .edit()
                .putString("phone", currentUser.phone)
                .putString("nickName", currentUser.nickName)
                .putLong("userID", currentUser.userId)
                .apply();
    }


    /**
     * 获取当前用户的ID
     *
     * @return 用户ID
     */
    public static long getUserID() {
        if (currentUser == null) {
            loadCurrentInfo();
        }
        return currentUser.userId;
    }

    /**
     * 获取当前用户的昵称
     *
     * @return 用户昵称
     */
    public static String getNickName() {
        if (currentUser == null) {
            loadCurrentInfo();
        }
        return currentUser.nickName;
    }

    public static String getPhoneNumber() {
        if (currentUser == null) {
            loadCurrentInfo();
        }
        return currentUser.phone;
    }

    public static void setNickName(String nickName) {
        if (currentUser == null) {
            loadCurrentInfo();
        }
        currentUser.nickName = nickName;
        saveCurrentInfo();
    }

    /**
     * Clears only the binding states; the profile in memory and in preferences is kept.
     */
    public static void logout() {
        mHCAccessToken = null;
        mHCBindStatus = CurrentUser.BIND_STATUS_UNKNOWN;
        mTBSessionKey = null;
        mTBBindStatus = BIND_STATUS_UNKNOWN;
    }

    /**
     * 0 matches the default value of the static status fields.
     */
    public static final int BIND_STATUS_UNKNOWN = 0;
    public static final int BIND_STATUS_UNBIND = 1;
    public static final int BIND_STATUS_BINDED = 2;

    /**
     * The key is the token or session key, null whenever the status is not bound.
     */
    public interface OnGetSession {
        public void onSession(int status, String accessKey);
    }

    /**
     * 连接到Home Connect
     * @param updater 用户更新当前状态的回调
     */
    public static void withHomeConnect(WebInterfaceActivity activity, OnGetSession updater) {

        // A known status answers synchronously on the calling thread; otherwise the answer arrives
        // later from the request's completion callback.
        if (mHCBindStatus != BIND_STATUS_UNKNOWN) {
            if (updater != null) {
                updater.onSession(mHCBindStatus, mHCAccessToken);
            }
        } else {
            HttpHelper.create(WebAPI.GetAbleAPI("/homeconnect/getUserOauth"))
                    .setActivity(activity)
                    .fillReuslt(new HomeConnectAuthResult())
                    .onComplete(result -> {
                        HomeConnectAuthResult hResult = (HomeConnectAuthResult) result;
                        // On a failed request the status stays UNKNOWN, so the callback gets
                        // UNKNOWN with null and the next call asks the server again.
                        if (hResult.isSuccess()) {
                            // A successful response with no token means the account is not linked,
                            // and that answer is kept.
                            if (hResult.getAccessToken() == null) {
                                mHCBindStatus = CurrentUser.BIND_STATUS_UNBIND;
                            } else {
                                mHCBindStatus = CurrentUser.BIND_STATUS_BINDED;
                                mHCAccessToken = hResult.getAccessToken();
                            }
                        }
                        if (updater != null) {
                            updater.onSession(mHCBindStatus, mHCAccessToken);
                        }
                    })
                    .postAsync((JSONObject) null);
        }
    }

    /**
     * 通过淘宝接口绑定 Session Key
     * @param updater 用户更新当前状态的回调
     */
    public static void withTaoBaoBind(WebInterfaceActivity activity, OnGetSession updater) {

        // Same caching as withHomeConnect: a known status answers at once, a failed request leaves
        // it UNKNOWN so the next call retries.
        if (mTBBindStatus != BIND_STATUS_UNKNOWN) {
            if (updater != null) {
                updater.onSession(mTBBindStatus, mTBSessionKey);
            }
        } else {
            HttpHelper.create(WebAPI.GetAbleAPI("/taobao/oauth2/getSessionKey"))
                    .setActivity(activity)
                    .fillReuslt(new TaoBaoSessionResult())
                    .onComplete(result -> {
                        TaoBaoSessionResult tResult = (TaoBaoSessionResult) result;
                        if (tResult.isSuccess()) {
                            if (tResult.getSessionKey() != null) {
                                mTBSessionKey = tResult.getSessionKey();
                                mTBBindStatus = BIND_STATUS_BINDED;
                            } else {
                                mTBBindStatus = BIND_STATUS_UNBIND;
                            }
                        }
                        if (updater != null) {
                            updater.onSession(mTBBindStatus, mTBSessionKey);
                        }
                    })
                    .postAsync((JSONObject) null);
        }
    }

    /**
     * Sets UNBIND rather than UNKNOWN, so later withTaoBaoBind calls report unbound without asking
     * the server.
     */
    public static void unbindTaoBao() {
        mTBSessionKey = null;
        mTBBindStatus = BIND_STATUS_UNBIND;
    }

    public static void unbindHomeConnect() {
        mHCAccessToken = null;
        mHCBindStatus = BIND_STATUS_UNBIND;
    }

    /**
     * Returning to UNKNOWN makes the next withHomeConnect query the server again; Taobao has no
     * such reset.
     */
    public static void resetHCState() {
        mHCAccessToken = null;
        mHCBindStatus = BIND_STATUS_UNKNOWN;
    }

    /**
     * Marks Taobao as bound locally without any server call.
     */
    public static void bindTaoBao(String sessionKey) {
        mTBSessionKey = sessionKey;
        mTBBindStatus = BIND_STATUS_BINDED;
    }

    /**
     * 设置当前设备的信息
     *
     * @param uuid       设备唯一标识
     * @param physicalId 物理ID
     */
    public static void setCurrentDeviceInfo(String uuid, String physicalId) {
        // Shares the "data" preferences file with the first-launch flag in Setting.
        SmartSoundApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE)
                .edit()
                .putString("uuid", uuid)
                .putString("physicalId", physicalId)
                .apply();
    }

    /**
     * 获取当前设备的UUID
     *
     * @return 当前设备的UUID
     */
    public static String getCurrentUUID() {
        // Null if setCurrentDeviceInfo was never called.
        return SmartSoundApplication.getInstance()
                .getSharedPreferences("data", Context.MODE_PRIVATE)
                .getString("uuid", null);
    }

    /**
     * 获取当前设备的物理ID
     *
     * @return 当前设备的物理ID
     */
    public static String getCurrentPhysicalId() {
        return SmartSoundApplication.getInstance()
                .getSharedPreferences("data", Context.MODE_PRIVATE)
                .getString("physicalId", null);
    }


    /**
     * 重新登陆对话框
     *
     * @param context Context
     */
    public static void reLogin(Context context) {
        MessageDialog dialog = MessageDialog.create(context, R.string.security_authentication_failure);
        // Logout and the return to login run whenever the dialog is dismissed, however that
        // happens.
        dialog.setOnDismissListener(dialog1 -> {
            CurrentUser.logout();
            SmartSoundApplication.getInstance().relogin(context);
        });
        dialog.show();
    }

}

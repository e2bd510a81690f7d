/*
 * Static helpers for screen units, device identity, input checks, network and Wi-Fi state, version
 * lookup, clipboard, keyboard and app storage paths. Some take a Context, while others use the
 * application instance.
 */
package com.bosch.smartlife.tools;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bosch.smartlife.SmartSoundApplication;

import java.io.File;
import java.util.UUID;

/**
 * 系统工具类
 */

public class SystemTools {

    /**
     * dp 转 px
     */
    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10dp at density
        // 1.75 is 17.5, which becomes 18.0 and gives 18, while 60dp at 2.75 gives 165.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 手机的唯一ID（首次生成后保存在 SharedPreferences 中）
     */
    public static String getUniqueId(Context context) {
        // The UUID is made on the first call and saved. apply writes in the background, and later
        // calls read the same value from the preferences cache.
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        String id = sp.getString("uniqueId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("uniqueId", id).apply();
        }
        return id;
    }

    /**
     * 手机号：6-15位数字，可以 "+" 开头
     */
    public static boolean checkPhoneNumber(String phone) {
        // matches requires the whole string to fit, so five digits or any space fails. The plus
        // sign is allowed only in front.
        return phone.matches("\\+?[0-9]{6,15}");
    }

    /**
     * 密码：6-20位字母或数字
     */
    public static boolean checkPassword(String password) {
        return password.matches("[A-Za-z0-9]{6,20}");
    }

    /**
     * 昵称：1-16个字符，不含空格
     */
    public static boolean checkNickName(String nickName) {
        // \S rejects every whitespace character, not only spaces.
        return nickName.matches("\\S{1,16}");
    }

    public static boolean isWifiConnect(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // True only when an active network exists, is connected and is of Wi-Fi type. No active
        // network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 当前连接的WiFi名称（去掉系统加的引号）
     */
    public static String GetSSID() {
        WifiManager wifiManager = (WifiManager) SmartSoundApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // The length check keeps a lone quote character, which both starts and ends with a quote,
        // from reaching substring(1, 0).
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static String getLocalVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void CopyToClipboard(Context context, String text) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void hideKeybord(View view) {
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * 应用存储目录下的文件路径，name 为空时返回目录
     */
    public static String NewFile(String name) {
        Context context = SmartSoundApplication.getInstance();
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, so the path falls
        // back to internal app storage.
        return new File(dir == null ? context.getFilesDir() : dir, name).getPath();
    }

    /**
     * 拍照用的文件（在 FileProvider 的目录中）
     */
    public static File CreateFile(String name) {
        return new File(NewFile(name));
    }
}

/*
 * Runs SmartConfig through the Sniffer singleton. startSmartConfig sends the Wi-Fi name and
 * password, then posts a stop on the main-thread handler to run after timeoutMs. stopSmartConfig
 * first removes that pending stop, so an early manual stop is not followed by a second one.
 */
package galbetia.matrix.activator;

import android.os.Handler;
import android.os.Looper;

import com.pelrovia.api.Sniffer;

/**
 * SmartConfig: 把Wi-Fi名称和密码发给待配网设备, 超时后自动停止
 */
public class DeviceActivator {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            stopSmartConfig();
        }
    };

    public static DeviceActivator of(DeviceType deviceType) {
        return new DeviceActivator();
    }

    public void startSmartConfig(String ssid, String password, int timeoutMs) {
        Sniffer.getInstance().startSniffer(ssid, password);
        handler.postDelayed(stopTask, timeoutMs);
    }

    public void stopSmartConfig() {
        handler.removeCallbacks(stopTask);
        Sniffer.getInstance().stopSniffer();
    }
}

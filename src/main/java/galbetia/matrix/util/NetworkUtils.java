/*
 * Throws IllegalStateException unless the active network is present, connected and of Wi-Fi type.
 */
package galbetia.matrix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    // 局域网通信前检查Wi-Fi已连接
    public static void assertWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only the active network counts: while mobile data is the active network, a joined Wi-Fi
        // still fails this check.
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_WIFI) {
            throw new IllegalStateException("Wi-Fi not connected");
        }
    }
}

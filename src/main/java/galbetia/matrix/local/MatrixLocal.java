/*
 * Static entry point for LAN features. init stores the application context and domain id, and each
 * synchronized getter creates its manager on the first call and returns that one instance
 * afterwards. appContext and domainId stay null and 0 until init runs.
 */
package galbetia.matrix.local;

import android.content.Context;

public class MatrixLocal {
    static Context appContext;
    static long domainId;

    private static LocalDeviceManager localDeviceManager;
    private static APModeNetConfigManager apModeNetConfigManager;
    private static SmartModeNetConfigManager smartModeNetConfigManager;

    public static void init(Context context, long domainId) {
        // Keeping the application context, not an Activity, avoids holding a screen in a static
        // field.
        MatrixLocal.appContext = context.getApplicationContext();
        MatrixLocal.domainId = domainId;
    }

    public static synchronized LocalDeviceManager localDeviceManager() {
        if (localDeviceManager == null) {
            localDeviceManager = new LocalDeviceManager();
        }
        return localDeviceManager;
    }

    public static synchronized APModeNetConfigManager apModeNetConfigManager() {
        if (apModeNetConfigManager == null) {
            apModeNetConfigManager = new APModeNetConfigManager();
        }
        return apModeNetConfigManager;
    }

    public static synchronized SmartModeNetConfigManager smartModeNetConfigManager() {
        if (smartModeNetConfigManager == null) {
            smartModeNetConfigManager = new SmartModeNetConfigManager();
        }
        return smartModeNetConfigManager;
    }
}

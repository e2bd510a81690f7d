package galbetia.matrix.local;

public class SmartModeNetConfigManager extends NetConfigManager {
    // LOCAL: 设备连上局域网即完成; CLOUD: 需等设备连上云端
    public enum NET {
        LOCAL, CLOUD
    }

    SmartModeNetConfigManager() {
    }
}

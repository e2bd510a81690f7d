// Stand-in for Alibaba's AINetSmartConfig (com.alibaba.coin.module, Wi-Fi provisioning of the speaker): keeps what it is
// given; nothing reaches a speaker yet.
package com.alibaba.coin.module;

public class AINetSmartConfig {
    private static AINetSmartConfig instance;

    private String ssid;
    private String password;
    private String userId;
    private String authCode;
    private boolean provisioning;

    public static synchronized AINetSmartConfig getInstance() {
        if (instance == null) instance = new AINetSmartConfig();
        return instance;
    }

    public synchronized void startProvision(String ssid, String password, String userId, String authCode) {
        this.ssid = ssid;
        this.password = password;
        this.userId = userId;
        this.authCode = authCode;
        provisioning = true;
    }

    public synchronized void stopProvision() {
        provisioning = false;
    }

    public synchronized String getSsid() {
        return ssid;
    }

    public synchronized String getPassword() {
        return password;
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized String getAuthCode() {
        return authCode;
    }

    public synchronized boolean isProvisioning() {
        return provisioning;
    }
}

// Stand-in for Alibaba's AINetSmartConfig (com.alibaba.coin.module, Wi-Fi provisioning of the speaker): sends the Wi-Fi
// name and password, user id and auth code once to the speaker in pairing mode, which here listens at
// POST <smartlife.router>/standin/provision (no speaker is near when that setting is unset).
package com.alibaba.coin.module;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AINetSmartConfig {
    private static AINetSmartConfig instance;

    public static synchronized AINetSmartConfig getInstance() {
        if (instance == null) instance = new AINetSmartConfig();
        return instance;
    }

    public void startProvision(String ssid, String password, String userId, String authCode) {
        String speaker = System.getProperty("smartlife.router");
        if (speaker == null) return;
        Map<String, String> config = new HashMap<>();
        config.put("ssid", ssid);
        config.put("password", password);
        config.put("userId", userId);
        config.put("authCode", authCode);
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(speaker + "/standin/provision").openConnection();
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(new JSONObject(config).toString().getBytes("UTF-8"));
                }
                c.getResponseCode();
                c.disconnect();
            } catch (Exception e) {
                // 无人接收：音箱不在附近
            }
        }).start();
    }

    // the provisioning is a single message, already sent
    public void stopProvision() {
    }
}

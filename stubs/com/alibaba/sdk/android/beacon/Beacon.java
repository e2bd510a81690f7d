// Stand-in for the alicloud Beacon library's Beacon (remote config updates); only the listener types the push fragments use.
package com.alibaba.sdk.android.beacon;

import java.util.List;

public class Beacon {
    public interface OnUpdateListener {
        void onUpdate(List<Config> configs);
    }

    public static class Config {
    }
}

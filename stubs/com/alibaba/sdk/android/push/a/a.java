// Stand-in for the Alibaba push SDK internal class com.alibaba.sdk.android.push.a.a: keeps the latest Beacon config list.
package com.alibaba.sdk.android.push.a;

import com.alibaba.sdk.android.beacon.Beacon;

import java.util.List;

class a {
    List<Beacon.Config> configs;

    void a(List<Beacon.Config> configs) {
        this.configs = configs;
    }
}

// Stand-in for the Alibaba push SDK internal class com.alibaba.sdk.android.push.a.a: takes the Beacon config list,
// which nothing here reads.
package com.alibaba.sdk.android.push.a;

import com.alibaba.sdk.android.beacon.Beacon;

import java.util.List;

class a {
    void a(List<Beacon.Config> configs) {
    }
}

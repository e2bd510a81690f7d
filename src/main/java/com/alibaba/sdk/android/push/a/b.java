package com.alibaba.sdk.android.push.a;

import com.alibaba.sdk.android.beacon.Beacon;

import java.util.List;

/**
 * Beacon配置更新监听
 *
 */
final class b implements Beacon.OnUpdateListener {
    final a a_3;

    b(a owner) {
        a_3 = owner;
    }

    @Override
    public final void onUpdate(List<Beacon.Config> configOptions) {
        a_3.a(configOptions);
    }
}

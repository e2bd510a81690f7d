/*
 * Forwards each Beacon configuration update to owner.a, passing the received config list straight
 * through.
 */
package com.alibaba.sdk.android.push.a;

import com.alibaba.sdk.android.beacon.Beacon;

import java.util.List;

/**
 * Beacon配置更新监听
 *
 */
final class b implements Beacon.OnUpdateListener {
    final a owner;

    b(a owner) {
        this.owner = owner;
    }

    @Override
    public final void onUpdate(List<Beacon.Config> configOptions) {
        owner.a(configOptions);
    }
}

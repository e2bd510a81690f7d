// Stand-in for the alicloud utils crash-defend SDKMessageCallback; the push fragments only pass it on.
package com.alibaba.sdk.android.utils.crashdefend;

public interface SDKMessageCallback {
}

// Stand-in for the Pangle/Toutiao ad SDK's entry point (com.bytedance.sdk.openadsdk.TTAdSdk).
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
    private static final TTAdManager manager = new TTAdManager();

    public static void init(Context context, TTAdConfig config) {
    }

    public static TTAdManager getAdManager() {
        return manager;
    }
}

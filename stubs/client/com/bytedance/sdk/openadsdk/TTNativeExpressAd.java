// Stand-in for the ad SDK's express (template) ad (com.bytedance.sdk.openadsdk.TTNativeExpressAd).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public interface TTNativeExpressAd {
    void render();

    void showInteractionExpressAd(Activity activity);
}

// Stand-in for the ad SDK's ad image (com.bytedance.sdk.openadsdk.TTImage).
package com.bytedance.sdk.openadsdk;

public interface TTImage {
    boolean isValid();

    String getImageUrl();
}

// Stand-in for the ad SDK's "not interested" dialog (com.bytedance.sdk.openadsdk.TTAdDislike).
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    void showDislikeDialog();

    void setDislikeInteractionCallback(DislikeInteractionCallback callback);

    interface DislikeInteractionCallback {
        void onSelected(int position, String value);

        void onCancel();
    }
}

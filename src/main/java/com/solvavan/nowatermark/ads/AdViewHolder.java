package com.solvavan.nowatermark.ads;

import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.solvavan.nowatermark.R;

import com.androidquery.AQuery;

/**
 * Native ad layout for the video mode. Its media is the SDK-provided view, placed in adContainer.
 */
public class AdViewHolder extends NativeAdHolder {
    private FrameLayout adContainer;

    public AdViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.titleView);
        descView = itemView.findViewById(R.id.descView);
        sourceView = itemView.findViewById(R.id.sourceView);
        adContainer = itemView.findViewById(R.id.adContainer);
        icon = itemView.findViewById(R.id.icon);
        actionButton = itemView.findViewById(R.id.actionButton);
    }

    @Override
    public void onBindPosition(int position) {

    }

    @Override
    protected void bindMedia(TTNativeAd ad, AQuery tracker) {
        // If the layout has no adContainer, only the shared text fields and icon are shown.
        if (adContainer == null) {
            return;
        }
        View adView = ad.getAdView();
        // The container is always cleared, so no earlier ad's media stays. A view that still has
        // a parent is then skipped, because addView would throw IllegalStateException.
        adContainer.removeAllViews();
        if (adView != null && adView.getParent() == null) {
            adContainer.addView(adView);
        }
    }
}

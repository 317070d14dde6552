/*
 * Holder for the group-image native ad layout, which loads the ad's first three images into the
 * left, center and right views through the shared AQuery tracker.
 */
package com.solvavan.nowatermark.ads;

import android.view.View;
import android.widget.ImageView;

import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.solvavan.nowatermark.R;

import com.androidquery.AQuery;

public class TripleImageHolder extends NativeAdHolder {
    private ImageView leftImage, centerImage, rightImage;

    public TripleImageHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.titleView);
        sourceView = itemView.findViewById(R.id.sourceView);
        descView = itemView.findViewById(R.id.descView);

        leftImage = itemView.findViewById(R.id.leftImage);
        centerImage = itemView.findViewById(R.id.centerImage);
        rightImage = itemView.findViewById(R.id.rightImage);
        icon = itemView.findViewById(R.id.icon);
        actionButton = itemView.findViewById(R.id.actionButton);
    }

    @Override
    public void onBindPosition(int position) {

    }

    /**
     * At least three images are needed. With two, nothing is loaded and all three views keep their
     * old content; with four, the fourth is ignored.
     */
    @Override
    protected void bindMedia(TTNativeAd ad, AQuery tracker) {
        if (ad.getImageList() == null || ad.getImageList().size() < 3) {
            return;
        }
        TTImage imageLeft = ad.getImageList().get(0);
        TTImage imageCenter = ad.getImageList().get(1);
        TTImage imageRight = ad.getImageList().get(2);

        // Each slot is checked on its own, so one invalid image leaves only that view unchanged
        // while the others still load.
        if (imageLeft != null && imageLeft.isValid()) {
            tracker.id(leftImage);
            tracker.image(imageLeft.getImageUrl());
        }
        if (imageCenter != null && imageCenter.isValid()) {
            tracker.id(centerImage);
            tracker.image(imageCenter.getImageUrl());
        }
        if (imageRight != null && imageRight.isValid()) {
            tracker.id(rightImage);
            tracker.image(imageRight.getImageUrl());
        }
    }
}

/*
 * Holder for the small-image native ad layout, showing the ad's first image beside the shared text
 * fields.
 */
package com.solvavan.nowatermark.ads;

import android.view.View;
import android.widget.ImageView;

import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.solvavan.nowatermark.R;

import com.androidquery.AQuery;

public class SingleImageAltHolder extends NativeAdHolder {
    private ImageView imageView;

    public SingleImageAltHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.titleView);
        sourceView = itemView.findViewById(R.id.sourceView);
        descView = itemView.findViewById(R.id.descView);
        imageView = itemView.findViewById(R.id.imageView);
        icon = itemView.findViewById(R.id.icon);
        actionButton = itemView.findViewById(R.id.actionButton);
    }

    @Override
    public void onBindPosition(int position) {

    }

    /**
     * Loads only the first image. A null or empty list, or an invalid first image, leaves
     * imageView as it was, so after rebinding it can still show an earlier ad's picture.
     */
    @Override
    protected void bindMedia(TTNativeAd ad, AQuery tracker) {
        if (ad.getImageList() == null || ad.getImageList().isEmpty()) {
            return;
        }

        TTImage image = ad.getImageList().get(0);
        if (image != null && image.isValid()) {
            tracker.id(imageView);
            tracker.image(image.getImageUrl());
        }
    }
}

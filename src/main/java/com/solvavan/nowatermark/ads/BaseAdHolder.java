/*
 * Base RecyclerView holder that records a data position and routes bind either to
 * NativeAdHolder.bindAd or to onBindPosition.
 */
package com.solvavan.nowatermark.ads;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeAd;

import com.androidquery.AQuery;

import java.util.Map;

public abstract class BaseAdHolder extends RecyclerView.ViewHolder {
    private int position;

    public BaseAdHolder(View itemView) {
        super(itemView);
    }

    public final int getDataPosition() {
        return position;
    }

    public abstract void onBindPosition(int position);

    public final void bind(int position, TTNativeAd ad, AQuery tracker, Activity activity,
                           Map<NativeAdHolder, TTAppDownloadListener> downloadListeners,
                           final Runnable dislikeCallback) {
        // Stored before dispatch, so getDataPosition() is current even when ad is null and nothing
        // else binds.
        this.position = position;
        // A NativeAdHolder never gets onBindPosition from here, and a null ad leaves its views
        // untouched. Any other holder gets onBindPosition with the stored position.
        if (this instanceof NativeAdHolder) {
            if (ad != null) {
                ((NativeAdHolder) this).bindAd(ad, tracker, activity, downloadListeners, dislikeCallback);
            }
        } else {
            onBindPosition(position);
        }
    }
}

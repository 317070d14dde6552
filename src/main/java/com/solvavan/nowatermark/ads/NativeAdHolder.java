/*
 * Shared binding for native ad rows. It fills title, description, source and icon, sets the action
 * button by interaction type, and wires the dislike dialog and click registration, then lets the
 * subclass draw media through bindMedia. Subclass constructors must fill the package-private
 * views, since this constructor only finds the dislike icon. A shared map from holder to download
 * listener marks which listener may still write to the button, so a holder rebound to a new ad
 * ignores progress from the old one.
 */
package com.solvavan.nowatermark.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.callback.ImageOptions;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.solvavan.nowatermark.R;

import com.androidquery.AQuery;

import com.solvavan.nowatermark.transfer.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class NativeAdHolder extends BaseAdHolder {
    TextView titleView, descView, sourceView;
    ImageView icon;
    Button actionButton;
    private ImageView dislikeView;

    NativeAdHolder(View itemView) {
        super(itemView);
        // The layout must contain dislikeIcon, because bindAd sets its click listener without a
        // null check.
        dislikeView = itemView.findViewById(R.id.dislikeIcon);
    }

    @Override
    public void onBindPosition(int position) {

    }

    /**
     * Creates a listener whose callbacks change the button only while it is the map's entry for
     * this holder, then attaches it to the ad and records it. For example, when this holder is
     * bound to download ad A, listener LA is stored. Rebinding to a landing-page ad removes that
     * entry, so a later LA.onDownloadActive sees isCurrent false and leaves the new label in
     * place.
     */
    private void bindDownloadListener(TTNativeAd currentAd,
                                      final Map<NativeAdHolder, TTAppDownloadListener> downloadListeners) {
        TTAppDownloadListener downloadListener = new TTAppDownloadListener() {
            // This compares by identity, so a newer listener stored for the same holder makes this
            // one stale.
            private boolean isCurrent() {
                return downloadListeners.get(NativeAdHolder.this) == this;
            }

            @Override
            public void onIdle() {
                if (!isCurrent()) {
                    return;
                }
                actionButton.setText("开始下载");
            }

            @Override
            @SuppressLint("SetTextI18n")
            public void onDownloadActive(long totalBytes, long currBytes,
                                         String fileName, String appName) {
                if (!isCurrent()) {
                    return;
                }
                actionButton.setText("下载中");
            }

            @Override
            @SuppressLint("SetTextI18n")
            public void onDownloadPaused(long totalBytes, long currBytes,
                                         String fileName, String appName) {
                if (!isCurrent()) {
                    return;
                }
                actionButton.setText("下载暂停");
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes,
                                         String fileName, String appName) {
                if (!isCurrent()) {
                    return;
                }
                actionButton.setText("重新下载");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName,
                                           String appName) {
                if (!isCurrent()) {
                    return;
                }
                actionButton.setText("点击安装");
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                if (!isCurrent()) {
                    return;
                }
                actionButton.setText("点击打开");
            }
        };
        currentAd.setDownloadListener(downloadListener);
        downloadListeners.put(this, downloadListener);
    }

    protected abstract void bindMedia(TTNativeAd ad, AQuery tracker);

    /**
     * Binds in a fixed order: dislike handling, click registration, text and icon, action button,
     * then subclass media. activity must be non-null, since the dislike click calls isFinishing on
     * it.
     */
    final void bindAd(final TTNativeAd ad, AQuery tracker, final Activity activity,
                      final Map<NativeAdHolder, TTAppDownloadListener> downloadListeners,
                      final Runnable dislikeCallback) {
        /** 使用getDislikeDialog()方法，可以设置对话框，自定义对不喜欢的原因 */
        final TTAdDislike dislikeDialog = ad.getDislikeDialog(activity);
        // Without a dialog, the dislike icon still gets a click listener, but clicking it does
        // nothing.
        if (dislikeDialog != null) {
            dislikeDialog.setDislikeInteractionCallback(new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onSelected(int position, String value) {
                    if (dislikeCallback != null) {
                        dislikeCallback.run();
                    }
                }

                @Override
                public void onCancel() {
                }
            });
        }
        dislikeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dislikeDialog != null && !activity.isFinishing()) {
                    dislikeDialog.showDislikeDialog();
                }
            }
        });

        List<View> clickViewList = new ArrayList<>();
        clickViewList.add(this.itemView);
        List<View> creativeViewList = new ArrayList<>();
        creativeViewList.add(actionButton);
        // The whole row counts as an ad click and the action button as a creative click, so the
        // root view must be a ViewGroup for this cast. The listener's callbacks are empty, so
        // clicks are handled by the SDK alone.
        ad.registerViewForInteraction((ViewGroup) this.itemView, clickViewList, creativeViewList,
                new TTNativeAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, TTNativeAd ttNativeAd) {
                    }

                    @Override
                    public void onAdCreativeClick(View view, TTNativeAd ttNativeAd) {

                    }

                    @Override
                    public void onAdShow(TTNativeAd ttNativeAd) {
                    }
                });

        titleView.setText(ad.getTitle());
        descView.setText(ad.getDescription());
        // A null source shows a fixed label instead of clearing the field.
        sourceView.setText(ad.getSource() == null ? "广告来源" : ad.getSource());
        TTImage image = ad.getIcon();

        // The icon is loaded only for a valid image; otherwise the icon view keeps whatever an
        // earlier bind set.
        if (image != null && image.isValid()) {
            ImageOptions options = new ImageOptions();
            tracker.id(icon);
            tracker.image(image.getImageUrl(), options);
        }

        Button button = actionButton;
        // Only a download ad records a current listener again, so an earlier one stops writing.
        downloadListeners.remove(this);
        int interactionType = ad.getInteractionType();
        switch (interactionType) {
            case TTAdConstant.INTERACTION_TYPE_DOWNLOAD:
                ad.setActivityForDownloadApp(activity);
                button.setVisibility(View.VISIBLE);
                bindDownloadListener(ad, downloadListeners);
                break;
            case TTAdConstant.INTERACTION_TYPE_DIAL:
                button.setVisibility(View.VISIBLE);
                button.setText("立即拨打");
                break;
            case TTAdConstant.INTERACTION_TYPE_LANDING_PAGE:
            case TTAdConstant.INTERACTION_TYPE_BROWSER:
                button.setVisibility(View.VISIBLE);
                button.setText("查看详情");
                break;
            // Unknown interaction types hide the button and show a toast; media is still bound
            // below.
            default:
                button.setVisibility(View.GONE);
                AppUtils.showToastText("交互类型异常");
        }
        bindMedia(ad, tracker);
    }
}

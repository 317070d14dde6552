/*
 * Wraps the ad SDK in a lazily created singleton that requests native, interaction express, feed,
 * reward video and splash ads, and reports results through an AdCallback or the caller's SDK
 * listener. init starts the SDK and sets initialized. Each load method first asks isAvailable, so
 * a load made before init, or on Android 10 and above where init does nothing, returns at once;
 * only loadRewardVideoAd reports that case. Loaded native ads go into the caller's container
 * through a NativeAdHolder subclass chosen by image mode.
 */
package com.solvavan.nowatermark.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.solvavan.nowatermark.R;

import com.androidquery.AQuery;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AdManager {
    private static volatile AdManager instance;
    /**
     * When true, isAvailable fails, so new loads stop and native or splash ads still in flight are
     * reported as errors.
     */
    private boolean disabled;
    /**
     * Set true only by init below Android 10, and never reset.
     */
    private boolean initialized;

    private AdManager() {

    }

    /**
     * Maps image mode to holder and layout: small to SingleImageAltHolder, large to
     * SingleImageHolder, group to TripleImageHolder and video to AdViewHolder. Any other mode
     * leaves holder null, so the container is left untouched even though the caller's onAdLoaded
     * has already fired.
     */
    private void bindNativeAd(Activity activity, ViewGroup container, TTNativeAd ad, AQuery tracker,
                              Map<NativeAdHolder, TTAppDownloadListener> downloadListeners,
                              Runnable dislikeCallback) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        NativeAdHolder holder = null;

        int imageMode = ad.getImageMode();
        if (imageMode == TTAdConstant.IMAGE_MODE_SMALL_IMG) {
            holder = new SingleImageAltHolder(inflater.inflate(R.layout.item_ad_small_image, container, false));
        } else if (imageMode == TTAdConstant.IMAGE_MODE_LARGE_IMG) {
            holder = new SingleImageHolder(inflater.inflate(R.layout.item_ad_large_image, container, false));
        } else if (imageMode == TTAdConstant.IMAGE_MODE_GROUP_IMG) {
            holder = new TripleImageHolder(inflater.inflate(R.layout.item_ad_triple_image, container, false));
        } else if (imageMode == TTAdConstant.IMAGE_MODE_VIDEO) {
            holder = new AdViewHolder(inflater.inflate(R.layout.item_ad_view, container, false));
        }

        if (holder != null) {
            container.setVisibility(View.VISIBLE);
            // Clearing first keeps a single ad in the container, so a reload replaces the earlier
            // one.
            container.removeAllViews();
            container.addView(holder.itemView);
            // Binding happens after the root is attached; bindAd registers this root view for
            // clicks and casts it to ViewGroup.
            holder.bindAd(ad, tracker, activity, downloadListeners, dislikeCallback);
        }
    }

    private static TTAdConfig buildConfig() {
        return new TTAdConfig.Builder()
                .appId("YOUR_APP_ID")
                .useTextureView(true)
                .appName("超级去水印")
                .titleBarTheme(1)
                .allowShowNotify(true)
                .allowShowPageWhenScreenLock(true)
                .debug(false)
                .directDownloadNetworkType((4), (3))
                .supportMultiProcess(false)
                .build();
    }

    private TTAdNative createAdNative(Context context) {
        return TTAdSdk.getAdManager().createAdNative(context);
    }

    /**
     * Double-checked locking: volatile makes the unlocked first read see a fully built instance,
     * and the second check stops two threads that both saw null from each creating one.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    /**
     * Requests one banner-type native ad and renders it into container. The AQuery tracker and the
     * holder-to-download-listener map are created per call; WeakHashMap keys let an entry drop
     * once its holder is unreachable. callback must be non-null, since every outcome calls it.
     */
    public void loadNativeAd(Activity activity, ViewGroup container,
                             String codeId, AdCallback callback) {
        if (!isAvailable()) {
            return;
        }
        AQuery tracker = new AQuery(activity);
        Map<NativeAdHolder, TTAppDownloadListener> downloadListeners = new WeakHashMap<>();
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(600, 257)
                .setNativeAdType(AdSlot.TYPE_BANNER)
                .setAdCount(1)
                .build();
        //请求广告，对请求回调的广告作渲染处理
        createAdNative(activity).loadNativeAd(adSlot, new TTAdNative.NativeAdListener() {
            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }

            @Override
            public void onNativeAdLoad(List<TTNativeAd> ads) {
                // A null or empty list becomes onError(-1, "empty"), the same report the caller
                // gets for a null first ad.
                if (ads == null || ads.size() == 0) {
                    callback.onError(-1, "empty");
                    return;
                }
                TTNativeAd ad = ads.get(0);
                // Checked again because setDisabled may have been called while the request was in
                // flight.
                if (ad == null || !isAvailable()) {
                    callback.onError(-1, "empty");
                    return;
                }
                callback.onAdLoaded();
                // Runs when a dislike reason is picked; it empties the container but leaves it
                // VISIBLE.
                Runnable dislikeCallback = new Runnable() {
                    @Override
                    public void run() {
                        // 点击不感兴趣后移除
                        container.removeAllViews();
                    }
                };
                bindNativeAd(activity, container, ad, tracker, downloadListeners, dislikeCallback);
            }
        });
    }

    /**
     * Requests one 300 by 300 interaction express ad and shows it over activity at once. Errors
     * and empty results are ignored, and nothing is shown if the activity is null or finishing
     * when the ad arrives.
     */
    public void loadInteractionAd(Activity activity, String codeId) {
        if (!isAvailable()) {
            return;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(300f, 300f)
                .setImageAcceptedSize(600, 600)
                .build();
        createAdNative(activity)
                .loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                    @Override
                    public void onError(int code, String message) {

                    }

                    @Override
                    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                        if (ads == null || ads.size() == 0) {
                            return;
                        }
                        TTNativeExpressAd ad = ads.get(0);
                        if (ad != null && activity != null && !activity.isFinishing()) {
                            ad.render();
                            ad.showInteractionExpressAd(activity);
                        }
                    }
                });
    }

    /**
     * Passes every SDK callback straight to listener; when the manager is unavailable, the
     * listener is never called.
     */
    public void loadFeedAd(Activity activity, String codeId, TTAdNative.FeedAdListener listener) {
        if (!isAvailable()) {
            return;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(220, 160)
                .setAdCount(1)
                .build();
        createAdNative(activity).loadFeedAd(adSlot, listener);

    }

    /**
     * Unlike the other loaders, an unavailable manager is reported as onError(-1, "no init") when
     * a callback is given. Past this check, the callback is used without null checks.
     */
    public void loadRewardVideoAd(Activity activity, String codeId, AdCallback callback) {
        if (!isAvailable()) {
            if (callback != null) {
                callback.onError(-1, "no init");
            }
            return;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(720, 1280)
                .setOrientation(TTAdConstant.VERTICAL)
                .setUserID("")
                .build();
        createAdNative(activity).loadRewardVideoAd(adSlot, new RewardVideoListener(this, callback, activity));
    }


    /**
     * Only below Android 10 (Q) does this start the SDK, request its permissions and set
     * initialized. On Q and above nothing happens, so every later load is skipped.
     */
    public void init(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            TTAdSdk.init(context, buildConfig());
            TTAdSdk.getAdManager().requestPermissionIfNecessary(context);
            initialized = true;
        }
    }

    /**
     * Loads one splash ad for a fixed code id into container, replacing its views. timeoutMs is
     * handed to the SDK, which reports expiry through onTimeout. Each interaction event is
     * forwarded to callback unchanged, so callback must be non-null.
     */
    public void loadSplashAd(Context context, final ViewGroup container, final AdCallback callback, int timeoutMs) {
        if (!isAvailable()) {
            return;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_SPLASH_CODE_ID")
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .build();
        createAdNative(context).loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int i, String s) {
                callback.onError(i, s);
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                // A null ad, or a manager disabled in the meantime, ends in onError(-1, ...), so
                // the caller does not wait.
                if (ad == null || !isAvailable()) {
                    callback.onError(-1, "load ad is null");
                    return;
                }
                //获取SplashView
                callback.onAdLoaded();
                View view = ad.getSplashView();
                container.removeAllViews();
                //把SplashView 添加到ViewGroup中
                container.addView(view);
                //设置开屏广告交互监听
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        callback.onAdClicked(view, type);
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        callback.onAdShow(view, type);
                    }

                    @Override
                    public void onAdSkip() {
                        callback.onAdSkip();
                    }

                    @Override
                    public void onAdTimeOver() {
                        callback.onAdTimeOver();
                    }
                });
            }
        }, timeoutMs);
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * True only once init has succeeded, ads are not disabled and the wall clock has reached the
     * fixed epoch-millisecond value. The clock is read on each call, so setting the device clock
     * back stops ads again.
     */
    public boolean isAvailable() {
        // 到达该时间点之前不展示广告
        long upgradeTime = 1610954757559L;
        return initialized && upgradeTime <= System.currentTimeMillis() && !disabled;
    }

    /**
     * Native loads call only onAdLoaded and onError, and splash uses all seven methods. Reward
     * video uses onAdLoaded, onError, onAdShow and onAdTimeOver, where onAdTimeOver means a
     * verified reward.
     */
    public interface AdCallback {
        void onAdLoaded();

        void onError(int code, String message);

        void onTimeout();

        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    /**
     * Shows the reward video as soon as it loads and turns playback events into AdCallback calls;
     * callback must be non-null.
     */
    static class RewardVideoListener implements TTAdNative.RewardVideoAdListener {
        final AdCallback callback;
        final Activity activity;

        RewardVideoListener(final AdManager manager, AdCallback callback, Activity activity) {
            this.callback = callback;
            this.activity = activity;
        }

        @Override
        public void onError(int code, String message) {
            callback.onError(code, message);
        }

        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
            // This is reported before the null check, so a null ad reaches the caller as
            // onAdLoaded followed by onError(0, null).
            callback.onAdLoaded();
            //请求广告信息，加载成功后再进行展示
            if (ad == null) {
                callback.onError(0, null);
                return;
            }
            //设置广告互动监听回调
            ad.setRewardAdInteractionListener(new RewardInteractionListener());
            //在获取到广告后展示
            if (activity != null && !activity.isFinishing()) {
                // The ad is shown only while the activity is alive; a null or finishing activity
                // drops the loaded ad with no further callback.
                ad.showRewardVideoAd(activity);
            }
        }

        /**
         * A verified reward becomes onAdTimeOver and the page showing becomes onAdShow(null, 0).
         * Closing, skipping, a play error or a failed verification each become onError(0, null).
         * Completion and bar clicks report nothing.
         */
        class RewardInteractionListener implements TTRewardVideoAd.RewardAdInteractionListener {

            //视频播放完成回调
            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onVideoError() {
                //视频播放失败回调
                callback.onError(0, null);
            }

            //视频播放关闭回调
            @Override
            public void onAdClose() {
                // Closing reports onError even after a verified reward, so a caller acting on
                // onError must check whether onAdTimeOver came first.
                callback.onError(0, null);
            }

            //视频播放页显示回调
            @Override
            public void onAdShow() {
                callback.onAdShow(null, 0);
            }

            //视频播放页点击回调
            @Override
            public void onAdVideoBarClick() {
            }

            //视频奖励验证回调，rewardVerify：是否有效，rewardAmount：奖励梳理，rewardName：奖励名称
            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                if (rewardVerify) {
                    callback.onAdTimeOver();
                } else {
                    callback.onError(0, null);
                }
            }

            //跳过视频回调
            @Override
            public void onSkippedVideo() {
                callback.onError(0, null);
            }
        }

        @Override
        public void onRewardVideoCached() {
        }


    }

    /**
     * Does nothing; it meets the non-null callback that native, splash and reward loads need.
     */
    public static class NoOpAdCallback implements AdCallback {
        @Override
        public void onAdLoaded() {

        }

        @Override
        public void onError(int code, String message) {

        }

        @Override
        public void onTimeout() {

        }

        @Override
        public void onAdClicked(View view, int type) {

        }

        @Override
        public void onAdShow(View view, int type) {

        }

        @Override
        public void onAdSkip() {

        }

        @Override
        public void onAdTimeOver() {

        }
    }
}

// Stand-in for the ad SDK's ad loader (com.bytedance.sdk.openadsdk.TTAdNative): there are no ads
// here, so every load answers at once, on the caller's thread, through its listener's onError.
package com.bytedance.sdk.openadsdk;

import android.util.Log;

import java.util.List;

public class TTAdNative {
    private static final int NO_AD_CODE = -1;
    private static final String NO_AD_MESSAGE = "no ad";
    private static final String TAG = "TTAdNative";

    TTAdNative() {
    }

    /**
     * Calls onError at once on the caller's thread and never the load callback; the SDK instead
     * requests ads over the network and answers later, possibly with ads.
     */
    public void loadNativeAd(AdSlot adSlot, NativeAdListener listener) {
        log("native", adSlot);
        listener.onError(NO_AD_CODE, NO_AD_MESSAGE);
    }

    public void loadInteractionExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        log("interaction express", adSlot);
        listener.onError(NO_AD_CODE, NO_AD_MESSAGE);
    }

    public void loadFeedAd(AdSlot adSlot, FeedAdListener listener) {
        log("feed", adSlot);
        listener.onError(NO_AD_CODE, NO_AD_MESSAGE);
    }

    public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
        log("reward video", adSlot);
        listener.onError(NO_AD_CODE, NO_AD_MESSAGE);
    }

    /**
     * timeoutMs is ignored and onTimeout is never called here, unlike the SDK.
     */
    public void loadSplashAd(AdSlot adSlot, SplashAdListener listener, int timeoutMs) {
        log("splash", adSlot);
        listener.onError(NO_AD_CODE, NO_AD_MESSAGE);
    }

    private static void log(String kind, AdSlot adSlot) {
        Log.i(TAG, "no " + kind + " ad for " + adSlot.codeId);
    }

    public interface NativeAdListener {
        void onError(int code, String message);

        void onNativeAdLoad(List<TTNativeAd> ads);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }
}

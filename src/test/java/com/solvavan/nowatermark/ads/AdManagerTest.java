/*
 * Covers the behaviour ads show in this test environment, share event logging, and the reuse of an
 * ad view holder. The first test opens ShareActivity on an image with one image target. It checks
 * that no native ad view is added and that a reward ad request fails at once with code -1 and "no
 * init", with nothing logged under TTAdNative. Clicking the target must log a share_to event under
 * the MobclickAgent tag. The second test binds an ad view holder twice to check that media from
 * the first binding is dropped.
 */
package com.solvavan.nowatermark.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.TestSupport;
import com.solvavan.nowatermark.activity.ShareActivity;
import com.solvavan.nowatermark.transfer.ShareManagerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Proxy;

public class AdManagerTest extends TestSupport {
    @Test
    public void noAdsFromQOnAndShareEventLogged() throws Exception {
        // A single image target means the grid shows one cell and no "more" cell.
        ShareManagerTest.addTarget("app.a", "app.a.Send", "A", "image/*");
        File image = TestSupport.image(App.instance.getOutputDirectory(), "shot.png");
        Intent intent = new Intent(App.instance, ShareActivity.class)
                .putExtra("path", image.getPath()).putExtra("isVideo", false);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.nativeAdView)).getChildCount());
        // A one-element array lets the anonymous callback hand back its result, since captured
        // locals must be effectively final.
        String[] answer = new String[1];
        AdManager.getInstance().loadRewardVideoAd(activity, "reward", new AdManager.NoOpAdCallback() {
            @Override
            public void onError(int code, String message) {
                answer[0] = code + " " + message;
            }
        });
        // Asserted right after the call, so the error callback ran before loadRewardVideoAd
        // returned.
        assertEquals("-1 no init", answer[0]);
        assertTrue(ShadowLog.getLogsForTag("TTAdNative").isEmpty());

        ViewGroup targets = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.facebook)).getChildAt(0);
        TestSupport.waitFor(() -> targets.getChildCount() == 1);
        targets.getChildAt(0).performClick();
        String events = ShadowLog.getLogsForTag("MobclickAgent").toString();
        // The logged event must carry the target's label "A", and its path value starts with the
        // extension ".png" rather than the full path.
        assertTrue(events, events.contains("event share_to") && events.contains("label=A") && events.contains("path=.png"));
    }

    @Test
    public void reboundVideoAdHolderKeepsNoOldMedia() {
        // The layout is inflated with no parent, and adContainer is the view that bindMedia fills.
        View item = LayoutInflater.from(App.instance).inflate(R.layout.ad_feed_item_video, null);
        ViewGroup container = item.findViewById(R.id.adContainer);
        AdViewHolder holder = new AdViewHolder(item);
        // An ad whose view is present puts one child in the container, and a rebinding whose ad
        // returns null must leave the container empty.
        holder.bindMedia(videoAd(new View(App.instance)), null);
        assertEquals(1, container.getChildCount());
        holder.bindMedia(videoAd(null), null);
        assertEquals(0, container.getChildCount());
    }

    /**
     * Every method of the proxy returns adView, so it suits only calls that expect a View or
     * another reference type; a method with a primitive return type would throw when called.
     */
    private static TTNativeAd videoAd(View adView) {
        return (TTNativeAd) Proxy.newProxyInstance(TTNativeAd.class.getClassLoader(),
                new Class<?>[]{TTNativeAd.class}, (proxy, method, args) -> adView);
    }
}

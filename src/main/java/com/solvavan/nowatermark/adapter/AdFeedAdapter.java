/*
 * Base RecyclerView adapter that can place one feed ad ahead of a subclass's data items. The
 * constructor asks AdManager for a feed ad. When one arrives, feedAd is set, the grid span lookup
 * is rebuilt so the ad fills a whole row, and the list is redrawn. While feedAd is set, the item
 * count, view types and bound positions all shift by one. Ad view types 1 to 4 are built here, and
 * type 0 goes to the subclass through createBaseViewHolder. Holders receive refreshRunnable, so
 * they can drop the ad and redraw the list without it.
 */
package com.solvavan.nowatermark.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.ads.AdManager;
import com.solvavan.nowatermark.ads.AdViewHolder;
import com.solvavan.nowatermark.ads.BaseAdHolder;
import com.solvavan.nowatermark.ads.NativeAdHolder;
import com.solvavan.nowatermark.ads.SingleImageAltHolder;
import com.solvavan.nowatermark.ads.SingleImageHolder;
import com.solvavan.nowatermark.ads.TripleImageHolder;

import com.androidquery.AQuery;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class AdFeedAdapter extends RecyclerView.Adapter<BaseAdHolder> {
    /**
     * Shared with subclasses so they can inflate their own item layouts.
     */
    LayoutInflater inflater;
    /**
     * The loaded ad, or null when none is shown. Every count, view type and position mapping here
     * depends on it.
     */
    private TTFeedAd feedAd;
    /**
     * Download listeners kept per ad holder. The weak keys let an entry go once its holder is no
     * longer referenced elsewhere.
     */
    private Map<NativeAdHolder,TTAppDownloadListener> downloadListeners = new
            WeakHashMap<>();
    /**
     * Handed to every holder at bind. Running it removes the ad, restores one-span items and
     * redraws all rows.
     */
    private Runnable refreshRunnable =new Runnable(){
        @Override
        public void run() {
            feedAd = null;
            refreshSpanSizeLookup();
            notifyDataSetChanged();
        }
    };
    Activity activity;
    private RecyclerView recyclerView;
    /**
     * One AQuery tied to the activity, passed to every holder at bind.
     */
    private AQuery adTracker;

    AdFeedAdapter(Activity activity,String codeId) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        adTracker = new AQuery(activity);
        // A null codeId skips loading, so the adapter shows only base items.
        if(codeId != null) {
            AdManager.getInstance().loadFeedAd(
                    activity,
                    codeId,
                    new TTAdNative.FeedAdListener() {
                        @Override
                        public void onError(int i, String s) {

                        }

                        @Override
                        public void onFeedAdLoad(List<TTFeedAd> list) {
                            // Only the first ad in the list is used. An empty list, a null first
                            // entry, or one whose image mode has no ad layout (view type 0 at
                            // position 0), leaves the adapter without an ad.
                            if (list != null && !list.isEmpty()) {
                                feedAd = list.get(0);
                                if (feedAd != null && getItemViewType(0) == 0) feedAd = null;
                                if (feedAd == null) return;
                                refreshSpanSizeLookup();
                                notifyDataSetChanged();
                            }
                        }
                    });
        }
    }

    // While an ad is shown, the item at position 0 spans the whole grid row.
    private void refreshSpanSizeLookup() {
        // Does nothing until the adapter is attached, and sets the lookup only on a
        // GridLayoutManager.
        if(recyclerView==null) return;
        RecyclerView.LayoutManager l =recyclerView.getLayoutManager();
        if(l instanceof GridLayoutManager) {
            final GridLayoutManager layoutManager = (GridLayoutManager) l;
            // Without an ad, position 0 takes one span like every other row. With an ad in a
            // 3-span grid, position 0 takes 3 spans and each other item takes 1.
            final int spanCount = feedAd == null? 1:layoutManager.getSpanCount();
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position == 0? spanCount : 1;
                }
            });
        }

    }

    /**
     * The number of data items, not counting the ad.
     */
    abstract int getBaseItemCount();

    /**
     * Called only for view type 0, which covers every data row.
     */
    abstract BaseAdHolder createBaseViewHolder(ViewGroup parent, int viewType);

    @Override
    public final void onBindViewHolder(BaseAdHolder holder, int position) {
        if(feedAd == null) {
            // Without an ad, adapter and data positions match and holders get a null ad.
            holder.bind(position, null, adTracker, activity,downloadListeners, refreshRunnable);
        } else {
            // The ad occupies position 0, so data positions are shifted by one.
            holder.bind(position - 1, feedAd, adTracker, activity,
                    downloadListeners, refreshRunnable);
        }
    }

    @Override
    public final int getItemCount() {
        // For example, 5 data items plus an ad give 6 rows, and row 3 binds data position 2.
        return feedAd == null ? getBaseItemCount() : 1 + getBaseItemCount();
    }

    @Override
    public final int getItemViewType(int position) {
        // Type 0 is a data row. Types 1 to 4 are ad layouts and appear only at position 0.
        if (feedAd == null) return 0;
        if (position == 0) {
            // The ad's image mode selects the ad layout.
            if (feedAd.getImageMode() == TTAdConstant.IMAGE_MODE_SMALL_IMG) return 2;
            if (feedAd.getImageMode() == TTAdConstant.IMAGE_MODE_LARGE_IMG) return 3;
            if (feedAd.getImageMode() == TTAdConstant.IMAGE_MODE_GROUP_IMG) return 1;
            if (feedAd.getImageMode() == TTAdConstant.IMAGE_MODE_VIDEO) return 4;
        }
        return 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Stored so refreshSpanSizeLookup can reach the layout manager.
        this.recyclerView = recyclerView;
    }

    @Override
    public final BaseAdHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        // Ad types map to layouts: 1 is group images, 2 is the alternate large image, 3 is the
        // large image and 4 is video. Any other type is a data row built by the subclass.
        if (1 == viewType) return new TripleImageHolder(inflater.inflate(R.layout.ad_feed_item_group_img, parent, false));
        if (2 == viewType) return new SingleImageAltHolder(inflater.inflate(R.layout.ad_feed_item_large_img_alt, parent, false));
        if (3 == viewType) return new SingleImageHolder(inflater.inflate(R.layout.ad_feed_item_large_img, parent, false));
        if (4 == viewType) return new AdViewHolder(inflater.inflate(R.layout.ad_feed_item_video, parent, false));
        return createBaseViewHolder(parent, viewType);
    }
}

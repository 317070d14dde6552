/*
 * Fills a grid of video cards from a VideoListManager, placed after the optional AdFeedAdapter ad
 * row. Each card shows a cover loaded from the video file and the video's duration. Card height is
 * fixed at a quarter of the screen width, and a tap goes to an OnItemClickListener along with the
 * holder's data position.
 */
package com.solvavan.nowatermark.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.data.VideoListManager;
import com.solvavan.nowatermark.ads.BaseAdHolder;

import java.io.File;

public class CardAdapter extends AdFeedAdapter {
    private int cardHeight;
    private VideoListManager  cardData;
    private OnItemClickListener listener;

    public CardAdapter(Activity activity, VideoListManager cardData) {
        // Passing a code id makes the base class request an ad for this list.
        super(activity, "VIDEO_LIST_FEED_AD_CODE_ID");
        this.cardData = cardData;
        // A quarter of the screen width, for example 270 px on a screen 1080 px wide.
        cardHeight = App.instance.screenWidth / 4;
    }

    @Override
    int getBaseItemCount() {
        return cardData.getCount();
    }

    @Override
    BaseAdHolder createBaseViewHolder(ViewGroup parent, int viewType) {
        CardView cardView = (CardView) inflater.inflate(R.layout.item_home_video, parent, false);
        // Only the first child is resized. CardView is a FrameLayout, so its children carry
        // FrameLayout.LayoutParams.
        View child = cardView.getChildAt(0);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) child.getLayoutParams();
        layoutParams.height = cardHeight;
        child.setLayoutParams(layoutParams);
        return new CardViewHolder(cardView);
    }

    class CardViewHolder extends BaseAdHolder {
        TextView titleView;
        ImageView coverView;

        CardViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.video_name);
            coverView = itemView.findViewById(R.id.video_cover);
            // clickListener is declared below, but field initializers run right after super
            // returns, so it is already set here.
            itemView.setOnClickListener(clickListener);
        }

        @Override
        public void onBindPosition(int position) {
            VideoListManager.VideoItem videoItem = cardData.getItem(position);
            // The title view shows the duration text, not the file name.
            titleView.setText(videoItem.getDurationText());
            Glide.with(activity).load(new File(videoItem.getPath())).into(coverView);
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onItemClick(v,getDataPosition());
                }
            }
        };
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}

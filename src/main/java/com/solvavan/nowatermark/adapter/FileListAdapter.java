/*
 * Lists every file held by the VideoManager singleton as a card showing a thumbnail, name,
 * duration and size, placed after the optional AdFeedAdapter ad row. Each holder builds five click
 * listeners once and attaches them to the card and its four buttons. Each tap is forwarded to a
 * FileActionListener with the holder's data position, and taps are dropped while no listener is
 * set.
 */
package com.solvavan.nowatermark.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.data.VideoManager;
import com.solvavan.nowatermark.ads.BaseAdHolder;

import java.io.File;

public class FileListAdapter extends AdFeedAdapter {
    private VideoManager fileManager;
    private FileActionListener listener;

    /**
     * Callbacks for the row actions. Each one gets the data position, and onEdit also gets the
     * tapped view.
     */
    public interface FileActionListener{
        void onEdit(View view, int pos);
        void onRename(int pos);
        void onShare(int pos);
        void onDelete(int pos);
        void onPreview(int pos);
    }

    public FileListAdapter(Activity activity) {
        // Passing a code id makes the base class request a feed ad for this list.
        super(activity,  "FILE_LIST_FEED_AD_CODE_ID");
        // Rows come from the shared VideoManager instance, and the count is read from it each time
        // the adapter asks.
        fileManager = VideoManager.getInstance();
    }

    @Override
    int getBaseItemCount() {
        return fileManager.getCount();
    }

    @Override
    BaseAdHolder createBaseViewHolder(ViewGroup parent, int viewType) {
        return new FileViewHolder(inflater.inflate(R.layout.item_file_card, parent, false));
    }

    class FileViewHolder extends BaseAdHolder{
        ImageView thumbnailView;
        TextView nameView;
        TextView durationView;
        TextView dateView;
        ImageView  shareButton;
        ImageView renameButton;
        ImageView editButton;
        ImageView deleteButton;

        FileViewHolder(View itemView) {
            super(itemView);
            // previewListener is a field initializer and runs right after super returns, so it is
            // already set here. A tap anywhere on the row asks for a preview.
            itemView.setOnClickListener(previewListener);
            thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
            nameView = (TextView) itemView.findViewById(R.id.name);
            durationView = (TextView) itemView.findViewById(R.id.duration);
            renameButton = (ImageView) itemView.findViewById(R.id.play);
            dateView = (TextView) itemView.findViewById(R.id.date);
            shareButton = (ImageView)itemView.findViewById(R.id.share);
            deleteButton = (ImageView) itemView.findViewById(R.id.delete);
            editButton = (ImageView) itemView.findViewById(R.id.edit);
        }

        @Override
        public void onBindPosition(int position) {
            VideoManager.VideoFile file = fileManager.getFile(position);
            // Glide loads the thumbnail directly from the video file's path.
            Glide.with(activity).load(new File(file.getPath())).into(thumbnailView);
            nameView.setText(file.getFileName());
            durationView.setText(file.getDurationText());
            // A VideoFile has no date, so the date field shows the size.
            dateView.setText(file.getSizeText());
            // The same listener objects are attached again on every bind. They read the position
            // only when tapped, so a recycled holder reports its current row.
            renameButton.setOnClickListener(renameListener);
            shareButton.setOnClickListener(shareListener);
            deleteButton.setOnClickListener(deleteListener);
            editButton.setOnClickListener(editListener);
        }

        View.OnClickListener previewListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The FileActionListener is looked up at tap time, so one set after binding still
                // receives taps. The four listeners below follow the same rule.
                if(listener != null){
                    listener.onPreview(getDataPosition());
                }
            }
        };

        View.OnClickListener shareListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onShare(getDataPosition());
                }
            }
        };

        View.OnClickListener renameListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onRename(getDataPosition());
                }
            }
        };

        View.OnClickListener deleteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onDelete(getDataPosition());
                }
            }
        };

        View.OnClickListener editListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    // Passes the tapped edit button along with the position.
                    listener.onEdit(v,getDataPosition());
                }
            }
        };
    }

    public void setListener(FileActionListener listener) {
        this.listener = listener;
    }
}

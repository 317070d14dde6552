/*
 * Shows the folders of a VideoListManager as rows with a name, a file count and a cover taken from
 * the folder's first file. There is no ad row, so adapter positions are folder indexes. A tap goes
 * to an OnItemClickListener with getAdapterPosition.
 */
package com.solvavan.nowatermark.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.data.VideoListManager;
import com.solvavan.nowatermark.transfer.AppUtils;

import java.io.File;

public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> {
    private Activity activity;
    private LayoutInflater inflater;
    private VideoListManager groupData;
    private OnItemClickListener listener;

    public GroupAdapter(Activity  activity, VideoListManager  groupData){
        this.activity = activity;
        this.groupData = groupData;
        this.inflater = LayoutInflater.from(activity);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        // Binding is handed to the holder, which reads the folder at the same index.
        holder.onBindPosition(position);
    }

    @Override
    public int getItemCount() {
        // One row per folder.
        return groupData.getFolderCount();
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupViewHolder(inflater.inflate(R.layout.item_group, parent, false));
    }

    class GroupViewHolder extends RecyclerView.ViewHolder{
        ImageView coverView;
        TextView titleView;
        TextView countView;

        GroupViewHolder(View itemView) {
            super(itemView);
            coverView = (ImageView) itemView.findViewById(R.id.icon_group);
            titleView = (TextView) itemView.findViewById(R.id.group_name);
            countView = (TextView) itemView.findViewById(R.id.group_count);
            // The listener field is read at tap time, so a listener set after the holders exist is
            // still used.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the
                        // holder has no current position, and that value is passed on unchanged.
                        listener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }

        void onBindPosition(int position) {
            // Runs again each time a holder is recycled, so the title, the count and the cover are
            // overwritten on every bind.
            VideoListManager.VideoFolder videoFolder = groupData.getFolder(position);
            titleView.setText(videoFolder.getName());
            int count = videoFolder.getFiles().size();
            // The count text is the file count followed by a string resource, for example 3 files
            // gives "3" plus that text.
            String countText = count + AppUtils.getStringById(R.string.plzurl);
            countView.setText(countText);
            // An empty folder has no file to take a cover image from, so the cover this holder
            // showed before is cleared.
            if (count > 0) {
                Glide.with(activity).load(new File(videoFolder.getFiles().get(0).getPath())).into(coverView);
            } else {
                Glide.with(activity).clear(coverView);
            }
        }
    }
}

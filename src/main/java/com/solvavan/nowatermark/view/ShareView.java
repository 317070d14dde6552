/*
 * Shows share targets for a file as a four-column grid. ShareManager builds and handles the list.
 * Once there are more than maxCount + 1 targets, only the first maxCount are shown, followed by a
 * "more" cell that opens ShareDialog. Tapping a target or a dialog item shares through
 * ShareManager and then finishes the activity, so setActivity must be called before any tap. The
 * grid is empty until setShareFile is called.
 */
package com.solvavan.nowatermark.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.dialog.ShareDialog;
import com.solvavan.nowatermark.transfer.ShareManager;

import java.util.List;

public class ShareView extends FrameLayout {
    private ShareManager shareHelper;
    PackageManager packageManager;

    RecyclerView shareList;
    private List<ResolveInfo> shareTargets;
    /**
     * True when the target list is too long to show in full. Only setShareFile recalculates it.
     */
    private boolean overLimit;
    private int maxCount = 3;
    Activity activity;

    public ShareView(Context context) {
        super(context);
        init();
    }

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Constructors run init before any setter, so ShareManager always starts with the default
        // count of 3 and is updated later by setMaxCount.
        shareHelper = new ShareManager(maxCount);
        Context context = getContext();
        packageManager = context.getPackageManager();
        shareList = new RecyclerView(context);
        shareList.setHasFixedSize(true);
        shareList.setLayoutManager(new GridLayoutManager(context, 4));
        addView(shareList);
        // The adapter reads this list from ShareManager, and setShareFile refreshes it after
        // buildTargetList.
        shareTargets = shareHelper.getResolveInfos();
        shareList.setAdapter(new ShareAdapter());
    }

    public void showShareDialog() {
        ShareDialog dialog = new ShareDialog(activity, shareHelper, maxCount);
        dialog.setItemClickListener(new ShareDialog.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                activity.finish();
            }
        });
        dialog.show();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * overLimit is not recalculated here. Calling this after setShareFile leaves the grid sized
     * for the old count until the next setShareFile.
     */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        shareHelper.setMaxShareCount(maxCount);
    }

    public void setShareFile(String path, String type) {
        shareHelper.addShareFile(path, type);
        shareHelper.buildTargetList(packageManager);
        // A "more" cell appears only when it would hide at least two targets. With maxCount 3,
        // four targets are all shown, and five show three plus "more".
        overLimit = shareTargets.size() > maxCount + 1;
        shareList.getAdapter().notifyDataSetChanged();
    }

    /**
     * After a rename: the targets already listed, and the "more" dialog, share this path.
     */
    public void replaceShareFile(String path) {
        shareHelper.replaceShareFile(path);
    }

    private class ShareAdapter extends RecyclerView.Adapter<ShareItemHolder> {
        LayoutInflater inflater;

        ShareAdapter() {
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public ShareItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = inflater.inflate(R.layout.share_item, parent, false);
            return new ShareItemHolder(root);
        }

        @Override
        public void onBindViewHolder(final ShareItemHolder holder, int position) {
            // When the list is over the limit, the cell at index maxCount is the "more" cell,
            // since getItemCount stops at maxCount + 1.
            if (position >= maxCount && overLimit) {
                holder.icon.setImageResource(R.drawable.ic_more);
                holder.label.setText(R.string.more);
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showShareDialog();
                    }
                });
            } else {
                ResolveInfo share = shareTargets.get(position);
                holder.icon.setImageDrawable(share.loadIcon(packageManager));
                final String label = share.loadLabel(packageManager).toString();
                holder.label.setText(label);
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the adapter position at tap time instead of capturing the bound
                        // one, so the index matches the list as it is now.
                        int position = holder.getAdapterPosition();
                        shareHelper.shareToTarget(getContext(), position, label);
                        activity.finish();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            if (overLimit) {
                return maxCount + 1;
            }
            return shareTargets.size();
        }
    }

    private class ShareItemHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView label;

        ShareItemHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.icon);
            label = itemView.findViewById(R.id.title);
        }
    }
}

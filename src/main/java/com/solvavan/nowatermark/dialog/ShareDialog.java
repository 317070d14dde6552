/*
 * Grid dialog listing share targets resolved by a ShareManager, with an icon and a label for each.
 * Tapping a target asks the manager to share to it, dismisses the dialog, then tells the optional
 * listener. One constructor takes an already built manager plus an offset that hides leading
 * targets; the other builds a manager for a single file itself and keeps offset at 0. The adapter
 * reads apps and offset when rows are counted or bound, not when it is created, so it sees the
 * values assigned after super() returns even though bindViews runs inside super().
 */
package com.solvavan.nowatermark.dialog;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.transfer.AppUtils;
import com.solvavan.nowatermark.transfer.ShareManager;

import java.util.List;

public class ShareDialog extends BaseDialog<Integer> {

    private ShareManager shareHelper;
    private PackageManager packageManager;
    private List<ResolveInfo> apps;
    private ItemClickListener itemClickListener;
    // Number of leading entries of the app list that are not shown
    private int offset;

    public ShareDialog(Activity activity, ShareManager shareHelper, int offset) {
        super(activity, R.string.share);
        this.shareHelper = shareHelper;
        this.offset = offset;

        packageManager = this.activity.getPackageManager();
        loadApps();
    }

    public ShareDialog(Activity activity, String sharePath, String fileName) {
        super(activity, R.string.share);
        // Registers the one file, builds targets from the package manager, and only then copies
        // the resolved list into apps.
        shareHelper = new ShareManager();
        shareHelper.addShareFile(sharePath, fileName);
        packageManager = this.activity.getPackageManager();
        shareHelper.buildTargetList(packageManager);
        loadApps();
    }

    /**
     * Takes the manager's resolved targets as they are; the offset is applied later, by the
     * adapter.
     */
    private void loadApps() {
        apps = shareHelper.getResolveInfos();
    }

    @Override
    protected void bindViews(View root) {
        RecyclerView recyclerView = root.findViewById(R.id.rv_share);
        recyclerView.setHasFixedSize(true);
        // Four targets per row.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 4);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new AppAdapter());
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_share;
    }

    @Override
    protected int getThemeId() {
        return R.style.CommonDialogTheme;
    }

    @Override
    protected void setupWindow() {
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = window.getAttributes();
        // Height wraps the grid; width comes from a dimension.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = AppUtils.getDimensionPixelSize(R.dimen.dialog_min_width2);
        window.setAttributes(lp);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Maps adapter position p to apps[p + offset]: with 10 targets and offset 2 it reports 8
     * cells, and cell 0 shows apps[2].
     */
    private class AppAdapter extends RecyclerView.Adapter<AppViewHolder> {
        LayoutInflater inflater = LayoutInflater.from(activity);
        @Override
        public void onBindViewHolder(final AppViewHolder holder, int position) {
            ResolveInfo resolveInfo = apps.get(position + offset);
            holder.icon.setImageDrawable(resolveInfo.loadIcon(packageManager));
            final String label = resolveInfo.loadLabel(packageManager).toString();
            holder.label.setText(label);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time rather than using the bound one; the
                    // manager gets the shifted index and the listener gets the unshifted one.
                    int index = holder.getAdapterPosition();
                    shareHelper.shareToTarget(activity, index + offset, label);
                    dismiss();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, index);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return apps.size() - offset;
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = inflater.inflate(R.layout.item_share, parent, false);
            return new AppViewHolder(root);
        }
    }

    private class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView label;
        AppViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            label = itemView.findViewById(R.id.tv_label);
        }
    }

    public interface ItemClickListener {
        void onItemClick(View item, int position);
    }
}

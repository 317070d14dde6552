/*
 * Builds the settings screen once, when its view is created. It shows the folder that holds new
 * videos, the app version and the total size of the temp directory. It also shows a wifi-only
 * switch tied to the download manager, and it loads a native ad into its container. Taps go to the
 * update check, cache clearing, the feedback screen or joining a QQ group, with a clipboard
 * fallback for the group. cacheItem is kept as a field so that clearing can reset its size text.
 */
package com.solvavan.nowatermark.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.data.RemoteConfig;
import com.solvavan.nowatermark.ads.AdManager;
import com.solvavan.nowatermark.data.download.DownloadManager;
import com.solvavan.nowatermark.transfer.AppUtils;
import com.solvavan.nowatermark.transfer.FileUtils;
import com.solvavan.nowatermark.view.SettingsItemView;

import java.io.File;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    private SettingsItemView versionItem;
    private SettingsItemView cacheItem;
    /**
     * Bytes summed over the entries directly inside the temp directory, measured only once in
     * initViews.
     */
    private long cacheSize;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        TextView pathTv = view.findViewById(R.id.tv_path);
        // Shows the parent folder of a freshly generated video path, which is where new videos go,
        // not the file itself.
        pathTv.setText(new File(App.createVideoPath()).getParentFile().getAbsolutePath());

        versionItem = view.findViewById(R.id.item_version);
        versionItem.setOnClickListener(this);
        // The version name gets a "v" prefix, so a name of 1.2 shows as v1.2.
        versionItem.setValueText("v" + App.instance.getVersionName());

        cacheItem = view.findViewById(R.id.item_cache);
        File cacheDir = App.instance.getTempDirectory();
        if (cacheDir.exists()) {
            // A folder's own length is not the size of what it holds: its files are added up.
            cacheSize = 0L;
            for (File file : cacheDir.listFiles()) {
                cacheSize += file.length();
            }
        } else {
            cacheSize = 0L;
        }
        cacheItem.setValueText(FileUtils.formatSize(cacheSize));
        // Clicks are wired only when there is something to clear; a missing directory or a size of
        // zero leaves the row inert.
        if (cacheSize > 0) {
            cacheItem.setOnClickListener(this);
        }

        View feedback = view.findViewById(R.id.item_feedback);
        feedback.setOnClickListener(this);

        View joinQQ = view.findViewById(R.id.item_join_qq);
        joinQQ.setOnClickListener(this);

        SwitchCompat sw = view.findViewById(R.id.sw_wifi_only);
        // The switch starts from the manager's current value and writes each toggle straight back,
        // so the manager holds the setting.
        sw.setChecked(DownloadManager.getInstance().isOnlyWifi());
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DownloadManager.getInstance().setOnlyWifi(isChecked);
            }
        });

        FrameLayout adContainer = view.findViewById(R.id.ad_container);
        AdManager.getInstance().loadNativeAd(getActivity(), adContainer, "YOUR_AD_SLOT_ID", new AdManager.NoOpAdCallback());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_version:
                checkUpdate();
                break;
            case R.id.item_cache:
                clearCache();
                break;
            case R.id.item_feedback:
                sendFeedback();
                break;
            case R.id.item_join_qq:
                // A false return means the group could not be opened. The group number is then
                // copied to the clipboard and a toast says so.
                if (!AppUtils.joinQqGroup(getActivity(), "YOUR_QQ_GROUP_KEY")) {
                    AppUtils.copyToClipboard("qq", getString(R.string.qq_group_num));
                    AppUtils.showToast(R.string.no_support_and_copy);
                }
                break;
        }
    }

    private void clearCache() {
        // Deletes the whole temp directory recursively. On failure there is no toast and the old
        // size text stays; the row stays clickable in either case, so a later tap runs the delete
        // again.
        boolean success = FileUtils.deleteRecursive(App.instance.getTempDirectory());
        if (success) {
            AppUtils.showToast(R.string.clear_ok);
            cacheItem.setValueText(FileUtils.formatSize(0L));
        }
    }

    private void sendFeedback() {
        FeedbackAPI.openFeedbackActivity();
    }

    private void checkUpdate() {
        RemoteConfig.checkUpdate(getActivity());
    }
}

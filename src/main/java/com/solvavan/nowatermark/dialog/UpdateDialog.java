/*
 * Shows an available app version with its release notes and an update button that opens the
 * download URL through an ACTION_VIEW intent. When the installed version code is below the
 * version's minimum, the update is forced. A forced dialog has no close button, cannot be
 * dismissed by back press or an outside touch, and also finishes the host activity when update is
 * tapped.
 */
package com.solvavan.nowatermark.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.update.VersionInfo;
import com.solvavan.nowatermark.transfer.AppUtils;

public class UpdateDialog extends BaseDialog<VersionInfo> implements View.OnClickListener {

    private boolean forceUpdate;
    public UpdateDialog(Activity activity, VersionInfo versionInfo) {
        super(activity, versionInfo);
    }

    @Override
    protected void bindViews(View root) {
        // The title formats the version name into a string resource, and the memo fills the
        // description.
        String memo = data.getMemo();
        ((TextView)root.findViewById(R.id.tv_title)).setText(AppUtils.getString(R.string.new_version_found, data.getVersionName()));
        ((TextView)root.findViewById(R.id.tv_desc)).setText(memo);
        root.findViewById(R.id.btn_update).setOnClickListener(this);
        View dismissButton = root.findViewById(R.id.btn_close);
        // The installed version is below the minimum supported one: the dialog can't be dismissed
        forceUpdate = data.getMinVersionCode() > App.instance.getVersionCode();

        // These cancelable settings are made in bindViews, which runs after setupWindow in the
        // base constructor, so they are the ones in effect. Example: minimum 12 and installed 10
        // gives a forced dialog, while minimum 10 and installed 10 gives a closable one, since the
        // test is strictly greater.
        if (forceUpdate) {
            dismissButton.setVisibility(View.GONE);
            dismissButton.setOnClickListener(null);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        } else {
            dismissButton.setVisibility(View.VISIBLE);
            dismissButton.setOnClickListener(this);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_update;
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
        window.setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_update:
                // The intent is started only when the activity is not finishing; otherwise the tap
                // does nothing and the dialog stays open.
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(data.getDownloadUrl()));
                    activity.startActivity(intent);
                    dismiss();
                    if (forceUpdate) {
                        activity.finish();
                    }
                }
                break;
            case R.id.btn_close:
                dismiss();
                break;
        }
    }
}

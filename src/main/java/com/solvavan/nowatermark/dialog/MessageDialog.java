/*
 * Confirm or cancel dialog whose body text is a string resource passed at construction. The close
 * button calls the callback's onCancel and the OK button calls onConfirm with null, and each then
 * dismisses. The callback is optional and may be set at any time before a click.
 */
package com.solvavan.nowatermark.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.transfer.AppUtils;

public class MessageDialog extends BaseDialog<Integer> implements View.OnClickListener {

    private TextView cancelButton;
    private TextView confirmButton;

    private DialogCallback<Void> callback;

    public MessageDialog(Activity activity, @StringRes int message) {
        super(activity, message);
    }

    /**
     * The button is bound during construction, so this can be called right after the constructor
     * to relabel confirm.
     */
    public void setConfirmText(@StringRes int text) {
        confirmButton.setText(text);
    }

    /**
     * data is an Integer that unboxes to int, so setText treats it as a string resource id rather
     * than as digits to print.
     */
    @Override
    protected void bindViews(View root) {
        ((TextView)root.findViewById(R.id.tv_message)).setText(data);
        cancelButton = root.findViewById(R.id.btn_dialog_close);
        confirmButton = root.findViewById(R.id.btn_dialog_ok);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    public void setCallback(DialogCallback<Void> callback) {
        this.callback = callback;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_message;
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
        // Fixes the width from a dimension and leaves the height as the window already has it.
        lp.width = AppUtils.getDimensionPixelSize(R.dimen.dialog_min_width);
        window.setAttributes(lp);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dialog_close:
                if (callback != null) {
                    callback.onCancel();
                }
                break;
            case R.id.btn_dialog_ok:
                if (callback != null) {
                    callback.onConfirm(null);
                }
                break;
            // Any other view returns without dismissing.
            default:
                return;
        }
        dismiss();
    }
}

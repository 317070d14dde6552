/*
 * Base for the app's custom dialogs: the constructor builds a Dialog with the subclass theme,
 * inflates the subclass layout into it, then calls setupWindow and then bindViews. These hooks run
 * inside the super constructor, so subclass fields that have initializers or are assigned after
 * super() are not yet set when they run.
 */
package com.solvavan.nowatermark.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.LayoutRes;
import androidx.annotation.StyleRes;

public abstract class BaseDialog<D> {

    protected final Activity activity;
    protected final D data;
    protected final Dialog dialog;
    public BaseDialog(Activity activity, D data) {
        this.activity = activity;
        this.data = data;

        dialog = new Dialog(activity, getThemeId());
        View root = View.inflate(this.activity, getLayoutId(), null);
        dialog.setContentView(root);
        setupWindow();
        bindViews(root);
    }

    protected abstract @LayoutRes int getLayoutId();

    protected abstract @StyleRes int getThemeId();

    protected abstract void setupWindow();

    protected abstract void bindViews(View view);

    /**
     * Skips showing while the activity is finishing, and drops a BadTokenException, so a stale
     * window token leaves no dialog instead of crashing.
     */
    public void show() {
        if (activity != null && !activity.isFinishing()) {
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                return;
            }
        }
    }

    public void dismiss() {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}

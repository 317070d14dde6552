/*
 * Progress dialog that starts as an indeterminate horizontal bar out of 100. It becomes
 * determinate as soon as any progress value is set, because the setProgress override clears the
 * indeterminate flag. Back press cancels it, but touches outside do not.
 */
package com.solvavan.nowatermark.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solvavan.nowatermark.R;

public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context, boolean cancel) {
        super(context);
        setMessage(context.getString(R.string.loading));
        setMax(100);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setIndeterminate(true);
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        // The negative button appears only when cancel is true.
        if (cancel) {
            setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel();
                }
            });
        }
    }

    @Override
    public void cancel() {
        // Resetting to 0 also turns the bar determinate through the setProgress override.
        setProgress(0);
        super.cancel();
    }

    @Override
    public void dismiss() {
        Context context = getContext();
        boolean showing = true;
        // With an Activity context, a finishing activity suppresses the dismiss, just as a hidden
        // dialog does.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            showing = isShowing() && !activity.isFinishing();
        } else {
            showing = isShowing();
        }

        if (showing) {
            setProgress(0);
            super.dismiss();
        }
    }

    @Override
    public void setProgress(int value) {
        setIndeterminate(false);
        super.setProgress(value);
    }
}

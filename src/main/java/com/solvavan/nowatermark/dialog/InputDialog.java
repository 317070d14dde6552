/*
 * Text-entry dialog prefilled with the given content, which the user edits and then confirms or
 * closes. Confirming with non-empty text passes it to the callback's onConfirm, and closing calls
 * onCancel; both then dismiss and hide the keyboard. The keyboard is opened after show.
 */
package com.solvavan.nowatermark.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.transfer.AppUtils;

public class InputDialog extends BaseDialog<String> implements View.OnClickListener {

    private EditText inputField;

    /**
     * Created only after the super constructor returns, so it cannot be used inside bindViews or
     * setupWindow.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private DialogCallback<String> callback;
    public InputDialog(Activity activity, String content) {
        super(activity, content);
    }

    @Override
    protected void bindViews(View root) {
        inputField = root.findViewById(R.id.et_dialog_content);
        inputField.setText(data);
        // Selects the prefilled text so the first keystroke replaces it.
        inputField.selectAll();
        root.findViewById(R.id.btn_dialog_close).setOnClickListener(this);
        root.findViewById(R.id.btn_dialog_confirm).setOnClickListener(this);
    }

    public void setCallback(DialogCallback<String> callback) {
        this.callback = callback;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_input;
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
        // Only the height is fixed from a dimension; the width is left as the window already has
        // it.
        lp.height = AppUtils.getDimensionPixelSize(R.dimen.dialog_height);
        window.setAttributes(lp);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        super.show();
        // Posts the keyboard request to the main looper so it runs after show() has returned, on a
        // later pass of the message queue.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppUtils.showKeyboard(inputField);
            }
        });

    }

    @Override
    public void onClick(View v) {
        String text;
        switch (v.getId()) {
            case R.id.btn_dialog_close:
                if (callback != null) {
                    callback.onCancel();
                }
                break;
            case R.id.btn_dialog_confirm:
                text = inputField.getText().toString();
                // Empty text, for example after the user cleared the field, shows a toast and
                // returns early, so the dialog stays open and no callback fires.
                if (TextUtils.isEmpty(text)) {
                    AppUtils.showToast(R.string.empty_error);
                    return;
                }
                if (callback != null) {
                    callback.onConfirm(text);
                }
                break;
            // Clicks from any other view leave the dialog and keyboard untouched.
            default:
                return;
        }
        dismiss();
        AppUtils.hideKeyboard(inputField);
    }
}

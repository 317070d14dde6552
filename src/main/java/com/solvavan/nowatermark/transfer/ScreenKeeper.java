/*
 * Adds and clears the keep-screen-on flag on the window of the activity given at construction, so
 * the screen stays lit from keepScreenOn until allowScreenOff.
 */
package com.solvavan.nowatermark.transfer;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Keeps the activity's screen on while a long edit runs.
 */
public class ScreenKeeper {
    /**
     * Only the activity is kept, and its window is looked up again on each call.
     */
    private Activity activity;

    public ScreenKeeper(Activity activity) {
        this.activity = activity;
    }

    public void keepScreenOn() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void allowScreenOff() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}

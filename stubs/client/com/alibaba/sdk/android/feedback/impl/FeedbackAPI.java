// Stand-in for Alibaba's feedback SDK (com.alibaba.sdk.android.feedback.impl.FeedbackAPI): there is
// no feedback service here, so opening the feedback screen only logs.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;
import android.util.Log;

public class FeedbackAPI {
    private static final String TAG = "FeedbackAPI";

    public static void init(Application application, String appKey, String appSecret) {
        Log.i(TAG, "init " + appKey);
    }

    public static void setBackIcon(int resId) {
    }

    public static void openFeedbackActivity() {
        Log.i(TAG, "openFeedbackActivity: no feedback service in this build");
    }
}

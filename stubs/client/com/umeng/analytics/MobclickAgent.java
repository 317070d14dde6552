// Stand-in for the Umeng analytics SDK's event recorder (com.umeng.analytics.MobclickAgent): each
// event is written to the log with its parameters instead of being reported.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public enum PageMode {
        MANUAL
    }

    public static void setPageCollectionMode(PageMode mode) {
        Log.i(TAG, "page collection mode " + mode);
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> params) {
        Log.i(TAG, "event " + eventId + " " + params);
    }
}

// Stand-in for the Umeng analytics SDK's setup (com.umeng.commonsdk.UMConfigure): nothing is sent
// anywhere; MobclickAgent logs the events.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        Log.i("UMConfigure", "init channel=" + channel + " deviceType=" + deviceType);
    }
}

// Stand-in for the LanSo video editor SDK's entry point (com.lansosdk.videoeditor.LanSoEditor).
package com.lansosdk.videoeditor;

import android.content.Context;

/**
 * The ffmpeg-backed VideoEditor needs nothing set up at start.
 */
public class LanSoEditor {
    public static void initSDK(Context context) {
    }
}

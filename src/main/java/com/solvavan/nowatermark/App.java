/*
 * Application entry point that runs app-wide setup once per process and offers shared helpers for
 * the rest of the app. onCreate publishes the singleton, starts a remote config fetch, records
 * screen size, initializes the video editor, analytics, feedback and ad SDKs, then listens for
 * network changes. Static helpers build output paths under DCIM/nowatermark, and instance helpers
 * read channel, language and version data from the package and resources.
 */
package com.solvavan.nowatermark;

import android.app.Application;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.lansosdk.videoeditor.LanSoEditor;
import com.solvavan.nowatermark.ads.AdManager;
import com.solvavan.nowatermark.data.RemoteConfig;
import com.solvavan.nowatermark.receiver.NetworkStateReceiver;
import com.solvavan.nowatermark.transfer.AppUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;

public class App extends Application {
    /**
     * Assigned at the start of onCreate and null before that; other code reaches the Application
     * through it.
     */
    public static App instance;

    private String channel;
    /**
     * Pixel size captured once in onCreate from display metrics; it is not refreshed on rotation
     * or configuration changes.
     */
    public int screenWidth;
    public int screenHeight;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before initDisplayAndEditorSdk, which passes instance rather than this to
        // AppUtils.
        instance = this;
        RemoteConfig.fetchConfig();
        initDisplayAndEditorSdk();
        initAnalytics();
        initFeedback();
        AdManager.getInstance().init(this);
        registerNetworkReceiver();
    }

    private void initFeedback() {
        String language;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language = getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            language = getResources().getConfiguration().locale.getLanguage();
        }
        // Matches any language code containing zh, so zh picks the first key pair and en or an
        // empty code picks the second.
        boolean isZh = language != null && language.toLowerCase().contains("zh");
        String appId;
        String appSecret;
        if (isZh) {
            appId = "YOUR_FEEDBACK_APP_KEY_CN";
            appSecret = "YOUR_FEEDBACK_APP_SECRET_CN";
        } else {
            appId = "YOUR_FEEDBACK_APP_KEY";
            appSecret = "YOUR_FEEDBACK_APP_SECRET";
        }
        FeedbackAPI.init(this, appId, appSecret);
        FeedbackAPI.setBackIcon(R.drawable.black_back);
    }

    private void initDisplayAndEditorSdk() {
        DisplayMetrics metrics = AppUtils.getDisplayMetrics(instance);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        float density = metrics.density;
        // 初始化LanSongSDK
        LanSoEditor.initSDK(this);
    }

    private void initAnalytics() {
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", null, UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
    }

    private void registerNetworkReceiver() {
        // Below API 26 nothing is registered here; on newer versions the receiver stays registered
        // for the life of the process and is never unregistered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(new NetworkStateReceiver(), filter);
    }

    public static String getAvailableFilePath(String filePrefix, String extension) {
        // The folder is the parent of a fresh createVideoPath result, which also creates the
        // directory if it is missing.
        File folder = new File(createVideoPath()).getParentFile();
        // The extension is appended as is, so it needs its leading dot; prefix clip and .mp4 try
        // clip_copy.mp4, then clip_copy2.mp4, then a millisecond timestamp such as
        // 1700000000000.mp4, and that last name is not checked for existence.
        File temp = new File(folder, filePrefix + "_copy" + extension);
        if (temp.exists()) {
            temp = new File(folder, filePrefix + "_copy2" + extension);
            if (temp.exists()) {
                String name = System.currentTimeMillis() + extension;
                temp = new File(folder, name);
            }
        }
        return temp.getAbsolutePath();
    }

    public static String createVideoPath() {
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The name comes from the current millisecond, so two calls in the same millisecond return
        // the same path; only the folder is created, never the file.
        File temp = new File(dcimDir,  "nowatermark/nw_" + System.currentTimeMillis() + ".mp4");
        if (!temp.getParentFile().exists()) {
            temp.getParentFile().mkdirs();
        }
        return temp.getAbsolutePath();
    }

    public String getChannel() {
        // Read once and cached. If the value is not a string, the cast throws and it is read again
        // as an int; anything still null becomes "readErr", so null is never returned.
        if (channel == null) {
            try {
                channel = (String) getPackageManager().getApplicationInfo(getPackageName(),
                        PackageManager.GET_META_DATA).metaData.get("UMENG_CHANNEL");
            } catch (Exception e) {
                try {
                    channel = getPackageManager().getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA).metaData.getInt("UMENG_CHANNEL") + "";
                } catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
            if (channel == null) {
                channel = "readErr";
            }
        }
        return channel;
    }

    public File getOutputDirectory() {
        // Same DCIM/nowatermark folder that createVideoPath and getAvailableFilePath write into.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"nowatermark/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public String getLanguage() {
        String language;
        // Same locale lookup as initFeedback: on API 24 and later it takes the first locale of the
        // list, and earlier versions read the single configuration locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language = getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            language = getResources().getConfiguration().locale.getLanguage();
        }
        return language;
    }

    public File getTempDirectory() {
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The .nomedia name only serves to derive the parent folder; the method returns
        // nowatermark/temp and does not create that file.
        File f = new File(dcimDir,  "nowatermark/temp/.nomedia");
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
        return  f.getParentFile();
    }

    public int getVersionCode() {
        PackageManager packageManager = getPackageManager();
        // Yields 0 when the PackageManager is missing or the package cannot be found, so callers
        // never see an exception.
        if (packageManager == null) {
            return 0;
        }
        try {
            PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public String getVersionName() {
        PackageManager packageManager = getPackageManager();
        if (packageManager == null) {
            // Mirrors getVersionCode but falls back to an empty string instead of 0.
            return "";
        }
        try {
            PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

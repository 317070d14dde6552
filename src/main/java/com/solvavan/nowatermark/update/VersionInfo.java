/*
 * Holds one release record parsed from JSON: version name and code, download URL, release notes,
 * the minimum version code still supported, and an error flag.
 */
package com.solvavan.nowatermark.update;

import android.text.TextUtils;

import org.json.JSONObject;

public class VersionInfo {

    private String versionName;
    private int versionCode;
    private String downloadUrl;
    private String memo;
    private int minVersionCode;

    private boolean error;

    /**
     * Uses opt getters, so missing keys read as empty strings or 0 instead of throwing. error is
     * true only when an error key is present with a non-empty value; a record without that key
     * gives false.
     */
    public static VersionInfo parse(JSONObject jsonObject) {
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.versionName = jsonObject.optString("version_name");
        versionInfo.versionCode = jsonObject.optInt("version_code");
        versionInfo.downloadUrl = jsonObject.optString("download_url");
        versionInfo.memo = jsonObject.optString("memo");
        versionInfo.minVersionCode = jsonObject.optInt("min_version_code");
        jsonObject.optString("updated_time");
        versionInfo.error = !TextUtils.isEmpty(jsonObject.optString("error"));
        return versionInfo;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getMinVersionCode() {
        return minVersionCode;
    }

    public String getMemo() {
        return memo;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isError() {
        return error;
    }
}

/*
 * Fetches remote settings and the latest version description over HTTP from two URLs built from a
 * base URI and the package name. fetchConfig stores parser settings through VideoParser and may
 * switch ads off. fetchVersion parses a VersionInfo and reports it through a ResultCallback, and
 * checkUpdate builds on fetchVersion to show an update dialog or a toast. Both requests send the
 * app channel and version code as query parameters, and fetchVersion adds the language. All
 * results arrive through HttpClient callbacks.
 */
package com.solvavan.nowatermark.data;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.R;
import com.solvavan.nowatermark.callback.ResultCallback;
import com.solvavan.nowatermark.update.VersionInfo;
import com.solvavan.nowatermark.ads.AdManager;
import com.solvavan.nowatermark.dialog.UpdateDialog;
import com.solvavan.nowatermark.transfer.AppUtils;
import com.solvavan.nowatermark.transfer.HttpClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {

    /**
     * The base can be overridden by the nowatermark.config_url system property. The paths below
     * are appended by plain string concatenation, so the base must end with a slash.
     */
    private static final Uri baseUri = Uri.parse(System.getProperty("nowatermark.config_url", "https://config.example/"));
    /**
     * These static fields are evaluated when the class loads and read App.instance, so the App
     * instance must exist before RemoteConfig is first used.
     */
    private static final String versionUrl = baseUri + "version/v1.0/android/" + App.instance.getPackageName();
    private static final String configUrl = baseUri + "config/v1.0/android/" + App.instance.getPackageName();

    public static void fetchConfig() {
        String channel = App.instance.getChannel();
        Map<String, String> params = new HashMap<>();
        params.put("channel", channel);
        params.put("version_code", "" + App.instance.getVersionCode());

        HttpClient.getInstance().getWithParams(configUrl, params, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(int id, String content) {
                if (TextUtils.isEmpty(content)) return;

                try {
                    JSONObject json = new JSONObject(content);
                    // A null fallback means a missing parser_url leaves the stored parser settings
                    // untouched. When parser_url is present, a missing description or interval is
                    // saved as "" or 0, the org.json defaults.
                    String parserUrl = json.optString("parser_url", null);
                    if (parserUrl != null) {
                        VideoParser.saveParserConfig(parserUrl,
                                json.optString("parser_supported_desc"),
                                json.optInt("parser_ad_interval"));
                    }
                    // Ads are disabled only when the review flag is true and review_version is
                    // either absent (read as -1) or equal to this build's version code. For
                    // example, review_version 12 on a build with version code 13 leaves ads
                    // enabled.
                    if (json.optBoolean("is_in_review_cn", false)) {
                        int version = json.optInt("review_version", -1);
                        if(version == -1 || version == App.instance.getVersionCode()) {
                            AdManager.getInstance().setDisabled(true);
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is routed to onFailure, whose body is empty, so a bad
                    // response leaves all settings as they were.
                    onFailure(-1, "");
                }
            }

            @Override
            public void onFailure(int id, String content) {

            }
        });
    }

    public static void checkUpdate(final Activity activity) {
        RemoteConfig.fetchVersion(new ResultCallback<VersionInfo>() {
            @Override
            public void onResult(VersionInfo versionInfo) {
                // A null or error result and an equal or lower remote version code each show a
                // toast. Only a strictly greater version code opens the update dialog.
                if (versionInfo == null || versionInfo.isError()) {
                    AppUtils.showToast(R.string.check_update_failed);
                } else if (versionInfo.getVersionCode() > App.instance.getVersionCode()) {
                    UpdateDialog dialog = new UpdateDialog(activity, versionInfo);
                    dialog.show();
                } else {
                    AppUtils.showToast(R.string.already_newest_version);
                }
            }

            @Override
            public void onError(String msg) {
                AppUtils.showToast(R.string.check_update_failed);
            }
        });
    }
    public static void fetchVersion(final ResultCallback<VersionInfo> callback) {
        String channel = App.instance.getChannel();
        Map<String, String> params = new HashMap<>();
        params.put("channel", channel);
        params.put("version_code", "" + App.instance.getVersionCode());
        params.put("lang", App.instance.getLanguage());

        HttpClient.getInstance().getWithParams(versionUrl, params, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(int id, String content) {
                // With a null callback the response is dropped. Empty content is reported as an
                // error with an empty message, and a JSON parse failure passes the exception
                // message on.
                if(callback != null) {
                    if (TextUtils.isEmpty(content)) {
                        callback.onError("");
                    } else {
                        try {
                            JSONObject json = new JSONObject(content);
                            callback.onResult(VersionInfo.parse(json));
                        } catch(JSONException e) {
                            callback.onError(e.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onFailure(int id, String content) {
                if(callback != null) {
                    callback.onError(content);
                }
            }
        });
    }
    
    
}

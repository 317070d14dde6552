/*
 * Sends a shared link to a remote parser service and turns the JSON reply into a ParseResult for a
 * single ParseListener. parse extracts the first URL-like token, posts it with the channel, device
 * id and version code, and keeps the returned task id. cancelTask marks that id, so later
 * onSuccess or onFailure calls carrying it are ignored. The parser URL, description and ad
 * interval live in the "task" shared preferences, which saveParserConfig writes when RemoteConfig
 * receives them.
 */
package com.solvavan.nowatermark.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ta.utdid2.device.UTDevice;
import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.transfer.HttpClient;

import java.util.HashSet;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class VideoParser implements HttpClient.HttpCallback {

    private HttpClient httpClient;
    private ParseListener listener;
    private int taskId;
    private String parserUrl;
    private HashSet<Integer> cancelledTasks = new HashSet<>();
    private String deviceId;

    public VideoParser() {
        httpClient = HttpClient.getInstance();
        deviceId = UTDevice.getUtdid(App.instance);
        SharedPreferences sp = App.instance.getSharedPreferences("task", Context.MODE_PRIVATE);
        // The URL is read once, at construction, so a configuration saved later only affects
        // parsers created afterwards.
        parserUrl = sp.getString("parser_url", "https://parser.example/video_parser?src=video");
    }
    
    static void saveParserConfig(String url, String supportedDesc, int interval) {
        App.instance.getSharedPreferences("task", Context.MODE_PRIVATE)
                .edit().putString("parser_url", url)
                .putString("parser_supported_desc", supportedDesc)
                .putInt("parser_ad_interval", interval).apply();
    }

    public void cancelTask() {
        // Only the most recent task id is marked, and marked ids stay in the set for as long as
        // this parser exists.
        cancelledTasks.add(taskId);
    }

    @Override
    public void onSuccess(int id, String content) {
        if(cancelledTasks.contains(id)) return;
        try {
            JSONObject result = new JSONObject(content);
            int status = result.optInt("status");
            // A status of 100 is passed to the listener as the error code, with empty content, and
            // no data is read.
            if (status == 100) {
                if(listener != null)
                    listener.onError(status, "");
                return;
            }
            // data is accepted either as a nested object or as a string holding JSON; an empty
            // string leaves it null.
            JSONObject data = result.optJSONObject("data");
            if(data == null) {
                String dataString = result.optString("data");
                if(!TextUtils.isEmpty(dataString)) {
                    data = new JSONObject(dataString);
                }
            }
            if(data != null) {
                String url = data.optString("videourl");
                if(!TextUtils.isEmpty(url)) {
                    ParseResult parseResult = new ParseResult();
                    parseResult.videoUrl = url;
                    parseResult.title = data.optString("title");
                    // With no listener set, a usable result is dropped without calling onFailure.
                    if (listener == null) {
                        return;
                    }
                    // A url without a colon falls through to onFailure(-1, ""), and so does a
                    // missing or empty videourl.
                    if (url.contains(":")) {
                        listener.onParsed(parseResult);
                        return;
                    }
                }
            }
            onFailure(-1,"");
        } catch (Exception e) {
            // Any parse error is reported with code -1 and the exception message.
            onFailure(-1, e.getMessage());
        }
    }
    
    public void setListener(ParseListener listener) {
        this.listener = listener;
    }

    public void parse(String content){
        //从一片长长的文章里找出来
        Pattern pattern = Pattern.compile("[a-zA-Z]+://[^\\s]*");
        Matcher matcher = pattern.matcher(content);
        if(matcher.find()) {
            content = matcher.group(0);
        }
        
        // A TreeMap keeps the form fields sorted by key.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("channel", App.instance.getChannel());
        params.put("url", content);
        params.put("uid", deviceId);
        params.put("versionCode", ""+App.instance.getVersionCode());

        // The id returned by postForm is the one cancelTask records, and it is compared with the
        // id the callbacks receive.
        taskId = httpClient.postForm(parserUrl, params, this);
    }

    @Override
    public void onFailure(int id, String content) {
        if(cancelledTasks.contains(id)) return;
        if(listener != null) listener.onError(-1,content);
    }

    public String getSupportedDesc() {
        return App.instance.getSharedPreferences("task", Context.MODE_PRIVATE)
                .getString("parser_supported_desc","");
    }
    /**
     * Returns 6 when no interval has been saved; a saved config without one stores 0.
     */
    public int getAdInterval() {
        return App.instance.getSharedPreferences("task", Context.MODE_PRIVATE)
                .getInt("parser_ad_interval",6);
    }
    public interface ParseListener {
        void onParsed(ParseResult result);
        void onError(int error, String content);
    }
    
    public class ParseResult {
        String videoUrl, title;

        public String getVideoUrl() {
            return videoUrl;
        }

        public String getTitle() {
            return title;
        }
    }
    
}

/*
 * Builds a small parameter map for editing, sharing and parsing events and hands each one to
 * MobclickAgent.onEventObject, with the application instance as context, through the single
 * private send method. The lazily created singleton keeps no other state.
 */
package com.solvavan.nowatermark.data;

import com.solvavan.nowatermark.App;
import com.solvavan.nowatermark.transfer.FileUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 事件跟踪器类，用于记录应用内各类事件并上报至友盟统计系统。
 * 采用单例模式确保全局唯一实例。
 */
public class EventTracker {
    
    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile EventTracker instance;

    private EventTracker() {}

    /**
     * 获取EventTracker单例实例
     * 
     * @return EventTracker单例对象
     */
    public static EventTracker getInstance() {
        if (instance == null) {
            synchronized (EventTracker.class) {
                if (instance == null) {
                    instance = new EventTracker();
                }
            }
        }
        return instance;
    }

    /**
     * 向友盟统计发送事件数据
     * 
     * @param eventId 事件ID
     * @param params 事件参数
     */
    private void send(String eventId, Map<String, Object> params) {
        MobclickAgent.onEventObject(App.instance, eventId, params);
    }

    /**
     * 上报编辑操作事件
     * 
     * @param action 操作类型描述
     */
    public void reportEditAction(String action) {
        Map<String, Object> params = new HashMap<>();
        params.put("action", action);
        send("edit_action", params);
    }

    /**
     * 上报分享行为事件
     * 
     * @param channel 分享channel标识
     * @param paths 文件路径列表
     */
    public void reportShare(String channel, ArrayList<String> paths) {
        // A null or empty list reports nothing. Only the first path is used, and only its
        // extension, as computed by FileUtils.getExtension, is sent under the key "path"; the
        // channel goes under "label".
        if (paths == null || paths.size() == 0) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("label", channel);
        params.put("path", FileUtils.getExtension(paths.get(0)));
        send("share_to", params);
    }

    /**
     * 上报解析任务结果
     * 
     * @param success 解析是否成功
     */
    public void reportParseResult(boolean success) {
        Map<String, Object> params = new HashMap<>();
        params.put("result", success ? "success" : "fail");
        send("parser_task", params);
    }
}

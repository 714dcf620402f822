/*
 * Records named events with optional key-value data, serialised to a JSON string, together with
 * the elapsed time since launch. Events go into a list of at most 200 that drops the oldest when
 * full. Recording starts on and can be switched off with setEnabled, after which addEvent ignores
 * calls. drainEvents hands out the list and empties it in one locked step, and clearEvents only
 * empties it.
 */
package com.welvilio.custom;

import com.welvilio.agent.SdkConfig;
import com.welvilio.agent.android.business.entity.SessionBean;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @Title: SessionEventCache.java
 * @Package com.welvilio.custom
 * @Descrpition: 用做处理引导自定义事件的数据缓存及同步等操作
 */
public final class SessionEventCache {

    /** 缓存数据最大条数 */
    private static final int MAX_SIZE = 200;

    /** 控制开关 */
    private AtomicBoolean enabled = new AtomicBoolean(true);

    /** 存放引导自定义事件的队列 */
    private List<SessionBean> events = Collections.synchronizedList(new ArrayList<SessionBean>());

    final void addEvent(String eventId, String eventName, Map<String, Object> keyValue) {

        if (!isEnabled()) {
            return;
        }

        // An event needs a non-empty id, but the name may be null.
        if (eventId == null || eventId.length() <= 0) {
            return;
        }
        SessionBean sessionBean = new SessionBean();
        sessionBean.mEventId = eventId;
        sessionBean.mEventName = eventName;
        if (keyValue != null) {
            sessionBean.mKeyValue = toJson(keyValue);
        } else {
            // A missing map is stored as an empty string, not as "{}".
            sessionBean.mKeyValue = "";
        }
        sessionBean.mEventStartTimeUs = SdkConfig.getLaunchElapsedMillis();

        // 当缓存的引导自定义事件条数超过最大限制时,移除下标为0的事件
        if (events.size() >= MAX_SIZE) {

            events.remove(0);
        }

        events.add(sessionBean);
    }

    private static String toJson(Map<String, Object> keyValue) {
        StringBuffer sb = new StringBuffer();
        JSONObject jsonObject = new JSONObject();
        Set<Map.Entry<String, Object>> entries = keyValue.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            String key = entry.getKey();
            Object value = entry.getValue();
            try {
                // Strings and numbers are turned into their text, so a value of 5 is written as
                // the string "5", while other values go to JSONObject.put unchanged. A pair that
                // put rejects is left out, and the rest are still written.
                if ((value instanceof String) || (value instanceof Number)) {
                    value = value.toString();
                }
                jsonObject.put(key, value);
            } catch (JSONException e) {
                // 无法写入的键值对被忽略
            }
        }
        sb.append(jsonObject.toString());
        return sb.toString();
    }

    /**
     * 获取引导自定义事件数据并清空缓存
     */
    final List<SessionBean> drainEvents() {
        // Locking on the list keeps the copy and the clear together, so a concurrent addEvent
        // cannot fall between them.
        synchronized (events) {
            List<SessionBean> result = new ArrayList<SessionBean>(events);
            events.clear();
            return result;
        }
    }

    /**
     * 当引导自定义事件数据上传成功后,清除缓存的引导自定义事件数据
     */
    final void clearEvents() {
        if (events != null && events.size() > 0)
            events.clear();
    }

    private boolean isEnabled() {
        return enabled.get();
    }

    final void setEnabled(boolean enabled) {
        this.enabled.getAndSet(enabled);
    }

}

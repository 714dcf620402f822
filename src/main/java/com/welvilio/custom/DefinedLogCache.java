/*
 * Stores log entries, each made of a member id, a text and the elapsed time since launch, in a
 * list of at most 50 that drops the oldest when full. drainLogs hands out the list and empties it
 * in one locked step, and clearLogs only empties it.
 */
package com.welvilio.custom;

import com.welvilio.agent.SdkConfig;
import com.welvilio.agent.android.business.entity.DefinedLogBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @Title: DefinedLogCache.java
 * @Package com.welvilio.custom
 * @Descrpition: 用做处理宿主程序自定义日志信息的数据缓存及同步等操作
 */
public final class DefinedLogCache {

    /** 缓存数据最大条数 */
    private static final int MAX_SIZE = 50;

    /** 存放引导自定义Log的队列 */
    private List<DefinedLogBean> logs = Collections.synchronizedList(new ArrayList<DefinedLogBean>());

    final void addLog(String memberId, String definedInfo) {

        // Null arguments are dropped silently. There is no on/off switch, so every non-null call
        // is recorded.
        if (memberId == null || definedInfo == null) {
            return;
        }

        DefinedLogBean definedLog = new DefinedLogBean();
        definedLog.mMemberId = memberId;
        definedLog.mDefineInfo = definedInfo;
        definedLog.mStartTimeUs = SdkConfig.getLaunchElapsedMillis();

        // 当缓存的引导自定义事件条数超过最大限制时,移除下标为0的事件
        if (logs.size() >= MAX_SIZE) {

            logs.remove(0);
        }

        logs.add(definedLog);
    }

    /**
     * 获取引导自定义Log数据并清空缓存
     */
    final public List<DefinedLogBean> drainLogs() {
        // The copy and the clear run under the list's own lock, so no entry added concurrently is
        // lost between them.
        synchronized (logs) {
            List<DefinedLogBean> result = new ArrayList<DefinedLogBean>(logs);
            logs.clear();
            return result;
        }
    }

    /**
     * 当引导自定义Log数据上传成功后,清除缓存的Log数据
     */
    final void clearLogs() {
        if (logs != null && logs.size() > 0)
            logs.clear();
    }

}

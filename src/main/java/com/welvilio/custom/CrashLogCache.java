/*
 * Builds a crash record from an error name, reason and dump, fills in a random id, device state,
 * last app version and user track data, and adds recent logcat output only while the switch is on.
 * Records are kept in a list of at most 20, and the oldest is dropped first. drainCrashLogs hands
 * out the whole list and empties it in one locked step, while clearCrashLogs empties it without
 * returning anything. The logcat switch starts off and is turned on through setEnabled.
 */
package com.welvilio.custom;

import com.welvilio.agent.android.business.entity.DefinedCrashLogBean;
import com.welvilio.common.util.StringUtils2;
import com.welvilio.agent.AgentContext2;
import com.welvilio.device.DeviceMonitor;
import com.welvilio.usertrack.UserTrackService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @Title: CrashLogCache.java
 * @Package com.welvilio.custom
 * @Descrpition: 用做处理引导自定义CrasLog的数据缓存及同步等操作
 */
public final class CrashLogCache {

    /** 缓存数据最大条数 */
    private static final int MAX_SIZE = 20;

    /** 控制开关 */
    private AtomicBoolean enabled = new AtomicBoolean(false);

    /** 存放引导自定义CrashLog的队列 */
    private List<DefinedCrashLogBean> crashLogs = Collections.synchronizedList(new ArrayList<DefinedCrashLogBean>());

    final void addCrashLog(String errorName, String errorReason, String dump) {

        // The prefixed reason is used twice, as the causedBy field and as the first line of the
        // dump, so "timeout" gives "Cause by: timeout", then CRLF, then the dump text.
        String causedBy = "Cause by: " + errorReason;
        String fullDump = causedBy + "\r\n" + dump;
        DefinedCrashLogBean definedCrashLogBean = new DefinedCrashLogBean();
        // Wall-clock milliseconds are multiplied by 1000, so a clock reading of 1500 ms is stored
        // as 1500000.
        definedCrashLogBean.mCrashTime = System.currentTimeMillis() * 1000;
        definedCrashLogBean.mCausedBy = causedBy;
        definedCrashLogBean.mCrashId = UUID.randomUUID().toString();
        definedCrashLogBean.mErrorDump = fullDump;
        definedCrashLogBean.mErrorName = errorName;
        definedCrashLogBean.mDeviceStateInfo = DeviceMonitor.getInstance().getDeviceStateInfo();
        // 开关打开时附带logcat信息
        if (isEnabled()) {
            // readLogcat is called with 1000 as its argument. With the switch off, the field holds
            // an empty string rather than null.
            definedCrashLogBean.mLogcatInfo = StringUtils2.readLogcat(1000);
        } else {
            definedCrashLogBean.mLogcatInfo = "";
        }
        definedCrashLogBean.mLastAppVersion = AgentContext2.getLastAppVersion();
        AgentContext2.getUserInfo();
        definedCrashLogBean.mUserTrack = UserTrackService.getTrackBeansWithCurrent();

        // 当缓存的引导自定义CrashLog条数超过最大限制时,移除下标为0的事件
        if (crashLogs.size() >= MAX_SIZE) {

            // When 20 records are already held, the one at index 0 (the oldest) is removed before
            // the add, so the list stays at 20.
            crashLogs.remove(0);
        }

        crashLogs.add(definedCrashLogBean);
    }

    /**
     * 获取引导自定义CrashLog数据并清空缓存
     */
    final List<DefinedCrashLogBean> drainCrashLogs() {
        // The copy and the clear happen under the synchronized list's own lock. A record added
        // concurrently therefore either lands in this result or stays for the next drain; it is
        // never lost between the two calls.
        synchronized (crashLogs) {
            List<DefinedCrashLogBean> result = new ArrayList<DefinedCrashLogBean>(crashLogs);
            crashLogs.clear();
            return result;
        }
    }

    /**
     * 当引导自定义CrashLog数据上传成功后,清除缓存的CrashLog数据
     */
    final void clearCrashLogs() {
        if (crashLogs != null && crashLogs.size() > 0)
            crashLogs.clear();
    }

    public final void setEnabled(boolean enabled) {
        this.enabled.getAndSet(enabled);
    }

    private boolean isEnabled() {
        return enabled.get();
    }

}

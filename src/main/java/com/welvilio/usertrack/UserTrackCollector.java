/*
 * Gathers activity, fragment and click-method events into page visit records and keeps them in a
 * bounded cache for later reads. Events enter through the send methods, which post them to a
 * private HandlerThread, and CollectorHandler then calls the matching handle method on that
 * thread. Those methods update per-fragment PageInfo entries and the activity-level fields. On
 * exit events, saveTrackBean appends a UserTrackBean to the cache. Callers read the cache through
 * getTrackBeans, which advances mReadIndex, or through getRecentBeans and getTracksWithCurrent,
 * which do not; reads lock the cache list, while handler-thread writes go through its synchronized
 * methods.
 */
package com.welvilio.usertrack;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.welvilio.agent.AgentContext2;
import com.welvilio.agent.SdkConfig;
import com.welvilio.agent.android.business.entity.FunctionBean;
import com.welvilio.agent.android.business.entity.UserTrackBean;
import com.welvilio.custom.UserCustomService;
import com.welvilio.common.ParcelablePayload;
import com.welvilio.activity2.ActivityEvent;
import com.welvilio.fragment.FragmentEvent;
import com.welvilio.methodtrace.MethodData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class UserTrackCollector {

    private static final int MAX_FUNCTION_COUNT = 50; // Fragment或Activity内部最多保存的方法调用信息数量

    /**
     * Values 1, 2 and 3 select the handleActivityData, handleFragmentData and handleMethodData
     * branch in CollectorHandler.
     */
    private static final byte TYPE_ACTIVITY = 0x1;
    private static final byte TYPE_FRAGMENT = 0x2;
    private static final byte TYPE_METHOD = 0x3;

    private static final String ACTIVITY_DATA_KEY = "activity_data";
    private static final String FRAGMENT_DATA_KEY = "fragment_data";
    private static final String METHOD_DATA_KEY = "method_data";

    String mActivityName = "Launcher"; // 当前Activity的名称
    long mActivityStartTime; // 当前Activity启动时间
    long mActivityEndTime; // 当前Activity结束时间
    /**
     * Identity hash of the fragment from the latest fragment entry event, set back to 0 by
     * resetState and clearAll; getTracksWithCurrent uses the activity fields when no page has this
     * id.
     */
    int mCurrentPageId; // 当前页面ID

    /**
     * Bound to mHandlerThread's looper by startHandler; while it is null, sendMessage drops every
     * event.
     */
    private Handler mHandler;

    /**
     * Index in mCachedBeans of the first bean getTrackBeans has not returned yet. saveTrackBean
     * decrements it on each eviction, and once it is negative the evicted unread beans are kept in
     * mSentBeans instead.
     */
    private volatile int mReadIndex; // 当前读数据时索引标记
    /**
     * The cache's real capacity is the larger of this and mMaxReadCount, as getMaxCount2 computes.
     */
    private AtomicInteger mMaxCacheCount = new AtomicInteger(20); // 最大保存数据数量（达到此数量时，会把最老的数据覆盖掉）
    /**
     * At the default of 0, getTrackBeans returns an empty list until setMaxReadCount raises it.
     */
    private AtomicInteger mMaxReadCount = new AtomicInteger(0); // 最大读取数据数量（一次性取出的最大数量）

    /**
     * Every handle method runs on this thread; startHandler starts it once and stopHandler quits
     * it.
     */
    private final HandlerThread mHandlerThread = new HandlerThread("UserTrack-HandlerThread");
    /**
     * Oldest first. The synchronized wrapper locks on the list itself, so the
     * synchronized(mCachedBeans) blocks in the readers exclude its own add and remove calls.
     */
    private final List<UserTrackBean> mCachedBeans = Collections.synchronizedList(new LinkedList<UserTrackBean>()); // 即将被发送的数据
    private List<UserTrackBean> mSentBeans = Collections.synchronizedList(new LinkedList<UserTrackBean>()); // 被挤出缓存但尚未读取的数据

    /**
     * Entries are added here and removed only by clearAll; resetState clears their times and calls
     * but keeps them.
     */
    Map<Integer, PageInfo> mPageMap = new HashMap<Integer, PageInfo>(); // 用来保存一个页面ID对应一个页面信息。一个页面对应的可能有Activity和内部的Fragment

    List<FunctionBean> mFunctionBeans = new ArrayList<FunctionBean>(); // 保存未匹配到Fragment的方法信息
    /**
     * Method name plus status of the last handled activity event, used to skip an immediate
     * repeat; mLastMethodKey does the same for method events.
     */
    StringBuilder mLastActivityKey = new StringBuilder();
    StringBuilder mLastMethodKey = new StringBuilder();

    UserTrackCollector() {
    }

    /**
     * Returns the holder's instance, so every caller shares one cache and one handler thread.
     */
    public static UserTrackCollector getInstance() {
        return CollectorHolder.INSTANCE;
    }

    /**
     * Runs on the handler thread. Example, if normalizeDuration keeps the values: onResume entry
     * at 5000 sets mActivityStartTime to 5000 and records the call; an onStop exit at 9000 sets
     * mActivityEndTime to 9000, stores a bean with a stay of 4000, then clears the activity and
     * page state.
     */
    void handleActivityData(ActivityEvent event) {
        if (event == null) {
            return;
        }
        // The key holds only the method name and status, so an event equal to the previous one on
        // both is skipped even when it names another activity.
        if (mLastActivityKey.toString().equals(event.getMethodName() + event.getMethodStatus())) {
            return;
        }
        // The name is taken from every event that passes the repeat check, before its status is
        // looked at.
        mActivityName = event.getActivityName();
        if (event.getMethodStatus() == 0) { // 进入时间
            if (ActivityEvent.ON_RESUME.equals(event.getMethodName())) {
                mActivityStartTime = normalizeDuration(event.getMethodTime());
            }
            // Only these four lifecycle calls are recorded, into the activity-level list that the
            // activity bean copies when it is saved.
            if (ActivityEvent.ON_CREATE.equals(event.getMethodName())//
                    || ActivityEvent.ON_PAUSE.equals(event.getMethodName())//
                    || ActivityEvent.ON_RESUME.equals(event.getMethodName())//
                    || ActivityEvent.ON_STOP.equals(event.getMethodName())) {
                addFunction(normalizeDuration(event.getMethodTime()), event.getActivityName(), event.getMethodName(), mFunctionBeans);
            }
        } else if (event.getMethodStatus() == 1) { // 退出时间
            if (ActivityEvent.ON_STOP.equals(event.getMethodName())) {
                mActivityEndTime = normalizeDuration(event.getMethodTime());
                // A null page makes saveTrackBean build the bean from the activity fields;
                // resetState must come after it so the next activity starts with zero times and an
                // empty call list.
                saveTrackBean((PageInfo) null);
                resetState();
            }
        }
        mLastActivityKey.delete(0, mLastActivityKey.length());
        mLastActivityKey.append(event.getMethodName()).append(event.getMethodStatus());
    }

    /**
     * Only entry events (status 0) are handled. A visit opens on onResume, on onHiddenChanged to
     * shown, or on setUserVisibleHint(true), and it closes on hidden, on hint false, or on onPause
     * while pending. Example, if normalizeDuration keeps the values: onResume at 1000 then onPause
     * at 4000 store a bean with a stay of 3000.
     */
    void handleFragmentData(FragmentEvent f) {
        if (f == null) {
            return;
        }
        if (f.getMethodStatus() == 0) { // 进入时间
            // Any entry event, onPause included, makes this fragment the current page that
            // getTracksWithCurrent reports.
            mCurrentPageId = f.getIdentityHash();
            // Same lookup-or-create as getOrCreatePage: the first event for a fragment instance
            // creates its PageInfo with an empty call list.
            PageInfo curPage = mPageMap.get(f.getIdentityHash());
            if (curPage == null) {
                curPage = new PageInfo(this);
                curPage.pageId = f.getIdentityHash();
                curPage.fragmentName = f.getFragmentName();
                curPage.functions = new ArrayList<FunctionBean>();
                mPageMap.put(f.getIdentityHash(), curPage);
            }
            curPage.activityName = f.getActivityName();
            if (FragmentEvent.ON_CREATE.equals(f.getMethodName())
                    || FragmentEvent.ON_RESUME.equals(f.getMethodName())
                    || FragmentEvent.ON_PAUSE.equals(f.getMethodName())) {
                addFunction(normalizeDuration(f.getMethodTime()), f.getFragmentName(), f.getMethodName(), curPage.functions);
            }
            if (FragmentEvent.ON_RESUME.equals(f.getMethodName())) {
                curPage.startTime = normalizeDuration(f.getMethodTime());
                // Once setUserVisibleHint has been seen, the hint alone opens and closes visits,
                // so onResume only moves the start time.
                if (!curPage.hasFragmentTrack) { // 进入fragment且插桩中无fragment事件时
                    curPage.pending = true;
                }
            } else if (FragmentEvent.ON_HIDDEN_CHANGED.equals(f.getMethodName())) {
                // False is treated as the fragment becoming visible and true as it leaving.
                if (!f.isHiddenChanged()) {
                    curPage.startTime = normalizeDuration(f.getMethodTime());
                    curPage.pending = true;
                } else {
                    curPage.endTime = normalizeDuration(f.getMethodTime());
                    // Clearing pending keeps the following onPause from storing this visit a
                    // second time.
                    curPage.pending = false;
                    saveTrackBean(curPage);
                }
            } else if (FragmentEvent.SET_USER_VISIBLE_HINT.equals(f.getMethodName())) {
                curPage.hasFragmentTrack = true;
                if (f.isVisibleToUser()) { // 进入
                    curPage.startTime = normalizeDuration(f.getMethodTime());
                    curPage.pending = true;
                } else if (!f.isVisibleToUser()) { // 退出
                    curPage.endTime = normalizeDuration(f.getMethodTime());
                    // As with hiding, pending is cleared so onPause does not save this visit
                    // again.
                    curPage.pending = false;
                    saveTrackBean(curPage);
                }
            } else if (FragmentEvent.ON_PAUSE.equals(f.getMethodName())) {
                if (curPage != null && curPage.pending) { // 退出
                    curPage.endTime = normalizeDuration(f.getMethodTime());
                    saveTrackBean(curPage);
                }
            }
        }
    }

    /**
     * Only type 5 entry calls are recorded, each labelled by buildMethodDescription; a call goes
     * to a matching fragment page, or to the activity-level list when no page matches.
     */
    void handleMethodData(MethodData m) {
        if (m != null && m.getMethodType() == 5
                && m.getMethodStatus() == 0) {
            if (!mLastMethodKey.toString().equals(m.getMethodName() + m.getMethodStatus())) {
                StringBuilder builder = new StringBuilder();
                String classPathName = m.getClassName();
                int pageId = -1;
                PageInfo curPage = null;
                int pageNum = 0;
                Collection<PageInfo> values = mPageMap.values();
                for (PageInfo pageInfo : values) {
                    // Substring match: class name HomeFragment matches fragment name
                    // com.app.HomeFragment. When several pages match, the last one in the map's
                    // iteration order wins.
                    if (pageInfo.fragmentName != null && pageInfo.fragmentName.contains(classPathName)) {
                        pageId = pageInfo.pageId;
                        pageNum++;
                        curPage = pageInfo;
                    }
                }
                if (pageNum > 0 && curPage != null) {
                    // pageId and curPage come from the same match, so this lookup returns that
                    // page.
                    PageInfo pageInfo = mPageMap.get(pageId);
                    if (pageInfo != null) { // 是当前Fragment或其子Fragment的方法
                        addFunction(normalizeDuration(m.getMethodTime()), m.getClassName(), buildMethodDescription(m, builder), pageInfo.functions);
                    }
                } else {
                    addFunction(normalizeDuration(m.getMethodTime()), m.getClassName(), buildMethodDescription(m, builder), mFunctionBeans);
                }
                builder.delete(0, builder.length());
            }
        }
        // The key is updated for every event that reaches this point, including those of other
        // types or statuses, so only a directly consecutive repeat is skipped.
        mLastMethodKey.delete(0, mLastMethodKey.length());
        mLastMethodKey.append(m.getMethodName()).append(m.getMethodStatus());
    }

    /**
     * Any converted result of 0 or less becomes 10000. Stored times are therefore never 0, and a 0
     * in a timing field means it was not set since the last reset.
     */
    private static long normalizeDuration(long duration) {
        long rst = SdkConfig.toLaunchMillis(duration);
        if (rst <= 0) { // 换算结果不大于0时使用默认时间
            rst = 10000L;
        }
        return rst;
    }

    /**
     * Caps the list at MAX_FUNCTION_COUNT: with 50 entries, index 0 is removed before the add,
     * leaving 50. The list is the caller's, either a page's list or the activity-level one.
     */
    static void addFunction(long startTime, String className, String event, List<FunctionBean> mFunctionBeans) {

        FunctionBean bean = new FunctionBean();
        bean.mStartTime = startTime;
        bean.mClassName = className;
        bean.mEvent = event;
        if (mFunctionBeans != null //
                && mFunctionBeans.size() >= MAX_FUNCTION_COUNT) {
            mFunctionBeans.remove(0);
        }
        mFunctionBeans.add(bean);
    }

    // 初始化UserTrackBean数据对象
    private void saveTrackBean(PageInfo page) {
        // A page without an activity name stores nothing. Times are kept only when both are set
        // and end is after start; otherwise start and stay are both 0. Example: start 10000 and
        // end 10000 (both fallbacks) differ by 0, so both fields become 0.
        UserTrackBean userTrackBean;
        if (page != null) {
            if (page.activityName == null) {
                return;
            }
            userTrackBean = new UserTrackBean();
            if (page.startTime <= 0// 需这几个时间都>0且最终开始时间<结束时间
                    || page.endTime <= 0 //
                    || page.endTime - page.startTime <= 0) {
                userTrackBean.mStartTime = 0L;
                userTrackBean.mStayingTime = 0L;
            } else {
                userTrackBean.mStartTime = page.startTime;
                userTrackBean.mStayingTime = page.endTime - page.startTime;
            }
            userTrackBean.mActivityName = page.activityName;
            userTrackBean.mFragmentName = page.fragmentName;
            // Calls are copied into a new list, so later clears of the page or activity list leave
            // the stored bean unchanged.
            userTrackBean.mFunctions = new ArrayList<FunctionBean>();
            if (page.functions != null && page.functions.size() > 0) {
                userTrackBean.mFunctions.addAll(page.functions);
            }
        } else {
            userTrackBean = new UserTrackBean();
            if (mActivityStartTime <= 0 //
                    || mActivityEndTime <= 0 //
                    || mActivityEndTime - mActivityStartTime <= 0) {
                userTrackBean.mStartTime = 0L;
                userTrackBean.mStayingTime = 0L;
            } else {
                userTrackBean.mStartTime = mActivityStartTime;
                userTrackBean.mStayingTime = mActivityEndTime - mActivityStartTime;
            }
            userTrackBean.mActivityName = mActivityName;
            userTrackBean.mFragmentName = "";
            userTrackBean.mFunctions = new ArrayList<FunctionBean>();
            if (mFunctionBeans != null && mFunctionBeans.size() > 0) {
                userTrackBean.mFunctions.addAll(mFunctionBeans);
            }
        }

        // 构造用户自定义名称标签到对象中
        AgentContext2.getInstance();
        // Tags each bean with the value UserCustomService returns at save time.
        userTrackBean.mMemberId = UserCustomService.getCustomerFlag();

        // 取当前数据的最大插入数量,加入时最先删除的是头部的数据
        if (mCachedBeans.size() >= getMaxCount2() //
                && mCachedBeans.size() > 0) {
            // Capacity is getMaxCount2(). On overflow the head is dropped and mReadIndex shifts
            // with it; when the dropped head is still unread (index below 0), it moves to
            // mSentBeans. Example: with 20 cached, a limit of 20 and mReadIndex 5, the index
            // becomes 4 and the head, already read, is dropped; at mReadIndex 0 it becomes -1 and
            // the head is kept in mSentBeans.
            if (--mReadIndex < 0) {
                mSentBeans.add(mCachedBeans.get(0));
            }
            mCachedBeans.remove(0);
            mCachedBeans.add(userTrackBean);
        } else {
            mCachedBeans.add(userTrackBean);
        }
    }

    /**
     * Called after an activity stop. Pages keep their names and visibility flags, and only their
     * times and call lists are cleared.
     */
    final void resetState() {
        mCurrentPageId = 0;
        mActivityName = "Launcher";
        mActivityStartTime = 0L;
        mActivityEndTime = 0L;
        mFunctionBeans.clear();

        Collection<PageInfo> pages = mPageMap.values();
        for (PageInfo pageInfo : pages) {
            pageInfo.reset();
        }
    }

    /**
     * 获取最大保存数量
     */
    private int getMaxCount() {
        return mMaxCacheCount.get();
    }

    /**
     * 配置采集数据最终存储的最大数量
     */
    final void setMaxCacheCount(int maxCount) {
        // A value of 0 makes getRecentBeans and getTracksWithCurrent return null, and when the
        // read limit is 0 as well, events stop being posted.
        if (maxCount >= 0) {
            mMaxCacheCount.getAndSet(maxCount);
        }
    }

    /**
     * 获取最大读取数量
     */
    private int getMaxCacheCount() {
        return mMaxReadCount.get();
    }

    /**
     * 配置一次读取的最大数量
     */
    final void setMaxReadCount(int maxCount) {
        // A value of 0 makes getTrackBeans return an empty list.
        if (maxCount >= 0) {
            mMaxReadCount.getAndSet(maxCount);
        }
    }

    /**
     * Looks up the page by identity hash, creates it with an empty call list on first sight, and
     * refreshes its activity name on every call.
     */
    private PageInfo getOrCreatePage(FragmentEvent f) {
        PageInfo page = mPageMap.get(f.getIdentityHash());
        if (page == null) {
            page = new PageInfo(this);
            page.pageId = f.getIdentityHash();
            page.fragmentName = f.getFragmentName();
            page.functions = new ArrayList<FunctionBean>();
            mPageMap.put(f.getIdentityHash(), page);
        }
        page.activityName = f.getActivityName();
        return page;
    }

    /**
     * Appends into the caller's builder and returns its whole content, so the builder must start
     * empty. Example: name onClick, view id v1, no tag and extra ok give onClick(v1,#ok); without
     * a view id there are no parentheses.
     */
    static String buildMethodDescription(MethodData m, StringBuilder builder) {
        builder.append(m.getMethodName());
        if (m.getMethodType() == 5) {
            boolean hasAppendMethodType = false;
            if (m.getViewId() != null) {
                builder.append("(");
                builder.append(m.getViewId());
                builder.append(",");
                hasAppendMethodType = true;
            }
            if (m.getTagInfo() != null) {
                builder.append(m.getTagInfo());
            }
            if (m.getExtraMessage() != null) {
                builder.append("#");
                builder.append(m.getExtraMessage());
            }
            if (hasAppendMethodType) {
                builder.append(")");
            }
        }
        return builder.toString();
    }

    /**
     * 取用户发送数据 获取量不超过设置的最大读取数量
     */
    final List<UserTrackBean> getTrackBeans() {

        // Returns unread beans, oldest first and at most mMaxReadCount per call: first those in
        // mSentBeans, then the cache from mReadIndex on. Example without evictions: 20 cached,
        // mReadIndex 5 and a limit of 10 return indexes 5 to 14 and set the index to 15; the next
        // call returns 15 to 19 and sets it to 20.
        List<UserTrackBean> beans = new ArrayList<UserTrackBean>();

        final int maxCount = mMaxReadCount.get();

        if (maxCount > 0) {
            // The lock keeps the handler thread's add and remove calls on the cache from running
            // while it is indexed.
            synchronized (mCachedBeans) {
                if (mSentBeans.size() > 0) {
                    if (mSentBeans.size() > maxCount) { // 已发数量大于限制，直接取maxCount个
                        for (int i = 0; i < maxCount; i++) {
                            beans.add(mSentBeans.get(i));
                        }
                        // Only the first maxCount evicted beans are returned; the rest go when
                        // mSentBeans is cleared below, and reading resumes at the cache head.
                        mReadIndex = 0;
                    } else { // 已发列表中的都可发送
                        beans.addAll(mSentBeans);
                        // Example: a limit of 10 with 3 evicted beans takes those 3, then cache
                        // indexes 0 to 6, and sets mReadIndex to 7.
                        int diff = maxCount - mSentBeans.size(); // 还需要取多少条cached中的数据
                        if (diff > mCachedBeans.size()) { // 待发送中都发掉都不够数
                            beans.addAll(mCachedBeans);
                            mReadIndex = mCachedBeans.size();
                        } else {
                            for (int i = 0; i < diff; i++) {
                                beans.add(mCachedBeans.get(i));
                            }
                            mReadIndex = diff;
                        }
                    }
                    mSentBeans.clear();
                } else {
                    if (mReadIndex >= 0) { // mReadIndex == -1为滚动挤掉的状态
                        if (mCachedBeans.size() - mReadIndex > maxCount) {// 超过一次发送数，取maxCount个
                            int end = mReadIndex + maxCount;
                            for (int i = mReadIndex; i < end; ++i) {
                                beans.add(mCachedBeans.get(i));
                            }
                            mReadIndex = end;
                        } else {
                            for (int i = mReadIndex; i < mCachedBeans.size(); ++i) { // 发送所有已采数据
                                beans.add(mCachedBeans.get(i));
                            }
                            mReadIndex = mCachedBeans.size();
                        }
                    }
                }
            }
        }

        return beans;
    }

    /**
     * 用于获取最近的数据及当前展示页面
     */
    final UserTrackBean[] getTracksWithCurrent() {

        // Returns null when the cache limit is 0; otherwise it returns the recent beans with a
        // snapshot of the visit in progress as the last element.
        UserTrackBean[] rstBeans = null;
        if (getMaxCount() <= 0) {
            return null;
        }
        UserTrackBean[] recentBeans = getRecentBeans();
        UserTrackBean currentBean = new UserTrackBean();

        PageInfo curPage = mPageMap.get(mCurrentPageId);
        if (curPage != null) {
            if (curPage.activityName == null) {
                currentBean.mActivityName = "Launcher";
            } else {
                currentBean.mActivityName = curPage.activityName;
            }
            currentBean.mFragmentName = curPage.fragmentName;
            // An open visit has no end yet, so now (normalized uptime) is written into the page.
            // That end stays there and is reused by later snapshots until the next exit or reset.
            if (curPage.endTime <= 0) {
                curPage.endTime = normalizeDuration(SystemClock.uptimeMillis());
            }
            if (curPage.endTime - curPage.startTime > 0) {
                currentBean.mStayingTime = curPage.endTime - curPage.startTime;
            }
            currentBean.mFunctions = new ArrayList<FunctionBean>();
            if (curPage.functions != null //
                    && curPage.functions.size() > 0) {
                currentBean.mFunctions.addAll(curPage.functions);
            }
        } else {
            if (mActivityName == null) {
                currentBean.mActivityName = "Launcher";
            } else {
                currentBean.mActivityName = mActivityName;
            }
            currentBean.mFragmentName = "";
            currentBean.mStartTime = mActivityStartTime;
            if (mActivityEndTime <= 0) {
                mActivityEndTime = normalizeDuration(SystemClock.uptimeMillis());
            }
            if (mActivityEndTime - mActivityStartTime > 0) {
                currentBean.mStayingTime = mActivityEndTime - mActivityStartTime;
            }
            currentBean.mFunctions = new ArrayList<FunctionBean>();
            if (mFunctionBeans != null && mFunctionBeans.size() > 0) {
                currentBean.mFunctions.addAll(mFunctionBeans);
            }
        }

        // A full window drops its oldest bean and keeps its length. Example: a limit of 3 with [a,
        // b, c] gives [b, c, current]; [a, b] gives a new array [a, b, current].
        if (recentBeans != null //
                && recentBeans.length > 0 //
                && recentBeans.length >= mMaxCacheCount.get()) {
            System.arraycopy(recentBeans, 1, recentBeans, 0, recentBeans.length - 1);
            recentBeans[recentBeans.length - 1] = currentBean;
            rstBeans = recentBeans;
        } else if (recentBeans != null) {
            rstBeans = new UserTrackBean[recentBeans.length + 1];
            System.arraycopy(recentBeans, 0, rstBeans, 0, recentBeans.length);
            rstBeans[recentBeans.length] = currentBean;
        }
        return rstBeans;
    }

    /**
     * Used both as the cache capacity and as the gate for posting events. Example: a cache limit
     * of 20 and a read limit of 30 give 30, so the cache can hold a full read.
     */
    private int getMaxCount2() {
        if (mMaxCacheCount.get() > mMaxReadCount.get()) {
            return mMaxCacheCount.get();
        } else {
            return mMaxReadCount.get();
        }
    }

    /**
     * Copies out the newest mMaxCacheCount beans, oldest first, under the list's lock. The cache
     * can hold more when the read limit is larger: 25 cached with a limit of 20 gives indexes 5 to
     * 24.
     */
    final UserTrackBean[] getRecentBeans() {
        if (mMaxCacheCount.get() <= 0) {
            return null;
        }
        UserTrackBean[] rstBeans = null;
        synchronized (mCachedBeans) {
            if (mCachedBeans.size() > mMaxCacheCount.get()) {
                int start = mCachedBeans.size() - mMaxCacheCount.get();
                rstBeans = new UserTrackBean[mMaxCacheCount.get()];
                for (int i = start; i < mCachedBeans.size(); i++) {
                    rstBeans[i - start] = mCachedBeans.get(i);
                }
            } else {
                rstBeans = new UserTrackBean[mCachedBeans.size()];
                mCachedBeans.toArray(rstBeans);
            }
        }
        return rstBeans;
    }

    /**
     * Builds the same current-visit snapshot as getTracksWithCurrent, including writing a missing
     * end time back into the state.
     */
    private UserTrackBean createCurrentBean() {
        UserTrackBean currentBean = new UserTrackBean();

        PageInfo curPage = mPageMap.get(mCurrentPageId);
        if (curPage != null) {
            if (curPage.activityName == null) {
                currentBean.mActivityName = "Launcher";
            } else {
                currentBean.mActivityName = curPage.activityName;
            }
            currentBean.mFragmentName = curPage.fragmentName;
            if (curPage.endTime <= 0) {
                curPage.endTime = normalizeDuration(SystemClock.uptimeMillis());
            }
            if (curPage.endTime - curPage.startTime > 0) {
                currentBean.mStayingTime = curPage.endTime - curPage.startTime;
            }
            currentBean.mFunctions = new ArrayList<FunctionBean>();
            if (curPage.functions != null //
                    && curPage.functions.size() > 0) {
                currentBean.mFunctions.addAll(curPage.functions);
            }
        } else {
            if (mActivityName == null) {
                currentBean.mActivityName = "Launcher";
            } else {
                currentBean.mActivityName = mActivityName;
            }
            currentBean.mFragmentName = "";
            currentBean.mStartTime = mActivityStartTime;
            if (mActivityEndTime <= 0) {
                mActivityEndTime = normalizeDuration(SystemClock.uptimeMillis());
            }
            if (mActivityEndTime - mActivityStartTime > 0) {
                currentBean.mStayingTime = mActivityEndTime - mActivityStartTime;
            }
            currentBean.mFunctions = new ArrayList<FunctionBean>();
            if (mFunctionBeans != null && mFunctionBeans.size() > 0) {
                currentBean.mFunctions.addAll(mFunctionBeans);
            }
        }
        return currentBean;
    }

    final void sendActivityData(ActivityEvent activityData) {
        // With both limits at 0, the event is dropped before posting.
        if (getMaxCount2() > 0) {
            sendMessage(TYPE_ACTIVITY, ACTIVITY_DATA_KEY, activityData);
        }
    }

    /**
     * Events are dropped while the handler is not ready (for example, startHandler not yet run).
     */
    private void sendMessage(byte key, String type, ParcelablePayload obj) {
        if (!isHandlerReady()) {
            return;
        }
        // The byte argument becomes Message.what, which selects CollectorHandler's branch; the
        // string argument is the bundle key that the payload is read back from.
        Message message = mHandler.obtainMessage(key);
        Bundle bundle = new Bundle(1);
        bundle.putParcelable(type, obj);
        message.setData(bundle);
        boolean handled = mHandler != null && mHandlerThread.isAlive() //
                && mHandler.getLooper() != null//
                && mHandlerThread.getLooper() != null;
        if (handled) {
            mHandler.sendMessage(message);
        }
    }

    /**
     * True once startHandler has bound mHandler and the thread is running with a looper.
     */
    private boolean isHandlerReady() {
        return mHandler != null && mHandlerThread.isAlive() //
                && mHandler.getLooper() != null//
                && mHandlerThread.getLooper() != null;
    }

    /**
     * Same gate and posting as sendActivityData, under message code 2.
     */
    final void sendFragmentData(FragmentEvent f) {
        if (getMaxCount2() > 0) {
            sendMessage(TYPE_FRAGMENT, FRAGMENT_DATA_KEY, f);
        }
    }

    /**
     * Method events use code 3; filtering by type and status happens later, on the handler thread.
     */
    final void sendMethodData(MethodData m) {
        if (getMaxCount2() > 0) {
            sendMessage(TYPE_METHOD, METHOD_DATA_KEY, m);
        }
    }

    /**
     * Starts the thread only from its NEW state, so repeated calls do nothing.
     * HandlerThread.getLooper waits until the looper is prepared, so mHandler is bound before this
     * returns.
     */
    final void startHandler() {
        if (mHandlerThread.getState() == Thread.State.NEW) {
            mHandlerThread.start();
            mHandler = new CollectorHandler(this, mHandlerThread.getLooper());
        }
    }

    /**
     * Looper.quit discards messages still queued, so events that were posted but not yet handled
     * are lost.
     */
    final void stopHandler() {
        mHandlerThread.quit();
    }

    /**
     * Empties both bean lists, all pages and the activity call list; the limits and the handler
     * are left as they are.
     */
    final void clearAll() {
        mCachedBeans.clear();
        mSentBeans.clear();
        mPageMap.clear();
        mFunctionBeans.clear();
        mCurrentPageId = 0;
    }

}

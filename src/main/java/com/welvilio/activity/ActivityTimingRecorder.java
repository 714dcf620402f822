/*
 * Records Android activity lifecycle timings and turns each visit into cached result beans.
 * recordEvent takes lifecycle events: on method entry it stamps raw times and reports visibility
 * through ActivityReporter, when onResume exits it works out the launch duration, and when onPause
 * exits it snapshots the visit into a bounded cache, with one entry per tracked fragment plus one
 * for the activity itself. currentBean holds the visit in progress, while activityName and isQuit
 * are copied into every snapshot. collectResults drains the cache under the list's own lock and
 * appends a live snapshot from getCurrentActivity, and markQuit flags the newest cached entry. A
 * static string also holds a page script that measures navigation timing, resource timing and
 * script errors in a web page and reports them through a welvilioJsBridge object.
 */
package com.welvilio.activity;

import android.os.SystemClock;

import com.welvilio.agent.SdkConfig;
import com.welvilio.agent.AgentContext2;
import com.welvilio.activity2.ActivityEvent;
import com.welvilio.agent.android.business.entity.ActivityResultBean;
import com.welvilio.logging.AgentLogger;
import com.welvilio.util.IdGenerator;
import com.welvilio.foreground.ActivityReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Expected order within one visit is entry of onCreate, onStart or onRestart, entry and exit of
 * onResume, then entry and exit of onPause. Only resultCache is locked; the timing fields,
 * currentBean, activityName and isQuit are plain fields with no locking.
 */
public class ActivityTimingRecorder {
    /**
     * Fallback that convertTimeUs returns whenever the conversion yields zero or a negative value:
     * 10 * 1000 = 10000. It is static and not final, so every instance shares the same value.
     */
    private static long defaultTimeUs = 10 * 1000;
    /**
     * Cap on cached snapshots. Once 100 entries are held, addActivityResult drops the oldest, at
     * index 0, before it appends the new one, so the size never goes past 100.
     */
    private final static int maxCacheSize = 100;
    /**
     * Bounded, oldest-first queue of finished snapshots. drainResults and markQuit lock on the
     * list itself so their multi-step work is not interleaved with adds. It stays null under the
     * no-arg constructor, which is why markQuit, markQuitLocked and clearCache test it for null.
     */
    private List<ActivityResultBean> resultCache;
    /**
     * Working record of the current visit. Its fields are copied into fresh beans by
     * addActivityResult and getCurrentActivity, so the object itself never leaves this class
     * through the shown methods.
     */
    private ActivityResultBean currentBean;
    /**
     * Only tested for null. When it is null, every ActivityReporter notification in recordEvent
     * and handleEvent is skipped.
     */
    private AgentContext2 agent;
    /**
     * Replaced by the name carried in each event. Every snapshot, cached or live, takes whatever
     * value is here when it is built.
     */
    private String activityName;
    /**
     * Copied into every snapshot. collectResults and markQuit set it to true; clearQuitFlag and
     * each onPause exit set it to false.
     */
    private boolean isQuit;

    /**
     * collectResults drops the live snapshot when the activity name still equals this value, which
     * is also the initial name set by the agent constructor.
     */
    private static String defaultActivityName = "Launcher";
    /**
     * Raw time of the latest onResume entry. It is the end point of the launch computation and is
     * never reset.
     */
    private long displayTimeUs;
    /**
     * Raw onCreate time, also set by onRestart. Zero means no such event since the last launch
     * computation, and it has the highest priority as the launch reference.
     */
    private long createTimeUs;
    /**
     * Raw onStart time. It is used as the launch reference only when both createTimeUs and
     * resumeTimeUs are zero.
     */
    private long startTimeUs;
    /**
     * Raw onRestart time, the second choice as launch reference. onRestart also sets createTimeUs
     * to the same value, so the createTimeUs branch is the one taken after a restart.
     */
    private long resumeTimeUs;

    /**
     * Full constructor. It creates the working bean and the cache, and its agent argument enables
     * the ActivityReporter calls.
     */
    public ActivityTimingRecorder(AgentContext2 agent) {
        super();
        // Starts equal to defaultActivityName, so collectResults skips the live snapshot until an
        // event supplies a real name.
        activityName = "Launcher";
        currentBean = new ActivityResultBean();
        this.agent = agent;
        // Wrapping the list in a synchronized view serializes single add, remove and size calls.
        // The compound steps in drainResults and markQuit lock on the same object, because the
        // wrapper uses itself as its lock.
        resultCache = Collections.synchronizedList(new ArrayList<ActivityResultBean>());
    }

    /**
     * Leaves every field at its Java default: agent, currentBean, resultCache and activityName are
     * all null.
     */
    public ActivityTimingRecorder() {
        super();
    }

    /**
     * Dispatches on the event's method status. Status 0 (method entered) stamps times and notifies
     * the reporter, and status 1 (method exited) computes launch time on onResume or snapshots the
     * visit on onPause. Any other status does nothing besides the name update.
     */
    protected final void recordEvent(ActivityEvent event){
        // The name is taken from every event before dispatch. As a result, the snapshots built
        // during an onPause exit and any later getCurrentActivity call carry this event's activity
        // name.
        activityName = event.getActivityName();
        if (event != null) {
            int methodStatus = event.getMethodStatus();
            switch(methodStatus) {
                case 0:
                    // lifecycle method entered
                    if (ActivityEvent.ON_CREATE.equals(event.getMethodName())) {
                        // The raw event time is kept for launch arithmetic, while the bean fields
                        // receive the converted value from convertTimeUs.
                        createTimeUs = event.getMethodTime();
                        // Each entry stamp goes through setCreateTime, and only the first one in a
                        // visit sticks. For example, onStart followed by onResume leaves
                        // mCreateTimeUs at the converted onStart time.
                        setCreateTime(event.getMethodTime());
                    } else if (ActivityEvent.ON_START.equals(event.getMethodName())) {
                        startTimeUs = event.getMethodTime();
                        setCreateTime(event.getMethodTime());
                    } else if (ActivityEvent.ON_RESTART.equals(event.getMethodName())) {
                        // onRestart fills both references with the same time, so the launch at
                        // onResume exit is measured from the restart through the createTimeUs
                        // branch.
                        resumeTimeUs = event.getMethodTime();
                        createTimeUs = event.getMethodTime();
                        setCreateTime(event.getMethodTime());
                    } else if (ActivityEvent.ON_RESUME.equals(event.getMethodName())) {
                        // This end point of the launch span is read when onResume exits. It has to
                        // be set on entry, because the exit branch assumes it already holds this
                        // visit's value.
                        displayTimeUs = event.getMethodTime();
                        setCreateTime(event.getMethodTime());
                        // Marks the visit as started. Resetting mEndTimeUs to 0 makes
                        // getCurrentActivity treat the activity as still visible and stamp the
                        // current uptime instead.
                        currentBean.mStartTimeUs = convertTimeUs(event.getMethodTime());
                        currentBean.mEndTimeUs = 0;
                        if (agent != null)
                            ActivityReporter.activityVisible(event.getActivityName());
                    } else if (ActivityEvent.ON_PAUSE.equals(event.getMethodName())) {
                        // Entry to onPause only notifies the reporter. The snapshots are built
                        // when onPause exits.
                        if (agent != null)
                            ActivityReporter.endActivity();
                    } else if (ActivityEvent.FINISH.equals(event.getMethodName())) {
                        // activityName was just overwritten from this event, so the hidden notice
                        // names the activity that is finishing.
                        if (agent != null)
                            ActivityReporter.activityHidden(activityName);
                    }
                    break;
                case 1:
                    // lifecycle method exited
                    if (event.getMethodName().equals(ActivityEvent.ON_RESUME)) {
                        long launch;
                        if (createTimeUs == 0) {
                            if (resumeTimeUs == 0) {
                                if (startTimeUs == 0) {
                                    // With no reference recorded, a fixed 100 is used, which
                                    // becomes 100000 after the scaling below and matches the
                                    // default used in addActivityResult.
                                    launch = 100;
                                } else {
                                    launch = (displayTimeUs - startTimeUs);
                                }
                            } else {
                                launch = (displayTimeUs - resumeTimeUs);
                            }
                        } else {
                            launch = (displayTimeUs - createTimeUs);
                        }
                        // The raw difference is multiplied by 1000 before it is stored. With a
                        // difference of 0 this stores 0, which addActivityResult and
                        // getCurrentActivity later replace with 100000.
                        currentBean.mLaunchTimeUs = launch * 1000;
                        // The references are cleared so the next onResume exit without fresh
                        // create, start or restart events falls back to 100. displayTimeUs is left
                        // as it is.
                        createTimeUs = 0;
                        startTimeUs = 0;
                        resumeTimeUs = 0;
                    } else if (event.getMethodName().equals(ActivityEvent.ON_PAUSE)) {
                        // Each fragment seen during this visit becomes its own cached entry
                        // holding one fragment result. These are written before setEndTime adds
                        // the fragment-less activity entry, and all of them copy the end time of
                        // this pause, stamped just below.
                        currentBean.mEndTimeUs = convertTimeUs(event.getMethodTime());
                        // Iterates the fragments tracked for this visit. Each one becomes a
                        // separate cached entry through addActivityResult.
                        for (FragmentRecord record : SingletonHolder.INSTANCE.getFragmentList()) {
                            addActivityResult(record);
                        }
                        // Adds the fragment-less activity entry after all fragment entries, so it
                        // is the newest cache element, which is the one markQuit flags.
                        setEndTime(event.getMethodTime());
                        // Must come after the snapshots, since every snapshot copies currentBean's
                        // fields at the moment it is built.
                        currentBean.clear();
                        // The flag is reset only after the entries above have copied it, so they
                        // keep the value that held during the visit.
                        isQuit = false;
                        // The tracker is cleared last so that the loop above still saw this
                        // visit's fragments.
                        SingletonHolder.INSTANCE.getFragmentTracker().clear();
                    }
                // Status 1 falls through into default, which only breaks, so the missing break in
                // case 1 changes nothing.
                default:
                    break;
            }
        }
    }

    /**
     * Performs the same entry handling as status 0 of recordEvent, with one early return per
     * method name, but does not update activityName or check the status.
     */
    private void handleEvent(ActivityEvent event) {
        if (ActivityEvent.ON_CREATE.equals(event.getMethodName())) {
            createTimeUs = event.getMethodTime();
            setCreateTime(event.getMethodTime());
            return;
        }
        if (ActivityEvent.ON_START.equals(event.getMethodName())) {
            startTimeUs = event.getMethodTime();
            setCreateTime(event.getMethodTime());
            return;
        }
        if (ActivityEvent.ON_RESTART.equals(event.getMethodName())) {
            resumeTimeUs = event.getMethodTime();
            createTimeUs = event.getMethodTime();
            setCreateTime(event.getMethodTime());
            return;
        }
        if (ActivityEvent.ON_RESUME.equals(event.getMethodName())) {
            displayTimeUs = event.getMethodTime();
            setCreateTime(event.getMethodTime());
            currentBean.mStartTimeUs = convertTimeUs(event.getMethodTime());
            currentBean.mEndTimeUs = 0;
            if (agent != null) {
                ActivityReporter.activityVisible(event.getActivityName());
            }
            return;
        }
        if (ActivityEvent.ON_PAUSE.equals(event.getMethodName())) {
            if (agent != null)
                ActivityReporter.endActivity();
            return;
        }
        if (ActivityEvent.FINISH.equals(event.getMethodName())) {
            if (agent != null) {
                ActivityReporter.activityHidden(activityName);
            }
            return;
        }
    }

    /**
     * Performs the same exit handling as status 1 of recordEvent, using computeLaunchTime for
     * onResume and addFragmentResults followed by setEndTime for onPause, in the same order.
     */
    private void handleLaunchStage(ActivityEvent event) {
        if (event.getMethodName().equals(ActivityEvent.ON_RESUME)) {
            computeLaunchTime();
            return;
        }
        if (event.getMethodName().equals(ActivityEvent.ON_PAUSE)) {
            currentBean.mEndTimeUs = convertTimeUs(event.getMethodTime());
            addFragmentResults();
            setEndTime(event.getMethodTime());
            currentBean.clear();
            isQuit = false;
            SingletonHolder.INSTANCE.getFragmentTracker().clear();
            return;
        }
    }

    /**
     * Keeps the first stamp of a visit. A later call overwrites it only while mCreateTimeUs is
     * zero or negative.
     */
    private void setCreateTime(long time) {
        if (currentBean.mCreateTimeUs<= 0) currentBean.mCreateTimeUs = convertTimeUs(time);
    }

    /**
     * Converts a raw event time with SdkConfig.toLaunchMillis. Any zero or negative result is
     * replaced by defaultTimeUs, so a conversion that yields 0 comes back as 10000.
     */
    private static long convertTimeUs(long time) {
        long utcTimeMs = SdkConfig.toLaunchMillis(time);
        return utcTimeMs <= 0 ? defaultTimeUs : utcTimeMs;
    }

    /**
     * Picks the launch reference with the same priority as recordEvent: create, then restart, then
     * start, else 100. The result is scaled by 1000, and the three references are cleared
     * afterwards.
     */
    private void computeLaunchTime() {
        long launch;
        if (createTimeUs == 0) {
            if (resumeTimeUs == 0) {
                if (startTimeUs == 0) {
                    launch = 100;
                } else {
                    launch = (displayTimeUs - startTimeUs);
                }
            } else {
                launch = (displayTimeUs - resumeTimeUs);
            }
        } else {
            launch = (displayTimeUs - createTimeUs);
        }
        currentBean.mLaunchTimeUs = launch * 1000;
        createTimeUs = 0;
        startTimeUs = 0;
        resumeTimeUs = 0;
    }

    /**
     * Adds one cached entry per fragment record. An empty fragment list adds nothing here, leaving
     * only the activity entry from setEndTime.
     */
    private void addFragmentResults() {
        for (FragmentRecord record : SingletonHolder.INSTANCE.getFragmentList()) {
            addActivityResult(record);
        }
    }

    /**
     * Stamps the converted end time, then appends the activity entry. Passing a null record gives
     * that entry an empty fragment list.
     */
    private void setEndTime(long time) {
        currentBean.mEndTimeUs = convertTimeUs(time);
        addActivityResult(null);
    }

    /**
     * Builds a new bean from currentBean plus an optional fragment, then appends it to the bounded
     * cache.
     */
    private void addActivityResult(FragmentRecord record) {
        ActivityResultBean bean = new ActivityResultBean();
        bean.mStartTimeUs = currentBean.mStartTimeUs;
        bean.mEndTimeUs = currentBean.mEndTimeUs;
        bean.mCreateTimeUs = currentBean.mCreateTimeUs;
        // Launch time rule: 0 when the visit never had an onResume start, 100 * 1000 when it
        // started but no launch was computed, otherwise the computed value. For example, start
        // 5000 with launch 0 gives 100000.
        bean.mLaunchTimeUs = currentBean.mStartTimeUs == 0 ? 0 : currentBean.mLaunchTimeUs == 0 ? 100 * 1000 : currentBean.mLaunchTimeUs;
        bean.mActivityName = activityName;
        // The id is derived only from the activity name through IdGenerator, so all entries built
        // within one call share the same name input.
        bean.mActivityId = IdGenerator.generateId(activityName);
        bean.mIsQuit = isQuit;
        // Each entry gets its own list, holding one fragment result when a record is passed and
        // none otherwise.
        bean.mFragmentResults = new ArrayList<ActivityResultBean.FragmentResultBean>();
        if (record != null) {
            ActivityResultBean.FragmentResultBean bean2 = new ActivityResultBean.FragmentResultBean();
            bean2.mCreateTimeUs = record.mCreateTimeUs;
            bean2.mStartTimeUs = record.mStartTimeUs;
            // Fragment load time uses the same rule as launch time: 0 without a start, 100 * 1000
            // when started with no load time, otherwise the recorded value.
            bean2.mLoadTimeUs = record.mStartTimeUs == 0 ? 0 : record.mLoadTimeUs == 0 ? 100 * 1000 : record.mLoadTimeUs;
            bean2.mEndTimeUs = record.mEndTimeUs;
            bean2.mFragmentName = record.mFragmentName;

            bean.mFragmentResults.add(bean2);
        }
        // Below the cap the entry is simply appended. At 100 entries the oldest is removed first,
        // so the count stays at 100 and the newest entry is always last.
        if(resultCache.size() < maxCacheSize) {
            resultCache.add(bean);
        }else {
            resultCache.remove(0);
            resultCache.add(bean);
        }
    }

    /**
     * Sets isQuit before the live snapshot is built, so that snapshot carries true while the
     * drained entries keep their own flags. The returned list is a new ArrayList that the caller
     * owns.
     */
    final List<ActivityResultBean> collectResults() {
        isQuit = true;
        List<ActivityResultBean> dest = drainResults();
        ActivityResultBean cacheApkActivityInfo = getCurrentActivity();
        // The live snapshot is added only if reporting is enabled, the name is not "Launcher", and
        // the create, start and launch values are all non-zero. A visit that never resumed has
        // start 0 and is skipped.
        if (cacheApkActivityInfo != null && !defaultActivityName.equals(cacheApkActivityInfo.mActivityName) && cacheApkActivityInfo.mCreateTimeUs != 0 && cacheApkActivityInfo.mStartTimeUs != 0 && cacheApkActivityInfo.mLaunchTimeUs != 0) {
            dest.add(cacheApkActivityInfo);
        } else {
            // Reached both when getCurrentActivity returned null and when the snapshot failed any
            // of the value checks.
            AgentLogger.getInstance().log("current activity temporary cache is empty data!");
        }
        return dest;
    }

    /**
     * Copies and then empties the cache while holding the list's own lock. An add from another
     * thread therefore cannot land between the copy and the clear and be lost.
     */
    final List<ActivityResultBean> drainResults() {
        synchronized(resultCache) {
            final List<ActivityResultBean> dest = new ArrayList<ActivityResultBean>(resultCache);

            // clearCache is called while this thread already holds the monitor. Java monitors are
            // reentrant, so this nested use does not block.
            clearCache();
            return dest;
        }
    }

    /**
     * Returns null when SdkConfig has activity reporting switched off. Otherwise it returns a
     * fresh snapshot of the visit in progress and leaves the cache untouched.
     */
    protected final ActivityResultBean getCurrentActivity() {
        if (!SdkConfig.getInstance().isActivityReportEnabled()) {
            AgentLogger.getInstance().log("config viewservice switch is no open, curactivity is null !");
            return null;
        }

        ActivityResultBean activity = new ActivityResultBean();
        activity.mStartTimeUs = currentBean.mStartTimeUs;
        // Same launch rule as addActivityResult: 0 without a start, 100000 when started with no
        // computed launch, otherwise the stored value.
        activity.mLaunchTimeUs = currentBean.mStartTimeUs == 0 ? 0 : currentBean.mLaunchTimeUs == 0 ? 100000 : currentBean.mLaunchTimeUs;
        // An end time of 0 means the activity is still visible, so the current
        // SystemClock.uptimeMillis(), passed through convertTimeUs, is used instead.
        activity.mEndTimeUs = currentBean.mEndTimeUs == 0 ? convertTimeUs(SystemClock.uptimeMillis()) : currentBean.mEndTimeUs;
        activity.mCreateTimeUs = currentBean.mCreateTimeUs;
        activity.mActivityName = activityName;
        // Fragment results come straight from SingletonHolder.INSTANCE.getFragmentResults() rather
        // than being rebuilt from fragment records.
        activity.mFragmentResults = SingletonHolder.INSTANCE.getFragmentResults();
        activity.mIsQuit = isQuit;
        activity.mActivityId = IdGenerator.generateId(activityName);
        return activity;
    }

    /**
     * Only resets the flag. Entries already cached keep whatever value they copied.
     */
    final void clearQuitFlag(){
        isQuit = false;
    }
    /**
     * Sets the flag and writes it onto the newest cached entry, which after an onPause exit is the
     * activity's own entry.
     */
    final void markQuit() {
        isQuit = true;
        // The outer check avoids taking the lock when there is nothing to flag. The inner check
        // repeats it because another thread may drain the list between the two.
        if(resultCache != null && resultCache.size()  > 0) {
            synchronized(resultCache) {
                if(resultCache.size() > 0) {
                    resultCache.get(resultCache.size()-1).mIsQuit = isQuit;
                }
            }
        }
    }

    /**
     * Same cache step as markQuit, but it writes whatever isQuit currently holds without changing
     * the flag first.
     */
    private void markQuitLocked(){
        if(resultCache != null && resultCache.size() > 0) {
            synchronized (resultCache) {
                if(resultCache.size() > 0) {
                    resultCache.get(resultCache.size()-1).mIsQuit = isQuit;
                }
            }
        }
    }

    /**
     * Skips the clear when the cache is null or already empty. It is also called from drainResults
     * while the list's lock is held.
     */
    protected final void clearCache() {
        if(resultCache != null && resultCache.size() > 0) {
            resultCache.clear();
        }
    }

    /**
     * Returns the name from the latest event: "Launcher" before any event under the agent
     * constructor, and null before any event under the no-arg one.
     */
    protected final String getActivityName(){
        return activityName;
    }

    // JavaScript that collects page timing and errors through welvilioJsBridge
    private static String pageTimingScript = "! function(o) {\n" +
            "    function a() {\n" +
            "        return Date.now ? Date.now() : (new Date).valueOf()\n" +
            "    }\n" +
            "\n" +
            "    function s() {\n" +
            "        var i = 0;\n" +
            "        if (p.firstPaint) i = p.firstPaint;\n" +
            "        else if (S) {\n" +
            "            var o = S.timing;\n" +
            "            i = o.domLoading, S.getEntriesByName && g.each(m.querySelectorAll(\"head>link, head>script\"), function(e) {\n" +
            "                var r;\n" +
            "                if (\"LINK\" == e.tagName ? r = e.href : \"SCRIPT\" != e.tagName || e.defer || e.async || (r = e.src), r) {\n" +
            "                    var t = S.getEntriesByName(r);\n" +
            "                    if (1 == t.length) {\n" +
            "                        var n = t[0].responseEnd + o.navigationStart;\n" +
            "                        i < n && (i = n)\n" +
            "                    }\n" +
            "                }\n" +
            "            }), i -= o.navigationStart, p.firstPaint = Math.round(i)\n" +
            "        }\n" +
            "        return i\n" +
            "    }\n" +
            "\n" +
            "    function d(n) {\n" +
            "        if (p.fs) return p.fs;\n" +
            "        p.firstPaint || s();\n" +
            "        var i = p.firstPaint;\n" +
            "        if (!document.createElement(\"img\").getBoundingClientRect) return i;\n" +
            "        if (S && S.getEntriesByName) {\n" +
            "            var r = o.innerHeight,\n" +
            "                t = [];\n" +
            "            g.each(m.querySelectorAll(\"img\"), function(e) {\n" +
            "                ! function(e) {\n" +
            "                    var r = \"none\";\n" +
            "                    if (o.getComputedStyle) {\n" +
            "                        var t = e.ownerDocument.defaultView;\n" +
            "                        t && t.opener || (t = o), r = t.getComputedStyle(e).display\n" +
            "                    } else e.currentStyle && (r = e.currentStyle.display);\n" +
            "                    return r && \"none\" == r\n" +
            "                }(e) && \"\" != e.src && function(e) {\n" +
            "                    var r;\n" +
            "                    if (void 0 !== e.getBoundingClientRect) {\n" +
            "                        r = e.getBoundingClientRect();\n" +
            "                        var t = o.pageYOffset;\n" +
            "                        return r.top + (0 === t ? 0 : t || m.scrollTop || 0) - (m.clientTop || 0)\n" +
            "                    }\n" +
            "                }(e) < r && t.push(e.src)\n" +
            "            }), g.each(t, function(e) {\n" +
            "                var r = S.getEntriesByName(e);\n" +
            "                if (r.length) {\n" +
            "                    var t = r[0].responseEnd;\n" +
            "                    r[0].fetchStart <= n && i < t && (i = t)\n" +
            "                }\n" +
            "            })\n" +
            "        }\n" +
            "        return p.fs = Math.round(i), i\n" +
            "    }\n" +
            "\n" +
            "    function u() {\n" +
            "        return S.timing && S.timing.navigationStart || p.st\n" +
            "    }\n" +
            "\n" +
            "    function c(e) {\n" +
            "        var r = [],\n" +
            "            t = {};\n" +
            "        for (var n in g.each(e, function(e) {\n" +
            "                var r = f(e[1], e[2], e[3], e[6]);\n" +
            "                t[r] ? t[r][4] += 1 : t[r] = [e[1], e[2], e[3], e[4] == m.URL ? \"#\" : e[4], 1, e[5], e[6], e[7], e[8], e[9]]\n" +
            "            }), t) r.push(t[n]);\n" +
            "        return r\n" +
            "    }\n" +
            "\n" +
            "    function l() {\n" +
            "        if (this.errors.length) {\n" +
            "            var e = c(this.errors);\n" +
            "            try {\n" +
            "                welvilioJsBridge.log(\"after dom error:\" + (e ? g.stringify(e) : \"\")), g.each(e, function(e) {\n" +
            "                    var r = {\n" +
            "                        pvid: y,\n" +
            "                        url: m.URL,\n" +
            "                        msg: e[0],\n" +
            "                        line: e[1],\n" +
            "                        col: e[2],\n" +
            "                        file: e[3],\n" +
            "                        num: e[4],\n" +
            "                        stack: e[5],\n" +
            "                        flag: e[7],\n" +
            "                        name: e[8],\n" +
            "                        time: e[9] + u()\n" +
            "                    };\n" +
            "                    welvilioJsBridge.errorData(g.stringify(r))\n" +
            "                })\n" +
            "            } catch (e) {\n" +
            "                welvilioJsBridge.log(e)\n" +
            "            }\n" +
            "            this.errors = []\n" +
            "        }\n" +
            "    }\n" +
            "\n" +
            "    function e(e) {\n" +
            "        function r() {\n" +
            "            h.send()\n" +
            "        }\n" +
            "        return !!p.load_time || (h.initend(), p.load_time = a(), void(9 === e ? r() : setTimeout(r, 0)))\n" +
            "    }\n" +
            "\n" +
            "    function r() {\n" +
            "        t || (b = !0, e(9)), g.bind(l, h)(), t = 1\n" +
            "    }\n" +
            "\n" +
            "    function f(e, r, t, n) {\n" +
            "        return String(e) + String(r) + String(t) + String(n)\n" +
            "    }\n" +
            "    var g = {\n" +
            "            wrap: function(r, e, t, n, i) {\n" +
            "                try {\n" +
            "                    var o = e[t]\n" +
            "                } catch (e) {\n" +
            "                    if (welvilioJsBridge.log(e), !r) return !1\n" +
            "                }\n" +
            "                if (!o && !r) return !1;\n" +
            "                if (o && o._br_wrap) return !1;\n" +
            "                try {\n" +
            "                    e[t] = n(o, i)\n" +
            "                } catch (e) {\n" +
            "                    return welvilioJsBridge.log(e), !1\n" +
            "                }\n" +
            "                return e[t]._br_wrap = [o], !0\n" +
            "            },\n" +
            "            unwrap: function(e, r) {\n" +
            "                try {\n" +
            "                    var t = e[r]._br_wrap;\n" +
            "                    t && (e[r] = t[0])\n" +
            "                } catch (e) {\n" +
            "                    welvilioJsBridge.log(e)\n" +
            "                }\n" +
            "            },\n" +
            "            each: function(e, r) {\n" +
            "                var t;\n" +
            "                if (e)\n" +
            "                    for (t = 0; t < e.length && (!e[t] || !r(e[t], t, e)); t += 1);\n" +
            "            },\n" +
            "            sh: function(e, r, t, n) {\n" +
            "                return e.addEventListener ? e.addEventListener(r, t, n) : !!e.attachEvent && e.attachEvent(\"on\" + r, t)\n" +
            "            },\n" +
            "            stringify: function e(r) {\n" +
            "                switch (typeof r) {\n" +
            "                    case \"object\":\n" +
            "                        if (!r) return \"null\";\n" +
            "                        if (r instanceof Array) {\n" +
            "                            for (var t = \"[\", n = 0; n < r.length; n++) t += (0 < n ? \",\" : \"\") + e(r[n]);\n" +
            "                            return t + \"]\"\n" +
            "                        }\n" +
            "                        if (r instanceof Date) return r.getTime().toString();\n" +
            "                        for (var i in t = \"{\", n = 0, r)\n" +
            "                            if (\"function\" != typeof r[i]) {\n" +
            "                                var o = e(r[i]);\n" +
            "                                t += (0 < n ? \",\" : \"\") + e(i) + \":\" + o, n++\n" +
            "                            } return t + \"}\";\n" +
            "                    case \"string\":\n" +
            "                        return '\"' + r.replace(/([\\\"\\\\])/g, \"\\\\$1\").replace(/\\r/g, \"\\\\r\").replace(/\\n/g, \"\\\\n\") + '\"';\n" +
            "                    case \"number\":\n" +
            "                        return r.toString();\n" +
            "                    case \"boolean\":\n" +
            "                        return r ? \"true\" : \"false\";\n" +
            "                    case \"function\":\n" +
            "                        return e(r.toString());\n" +
            "                    case \"undefined\":\n" +
            "                    default:\n" +
            "                        return '\"undefined\"'\n" +
            "                }\n" +
            "            },\n" +
            "            trim: String.prototype.trim ? function(e) {\n" +
            "                return null == e ? \"\" : String.prototype.trim.call(e)\n" +
            "            } : function(e) {\n" +
            "                return null == e ? \"\" : e.toString().replace(/^\\\\s+/, \"\").replace(/\\\\s+$/, \"\")\n" +
            "            },\n" +
            "            extend: function(e, r) {\n" +
            "                if (e && r)\n" +
            "                    for (var t in r) r.hasOwnProperty(t) && (e[t] = r[t]);\n" +
            "                return e\n" +
            "            },\n" +
            "            bind: function(e, r) {\n" +
            "                return function() {\n" +
            "                    return e.apply(r, arguments)\n" +
            "                }\n" +
            "            }\n" +
            "        },\n" +
            "        h = {\n" +
            "            ready: function() {\n" +
            "                return p.load_time\n" +
            "            },\n" +
            "            initend: function() {\n" +
            "                p.end_time || (p.end_time = a())\n" +
            "            },\n" +
            "            send: function() {\n" +
            "                if (welvilioJsBridge.log(\"send begin\"), this.sended) return !1;\n" +
            "                if (!this.ready()) return !1;\n" +
            "                var u = p.st,\n" +
            "                    e = {};\n" +
            "                try {\n" +
            "                    var r = function() {\n" +
            "                        function e(e) {\n" +
            "                            return welvilioJsBridge.log(e + \" 调试 \" + (0 < t[e] ? t[e] - u : -1)), 0 < t[e] ? t[e] - u : -1\n" +
            "                        }\n" +
            "                        var r = {};\n" +
            "                        if (S && S.timing) {\n" +
            "                            var t = S.timing;\n" +
            "                            u = t.navigationStart;\n" +
            "                            var n = e(\"domainLookupStart\"),\n" +
            "                                i = e(\"domainLookupEnd\"),\n" +
            "                                o = e(\"redirectStart\"),\n" +
            "                                a = e(\"redirectEnd\"),\n" +
            "                                s = e(\"connectStart\"),\n" +
            "                                d = e(\"connectEnd\");\n" +
            "                            r = {\n" +
            "                                ns: u,\n" +
            "                                url: m.URL,\n" +
            "                                pvid: y,\n" +
            "                                fs: e(\"fetchStart\"),\n" +
            "                                reqs: e(\"requestStart\"),\n" +
            "                                rsps: e(\"responseStart\"),\n" +
            "                                rspe: e(\"responseEnd\"),\n" +
            "                                dcles: e(\"domContentLoadedEventStart\"),\n" +
            "                                dclee: e(\"domContentLoadedEventEnd\"),\n" +
            "                                di: e(\"domInteractive\"),\n" +
            "                                dc: e(\"domComplete\"),\n" +
            "                                dl: e(\"domLoading\"),\n" +
            "                                les: e(\"loadEventStart\"),\n" +
            "                                lee: e(\"loadEventEnd\"),\n" +
            "                                ues: e(\"unloadEventStart\"),\n" +
            "                                uee: e(\"unloadEventEnd\"),\n" +
            "                                cs: -1,\n" +
            "                                ce: -1,\n" +
            "                                dls: -1,\n" +
            "                                dle: -1,\n" +
            "                                rds: -1,\n" +
            "                                rde: -1,\n" +
            "                                scs: -1,\n" +
            "                                flag: 0\n" +
            "                            }, 0 <= d - s && (r.cs = s, r.ce = d), 0 <= i - n && (r.dls = n, r.dle = i), (0 <= a - o || 0 < a) && (r.rds = o, r.rde = a), 0 == r.lee && (r.ue = p.load_time - u), p.firstPaint && (p.firstPaint = p.firstPaint - u), t.secureConnectionStart && (r.scs = e(\"secureConnectionStart\"))\n" +
            "                        }\n" +
            "                        return h.ct && (r.ct = h.ct - u), r\n" +
            "                    }();\n" +
            "                    if (r.dc <= 0 || r.lee <= 0) return void welvilioJsBridge.log(\"value is invalid, return\");\n" +
            "                    var t = 0;\n" +
            "                    s() >= v.fp_threshold && (t += 2), d(r.lee) >= v.fs_threshold && (t += 4), r.dcles >= v.dcles_threshold && (t += 8), r.lee >= v.lee_threshold && (t += 1), 0 < t && (e = function(e) {\n" +
            "                        function r(e) {\n" +
            "                            return 0 < s[e] ? s[e] : 0\n" +
            "                        }\n" +
            "                        var t = S;\n" +
            "                        if (t && t.getEntriesByType) {\n" +
            "                            var n = {},\n" +
            "                                i = p.ra,\n" +
            "                                o = t.getEntriesByType(\"resource\");\n" +
            "                            n.RD = [], o && (i = i.concat(o), t.clearResourceTimings ? t.clearResourceTimings() : t.webkitClearResourceTimings && t.webkitClearResourceTimings());\n" +
            "                            for (var a = 0; a < i.length; a++) {\n" +
            "                                var s = i[a],\n" +
            "                                    d = {\n" +
            "                                        st: r(\"startTime\"),\n" +
            "                                        rt: s.initiatorType,\n" +
            "                                        name: s.name,\n" +
            "                                        dr: r(\"duration\"),\n" +
            "                                        fs: r(\"fetchStart\"),\n" +
            "                                        dls: r(\"domainLookupStart\"),\n" +
            "                                        dle: r(\"domainLookupEnd\"),\n" +
            "                                        cs: r(\"connectStart\"),\n" +
            "                                        ce: r(\"connectEnd\"),\n" +
            "                                        scs: r(\"secureConnectionStart\"),\n" +
            "                                        reqs: r(\"requestStart\"),\n" +
            "                                        rsps: r(\"responseStart\"),\n" +
            "                                        rspe: r(\"responseEnd\"),\n" +
            "                                        ts: s.transferSize || 0,\n" +
            "                                        ens: s.encodedBodySize || 0,\n" +
            "                                        des: s.decodedBodySize || 0\n" +
            "                                    };\n" +
            "                                n.RD.push(d)\n" +
            "                            }\n" +
            "                            return n\n" +
            "                        }\n" +
            "                        return null\n" +
            "                    }(0 < r.les ? r.les : p.load_time), r.flag = t);\n" +
            "                    var n = {\n" +
            "                        firp: p.firstPaint,\n" +
            "                        firs: p.fs,\n" +
            "                        dr: r.lee\n" +
            "                    };\n" +
            "                    g.extend(r, n), welvilioJsBridge.log(\"page: \" + g.stringify(r))\n" +
            "                } catch (e) {\n" +
            "                    welvilioJsBridge.log(e)\n" +
            "                }\n" +
            "                var i = e || {},\n" +
            "                    o = [];\n" +
            "                r.jen = 0, !b && this.errors.length && (o = c(this.errors), r.jen = o.length, welvilioJsBridge.log(\"before dom error:\" + (o ? g.stringify(o) : \"\")), this.errors = []), i.ED = o || \"\", (r.url.startsWith(\"http\") || r.url.startsWith(\"file:\")) && (i.PD = r || \"\", welvilioJsBridge.pageData(i ? g.stringify(i) : \"\"));\n" +
            "                var a = g.bind(l, this);\n" +
            "                return a(), setInterval(a, 1e4), this.sended = !0, this.sa(1), !0\n" +
            "            },\n" +
            "            sa: function(e) {\n" +
            "                this.ready()\n" +
            "            },\n" +
            "            errors: []\n" +
            "        };\n" +
            "    if (!o._br_runtime && \"undefined\" != typeof welvilioJsBridge) {\n" +
            "        var m = document;\n" +
            "        if (\"\" == m.URL) return welvilioJsBridge.log(\"doc.URL is empty\");\n" +
            "        var p = o._br_runtime = {\n" +
            "                st: a(),\n" +
            "                ra: []\n" +
            "            },\n" +
            "            v = {\n" +
            "                fp_threshold: welvilioJsBridge.fp(),\n" +
            "                fs_threshold: welvilioJsBridge.fs(),\n" +
            "                dcles_threshold: welvilioJsBridge.dcles(),\n" +
            "                lee_threshold: welvilioJsBridge.lee()\n" +
            "            };\n" +
            "        welvilioJsBridge.log(\"fp:\" + v.fp_threshold + \", fs:\" + v.fs_threshold + \", dcles:\" + v.dcles_threshold + \", lee:\" + v.lee_threshold), String.prototype.startsWith || (String.prototype.startsWith = function(e, r) {\n" +
            "            return r = r || 0, this.indexOf(e, r) === r\n" +
            "        });\n" +
            "        var y = function() {\n" +
            "                function e(e) {\n" +
            "                    return e < 0 ? NaN : e <= 30 ? 0 | Math.random() * (1 << e) : e <= 53 ? (0 | Math.random() * (1 << 30)) + (0 | Math.random() * (1 << e - 30)) * (1 << 30) : NaN\n" +
            "                }\n" +
            "\n" +
            "                function r(e, r) {\n" +
            "                    for (var t = e.toString(16), n = r - t.length, i = \"0\"; 0 < n; n >>>= 1, i += i) 1 & n && (t = i + t);\n" +
            "                    return t\n" +
            "                }\n" +
            "                return r(e(32), 8) + \"-\" + r(e(16), 4) + \"-\" + r(16384 | e(12), 4) + \"-\" + r(32768 | e(14), 4) + \"-\" + r(e(48), 12)\n" +
            "            }(),\n" +
            "            S = o.performance ? o.performance : o.Performance;\n" +
            "        S && (g.sh(S, \"resourcetimingbufferfull\", function() {\n" +
            "            var e = S.getEntriesByType(\"resource\");\n" +
            "            e && (p.ra = p.ra.concat(e), S.clearResourceTimings())\n" +
            "        }, !1), g.sh(S, \"webkitresourcetimingbufferfull\", function() {\n" +
            "            var e = S.getEntriesByType(\"resource\");\n" +
            "            e && (p.ra = p.ra.concat(e), S.webkitClearResourceTimings())\n" +
            "        }, !1));\n" +
            "        for (var t = null, b = !1, E = {}, B = !1, n = [\n" +
            "                [\"load\", e],\n" +
            "                [\"beforeunload\", r],\n" +
            "                [\"pagehide\", r],\n" +
            "                [\"unload\", r]\n" +
            "            ], i = 0; i < n.length; i++) g.sh(o, n[i][0], n[i][1], !1);\n" +
            "        o.addEventListener ? (welvilioJsBridge.log(\"on error\"), g.sh(o, \"error\", function(e) {\n" +
            "            welvilioJsBridge.log(\"js error:\" + e.message);\n" +
            "            var r = arguments,\n" +
            "                t = \"unknown\",\n" +
            "                n = [a()];\n" +
            "            if (0 != r.length) {\n" +
            "                if (\"string\" == typeof e);\n" +
            "                else if (e instanceof Event || o.ErrorEvent && e instanceof ErrorEvent) {\n" +
            "                    if (n[1] = e.message || (e.error && e.error.constructor.name) + (e.error && e.error.message) || \"\", n[2] = e.lineno ? e.lineno : 0, n[3] = e.colno ? e.colno : 0, n[4] = e.filename || e.error && e.error.fileName || e.target && e.target.baseURI || \"\", !n[4] && \"undefined\" != typeof ignoreError && ignoreError) return void welvilioJsBridge.log(\"on error: filename is empty and ignored\");\n" +
            "                    n[4] == m.URL && (n[4] = \"#\"), e.error ? (n[5] = e.error.stack, n[6] = e.error.moduleName) : (n[5] = null, n[6] = null);\n" +
            "                    var i = f(n[1], n[2], n[3], n[6]);\n" +
            "                    if (n[7] = 0, B || (n[7] = 1, B = !0), E[i] = !0, n[1] === t && n[4] === t) return;\n" +
            "                    e.error ? n[8] = e.error.name : n[8] = null, n[9] = a() - u()\n" +
            "                }\n" +
            "                h.errors.push(n)\n" +
            "            }\n" +
            "        }, !1)) : welvilioJsBridge.log(\"window.onerr\");\n" +
            "        var _ = [\n" +
            "            [\"DOMContentLoaded\", function() {\n" +
            "                h.initend()\n" +
            "            }],\n" +
            "            [\"readystatechange\", function() {\n" +
            "                \"complete\" === m.readyState && h.initend()\n" +
            "            }]\n" +
            "        ];\n" +
            "        for (i = 0; i < _.length; i++) g.sh(m, _[i][0], _[i][1], !1);\n" +
            "        g.wrap(!1, o, \"requestAnimationFrame\", function(e) {\n" +
            "            return function() {\n" +
            "                return p.firstPaint = a(), (o.requestAnimationFrame = e).apply(this, arguments)\n" +
            "            }\n" +
            "        })\n" +
            "    }\n" +
            "}(window);";

}

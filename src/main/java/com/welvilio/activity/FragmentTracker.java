/*
 * Collects lifecycle timings for each fragment from FragmentEvents and works out a load time.
 * handleEvent takes status 0 events to create or update a record keyed by identity hash, and to
 * move a fragment that becomes visible to the end of the map. A status 1 onStart event computes
 * the load time from the tracker-wide pending and last times, then resets them. Those timing
 * fields are shared by all fragments, so the result depends on the order of events across every
 * fragment. getLastFragmentResults reports only the last record in the map, while getFragments
 * returns all of them.
 */
package com.welvilio.activity;

import com.welvilio.agent.android.business.entity.ActivityResultBean;
import com.welvilio.agent.SdkConfig;
import com.welvilio.fragment.FragmentEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FragmentTracker {
    /**
     * Keyed by fragment hash code, so a second event for the same hash updates one record instead
     * of adding a new one; kept in insertion order, the fragment shown last at the end.
     */
    private Map<Integer, FragmentRecord> fragments = Collections.synchronizedMap(new LinkedHashMap<Integer, FragmentRecord>());
    /**
     * Raw time of the latest onCreate, or of onCreateView when nothing set it first; the preferred
     * start of the load time, and 0 once a load time is computed.
     */
    private long pendingTimeUs;
    /**
     * Raw time of the last status 0 onStart; the start of the load time only when pendingTimeUs is
     * 0.
     */
    private long lastTimeUs;
    /**
     * Raw time of the status 1 onStart that ends a measurement; it is reset to 0 right after use.
     */
    private long eventTimeUs;

    /**
     * Status 0 events store normalized times on the record, while a status 1 onStart works on raw
     * times; other statuses, and status 1 events for other methods, change nothing. Every status 0
     * event creates a record if none exists for its hash, whatever its method.
     */
    public final void handleEvent(FragmentEvent event) {
        switch (event.getMethodStatus()) {
            case 0: {
                FragmentRecord record = getOrCreateFragment(event);
                if (FragmentEvent.ON_CREATE.equals(event.getMethodName())) {
                    pendingTimeUs = event.getMethodTime();
                    record.mCreateTimeUs = normalizeTime(event.getMethodTime());
                } else if (FragmentEvent.ON_CREATE_VIEW.equals(event.getMethodName())) {
                    // onCreateView only fills gaps, so an earlier onCreate time stays both the
                    // pending start and the create time.
                    if (pendingTimeUs <= 0) {
                        pendingTimeUs = event.getMethodTime();
                    }
                    if (record.mCreateTimeUs <= 0) {
                        record.mCreateTimeUs = normalizeTime(event.getMethodTime());
                    }
                } else if (FragmentEvent.ON_START.equals(event.getMethodName())) {
                    lastTimeUs = event.getMethodTime();
                    // A fragment first seen at onStart takes its start time as its create time as
                    // well.
                    if (record.mCreateTimeUs <= 0) {
                        record.mCreateTimeUs = normalizeTime(event.getMethodTime());
                    }
                    record.mStartTimeUs = normalizeTime(event.getMethodTime());
                } else if (FragmentEvent.ON_PAUSE.equals(event.getMethodName())) {
                    record.mEndTimeUs = normalizeTime(event.getMethodTime());
                } else if (FragmentEvent.SET_USER_VISIBLE_HINT.equals(event.getMethodName())) {
                    if (event.isVisibleToUser()) {
                        // Only a fragment becoming visible is moved to the end of the map, which
                        // makes it the one getLastFragmentResults reports.
                        sortFragmentList(event.getIdentityHash(), event.getFragmentName());
                    }
                } else if (FragmentEvent.ON_HIDDEN_CHANGED.equals(event.getMethodName())) {
                    if (!event.isHiddenChanged()) {
                        // Moves the fragment when it stops being hidden, just as a visible hint
                        // does.
                        sortFragmentList(event.getIdentityHash(), event.getFragmentName());
                    }
                }
                break;
            }
            case 1: {
                if (FragmentEvent.ON_START.equals(event.getMethodName())) {
                    eventTimeUs = event.getMethodTime();
                    // Example: onCreate at 5000 and a status 1 onStart at 9000 give 4000. With no
                    // onCreate or onCreateView, a status 0 onStart at 7000 gives 2000. Equal times
                    // give 100.
                    long useTimeUs = pendingTimeUs == 0 ? eventTimeUs - lastTimeUs == 0 ? 100 : eventTimeUs
                            - lastTimeUs : eventTimeUs - pendingTimeUs;
                    FragmentRecord resultBean = getOrCreateFragment(event);
                    if (null != resultBean) {
                        // The difference is multiplied by 1000 before it is stored, so 4000
                        // becomes 4000000.
                        resultBean.mLoadTimeUs = useTimeUs * 1000;
                    }
                    // The reset makes the next fragment's measurement start fresh, so a later
                    // onStart with no new onCreate falls back to lastTimeUs.
                    pendingTimeUs = 0;
                    lastTimeUs = 0;
                    eventTimeUs = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    private void processEvent(FragmentEvent event) {
        FragmentRecord record = getOrCreateFragment(event);
        if (FragmentEvent.ON_CREATE.equals(event.getMethodName())) {
            pendingTimeUs = event.getMethodTime();
            record.mCreateTimeUs = normalizeTime(event.getMethodTime());
        } else if (FragmentEvent.ON_CREATE_VIEW.equals(event.getMethodName())) {
            if (pendingTimeUs <= 0) {
                pendingTimeUs = event.getMethodTime();
            }
            if (record.mCreateTimeUs <= 0) {
                record.mCreateTimeUs = normalizeTime(event.getMethodTime());
            }
        } else if (FragmentEvent.ON_START.equals(event.getMethodName())) {
            lastTimeUs = event.getMethodTime();
            if (record.mCreateTimeUs <= 0) {
                record.mCreateTimeUs = normalizeTime(event.getMethodTime());
            }
            record.mStartTimeUs = normalizeTime(event.getMethodTime());
        } else if (FragmentEvent.ON_PAUSE.equals(event.getMethodName())) {
            record.mEndTimeUs = normalizeTime(event.getMethodTime());
        } else if (FragmentEvent.SET_USER_VISIBLE_HINT.equals(event.getMethodName())) {
            if (event.isVisibleToUser()) {
                sortFragmentList(event.getIdentityHash(), event.getFragmentName());
            }
        } else if (FragmentEvent.ON_HIDDEN_CHANGED.equals(event.getMethodName())) {
            if (!event.isHiddenChanged()) {
                sortFragmentList(event.getIdentityHash(), event.getFragmentName());
            }
        }
    }

    private void updateLoadTime(FragmentEvent event) {
        if (FragmentEvent.ON_START.equals(event.getMethodName())) {
            eventTimeUs = event.getMethodTime();
            long useTimeUs = pendingTimeUs == 0 ? eventTimeUs - lastTimeUs == 0 ? 100 : eventTimeUs
                    - lastTimeUs : eventTimeUs - pendingTimeUs;
            FragmentRecord resultBean = getOrCreateFragment(event);
            if (null != resultBean) {
                resultBean.mLoadTimeUs = useTimeUs * 1000;
            }
            pendingTimeUs = 0;
            lastTimeUs = 0;
            eventTimeUs = 0;
        }
    }

    /**
     * The record is created on lookup, so its name and hash come from the first event seen for
     * that hash; later events leave the name unchanged.
     */
    private FragmentRecord getOrCreateFragment(FragmentEvent event) {
        FragmentRecord record = fragments.get(event.getIdentityHash());
        if (record == null) {
            record = new FragmentRecord();
            record.mFragmentName = event.getFragmentName();
            record.fragmentHash = event.getIdentityHash();
            fragments.put(event.getIdentityHash(), record);
        }
        return record;
    }

    // Falls back to 10000 when the converted time is not positive.
    private static long normalizeTime(long timeUS) {
        long time = SdkConfig.toLaunchMillis(timeUS);
        if (time <= 0) {
            time = 10000;
        }
        return time;
    }

    /**
     * Moves the shown fragment's record to the end of the map; the loop repeats this once per map
     * entry.
     */
    private void sortFragmentList(int fragmentHashCode, String fragmentName) {
        for (int i = 0; i < fragments.size(); i++) {
            FragmentRecord fragmentResultBean = fragments.get(fragmentHashCode);
            if (fragmentResultBean != null && (fragmentResultBean.fragmentHash == fragmentHashCode || fragmentResultBean
                    .mFragmentName.equals(fragmentName))) {
                // Removing first matters: putting an existing key back into an insertion-ordered
                // LinkedHashMap keeps its old position.
                fragments.remove(fragmentHashCode);
                fragments.put(fragmentHashCode, fragmentResultBean);
            } else {
                // Logged once per map entry when there is no record for this hash; on an empty map
                // the loop never runs and nothing is logged.
                SdkConfig.instance.log("ViewFgHandler sortFragmentList cache fragment is null !");
            }
        }
    }

    /**
     * Returns at most one entry, the fragment shown last, or an empty list when there is none.
     */
    final List<ActivityResultBean.FragmentResultBean> getLastFragmentResults() {
        List<ActivityResultBean.FragmentResultBean> mList = new ArrayList<>();
        if (this.fragments.size() > 0) {
            // Iterating a view of a synchronizedMap needs the map's own lock. The size check
            // outside the lock can be stale, which the null check below covers.
            synchronized (this.fragments) {
                FragmentRecord resultBean = null;
                // The last value in insertion order is the fragment added most recently or moved
                // last by sortFragmentList.
                for (FragmentRecord record : this.fragments.values()) {
                    resultBean = record;
                }
                if (resultBean == null) {
                    return mList;
                }
                // The copy is a plain base bean, so the fragment hash is not reported.
                ActivityResultBean.FragmentResultBean fragmentResultBean = new ActivityResultBean
                        .FragmentResultBean();
                fragmentResultBean.mStartTimeUs = resultBean.mStartTimeUs;
                // Example: a start time of 0 reports 0; a nonzero start time with a load time of 0
                // reports 100000; otherwise the stored load time is kept.
                fragmentResultBean.mLoadTimeUs = (resultBean.mStartTimeUs == 0) ? 0 : (resultBean.mLoadTimeUs == 0) ?
                        100000
                        : resultBean.mLoadTimeUs;
                fragmentResultBean.mEndTimeUs = resultBean.mEndTimeUs;
                fragmentResultBean.mFragmentName = resultBean.mFragmentName;
                fragmentResultBean.mCreateTimeUs = resultBean.mCreateTimeUs;
                mList.add(fragmentResultBean);
            }
        }
        return mList;
    }

    final List<FragmentRecord> getFragments() {
        // Returns a new list in insertion order, so callers can change it without touching the
        // tracker.
        List<FragmentRecord> fragmentResultList = new ArrayList<FragmentRecord>();
        fragmentResultList.addAll(fragments.values());
        return fragmentResultList;
    }

    final void clear() {
        if (fragments != null && fragments.size() > 0) {
            fragments.clear();
        }
    }
}

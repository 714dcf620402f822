/*
 * Holds one fragment instance's visit: its start and end times, whether a visit is open (pending),
 * whether setUserVisibleHint drives it, and its bounded call list.
 */
package com.welvilio.usertrack;

import com.welvilio.agent.android.business.entity.FunctionBean;

import java.util.List;

final class PageInfo {
    int pageId;
    public String activityName;
    String fragmentName;
    long startTime;
    long endTime;
    boolean pending;
    boolean hasFragmentTrack;
    List<FunctionBean> functions;

    PageInfo(UserTrackCollector collector) {
    }

    final void reset() {
        startTime = 0;
        endTime = 0;
        if (functions != null && functions.size() > 0) {
            functions.clear();
        }
    }

}

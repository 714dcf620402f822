/*
 * Runs on the collector's HandlerThread and turns each posted message back into an event.
 * Message.what picks the kind of event, the bundle key holds the parcelable, and the event is
 * passed to the matching UserTrackCollector handle method.
 */
package com.welvilio.usertrack;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welvilio.activity2.ActivityEvent;
import com.welvilio.fragment.FragmentEvent;
import com.welvilio.methodtrace.MethodData;

final class CollectorHandler extends Handler {

    private UserTrackCollector collector;

    CollectorHandler(UserTrackCollector collector, Looper looper) {
        super(looper);
        this.collector = collector;
    }

    @Override
    public final void handleMessage(Message msg) {
        Bundle data = msg.getData();
        if (data == null) {
            return;
        }
        // 消息类型与数据键和UserTrackCollector发送时一致
        switch (msg.what) {
        // Any other code falls through and is ignored. A missing parcelable arrives as null, which
        // handleActivityData and handleFragmentData return on.
        case 1:
            ActivityEvent activityEvent = (ActivityEvent) data.getParcelable("activity_data");
            collector.handleActivityData(activityEvent);
            break;

        case 2:
            FragmentEvent fragmentEvent = (FragmentEvent) data.getParcelable("fragment_data");
            collector.handleFragmentData(fragmentEvent);
            break;

        case 3:
            MethodData methodData = (MethodData) data.getParcelable("method_data");
            collector.handleMethodData(methodData);
            break;
        }
    }

}

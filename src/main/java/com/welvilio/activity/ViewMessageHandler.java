/*
 * Runs on the view handler thread's looper and dispatches each message by its code. Code 1 unpacks
 * an ActivityEvent from activity_data and records it, code 2 unpacks a FragmentEvent from
 * fragment_data and passes it to the fragment tracker, and other codes are ignored. Because one
 * looper thread runs all of this, tracker updates happen one at a time, in the order the messages
 * were sent.
 */
package com.welvilio.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welvilio.activity2.ActivityEvent;
import com.welvilio.fragment.FragmentEvent;

final class ViewMessageHandler extends Handler {
    private ViewDataManager manager;

    ViewMessageHandler(ViewDataManager dataManager, Looper looper) {
        super(looper);
        manager = dataManager;
    }

    @Override
    public final void handleMessage(Message msg) {
        Bundle data = msg.getData();
        if (data == null) {
            return;
        }
        switch (msg.what) {
            case 1: {
                // The code and key must match ViewDataManager's constants.
                ActivityEvent activityData = (ActivityEvent) data.getParcelable("activity_data");
                if (activityData != null) {
                    manager.activityTracker.recordEvent(activityData);
                }
                break;
            }
            case 2: {
                FragmentEvent fragmentData = (FragmentEvent) data.getParcelable("fragment_data");
                if (fragmentData != null) {
                    manager.fragmentTracker.handleEvent(fragmentData);
                }
                break;
            }
            default:
                break;
        }
    }
}

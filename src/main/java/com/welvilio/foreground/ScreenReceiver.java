/*
 * Broadcast receiver registered by ActivityReporter that logs screen and dialog events. When the
 * crash-saving setting is on, it feeds screen-off and unlock into AppStateMonitor: screen-off as
 * an immediate not-visible event, and unlock as a visible event named USER_PRESENT_ACTION.
 */
package com.welvilio.foreground;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvilio.agent.SdkConfig;

final class ScreenReceiver extends BroadcastReceiver {

    private ActivityReporter reporter;

    ScreenReceiver(ActivityReporter activityReporter) {
        this.reporter = activityReporter;
    }
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            reporter.log.info("screen on");
        }
        else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            reporter.log.info("screen off");
            // With the crash-saving setting off, screen events are only logged and foreground
            // state is left untouched.
            if (!SdkConfig.getInstance().isSaveCrashEnabled()) {
                return;
            }
            AppStateMonitor.getInstance().onActivityNotVisible(AppStateMonitor.SCREEN_OFF_ACTION);
        }
        else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            reporter.log.info("screen unlock");
            if (!SdkConfig.getInstance().isSaveCrashEnabled()) {
                return;
            }
            // Unlock also goes through beginActivity, so it raises the active count like a real
            // activity becoming visible.
            AppStateMonitor.getInstance().onActivityVisible(AppStateMonitor.USER_PRESENT_ACTION);
        }
        else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            reporter.log.info(" receive Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
        }
    }
}

/*
 * Finds the foreground activity by reflecting into the framework's activity thread and taking the
 * first activity record that is not marked paused.
 */
package com.welvilio.common.util;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Access to the activity the user currently sees.
 */
public final class CommonUtil {

    private CommonUtil() {
    }

    /**
     * The resumed activity of this process, read from the activity thread's records; null when
     * none is resumed or the records cannot be read.
     */
    public static Activity getCurrentTarget() {
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Method current = threadClass.getMethod("currentActivityThread");
            Field activitiesField = threadClass.getDeclaredField("mActivities");
            // The field is private to the framework, so access must be forced; any reflection
            // failure is caught and yields null.
            activitiesField.setAccessible(true);
            // invoke(null) works because currentActivityThread is a static method.
            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(current.invoke(null));
            // If more than one record is unpaused, the map's iteration order decides which one is
            // returned.
            for (Object record : activities.values()) {
                Class<?> recordClass = record.getClass();
                Field paused = recordClass.getDeclaredField("paused");
                paused.setAccessible(true);
                if (!paused.getBoolean(record)) {
                    Field activity = recordClass.getDeclaredField("activity");
                    activity.setAccessible(true);
                    return (Activity) activity.get(record);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}

/*
 * Non-instantiable class with a private constructor and no members.
 */
package com.welvilio.activity2;

final class ActivityTrackerUtil {

    private ActivityTrackerUtil() {}
    

}

/*
 * Non-instantiable class with a private constructor and no members.
 */
package com.welvilio.fragment;

final class FragmentTrackerUtil {

    private FragmentTrackerUtil() {
    }
}

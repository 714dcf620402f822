/*
 * Non-instantiable class with a private constructor and no members.
 */
package com.welvilio.foreground;

final class AppStateMonitorUtil {

    private AppStateMonitorUtil() {

    }
}

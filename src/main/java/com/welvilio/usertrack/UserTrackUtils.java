/*
 * Declares no members and has no behavior.
 */
package com.welvilio.usertrack;

final class UserTrackUtils {
}

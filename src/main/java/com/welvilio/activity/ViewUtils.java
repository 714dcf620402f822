/*
 * An empty package-private class with no members.
 */
package com.welvilio.activity;

final class ViewUtils {
}

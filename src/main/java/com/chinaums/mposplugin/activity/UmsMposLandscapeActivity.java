/*
 * Adds no members and inherits everything from UmsMposActivity.
 */
package com.chinaums.mposplugin.activity;

public class UmsMposLandscapeActivity extends UmsMposActivity {
}

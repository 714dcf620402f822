/*
 * A hint dialog with the download address appears only when _versionCode is non-empty and not
 * equal to the local version name.
 */
package com.chinaums.dhjt.utils;

import android.content.Context;
import android.text.TextUtils;

import com.chinaums.dhjt.GlobalData;

/**
 * 登录返回的版本信息(versionName/versionUrl)与本机版本比较
 */
public class VersionUtil {

    public static void getVersionInfo(Context context) {
        if (!TextUtils.isEmpty(GlobalData._versionCode)
                && !GlobalData._versionCode.equals(GlobalData.getVersionName(context))) {
            GlobalData.showHintDialog(context, "发现新版本" + GlobalData._versionCode + "，下载地址：" + GlobalData._versionUrl);
        }
    }
}

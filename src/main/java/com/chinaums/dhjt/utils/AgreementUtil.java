/*
 * Builds a web-view-loadable address for an agreement type by appending the type's bundled file
 * name to the Android asset prefix.
 */
package com.chinaums.dhjt.utils;

import android.content.Context;

/**
 * 协议页面地址：协议正文随应用发布在 assets 中
 */
public class AgreementUtil {

    public enum TYPE {
        PRIVACY("welcome_pri_content");

        private final String asset;

        TYPE(String asset) {
            this.asset = asset;
        }
    }

    public static String getAgreement(Context context, TYPE type) {
        return "file:///android_asset/" + type.asset;
    }
}

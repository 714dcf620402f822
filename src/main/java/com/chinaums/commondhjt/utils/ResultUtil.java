/*
 * Singleton that builds failure Bundles holding an int "code" and a String "msg" for query, pay
 * and send failures.
 */
package com.chinaums.commondhjt.utils;

import android.os.Bundle;

public class ResultUtil {

    /**
     * Codes 4 to 6 are declared here, but no builder below uses them.
     */
    public final static int QUERY_FAIL = 1;
    public final static int PAY_FAIL = 2;
    public final static int SEND_FAIL = 3;
    public final static int CANCEL_QUERY_FAIL = 4;
    public final static int CALCEL_PAY_FAIL = 5;
    public final static int CALCEL_UPLOAD_FAIL = 6;

    private static ResultUtil util = new ResultUtil();

    private ResultUtil() {
    }

    public static ResultUtil getUtil() {
        return util;
    }

    /**
     * Every builder uses the same two keys, so a receiver can read any failure the same way.
     */
    public Bundle createQueryFailBundle(String msg) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", QUERY_FAIL);
        bundle.putString("msg", msg);
        return bundle;
    }

    public Bundle createPayFailBundle(String msg) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", PAY_FAIL);
        bundle.putString("msg", msg);
        return bundle;
    }

    public Bundle createSendFailBundle(String msg) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", SEND_FAIL);
        bundle.putString("msg", msg);
        return bundle;
    }
}

/*
 * Base for upload-result handlers, bound to the given looper so messages are handled on its
 * thread.
 */
package com.chinaums.dhjt.service;

import android.os.Handler;
import android.os.Looper;

/**
 * 上送结果的处理者：what 5 上送成功，what 6 上送失败，obj 为订单JSON
 */
public class BaseHandler extends Handler {

    public BaseHandler(Looper looper) {
        super(looper);
    }
}

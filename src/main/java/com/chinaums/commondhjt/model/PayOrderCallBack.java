package com.chinaums.commondhjt.model;

import android.os.Bundle;

/**
 * 支付回调，调用方按需覆写
 */
public class PayOrderCallBack {
    public void onPaySuccess(Bundle bundle) {
    }

    public void onFail(String msg) {
    }

    public void onUploadSuccess(String result) {
    }

    public void onNetError() {
    }
}

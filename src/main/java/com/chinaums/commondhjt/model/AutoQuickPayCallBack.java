package com.chinaums.commondhjt.model;

import android.os.Bundle;

public interface AutoQuickPayCallBack {
    void onSuccess(Bundle bundle);
    void onFail(String msg);
    void onNetError();
    void onTimeOut();
}

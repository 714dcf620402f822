package com.chinaums.commondhjt.model;

import android.os.Bundle;

public interface DHJTCallBack {
    void onSuccess(Bundle bundle);
    void onFail(Bundle bundle);
    void onNetError();
}

package com.chinaums.commondhjt.model;

import android.os.Bundle;

public interface LicensListener {
    void onSuccess(Bundle bundle);
    void onFail(String msg);
    void onNetError();
}

package com.chinaums.commondhjt.model;

import android.os.Bundle;

public interface RefundCallBack {
    void success(Bundle bundle);
    void fail(Bundle bundle);
    void onNetError();
}

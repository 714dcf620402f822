package com.chinaums.commondhjt.service;

import android.os.Bundle;

public interface ReturnQueryAndLoginCallBack {
    void onLoginSuccess(String result);

    void onLoginFail(String msg);

    void onQuerySuccess(Bundle bundle);

    void onQueryFail(Bundle bundle);

    void onNetError();
}

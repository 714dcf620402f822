package com.chinaums.commondhjt.model;

public interface QueryCallBack {
    void onSuccess(String result);
    void onFail(String msg);
    void onNetError();
}

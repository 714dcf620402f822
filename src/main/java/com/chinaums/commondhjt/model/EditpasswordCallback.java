package com.chinaums.commondhjt.model;

public interface EditpasswordCallback {
    void onsuccess(String result);
    void onError(String msg);
    void onNetError();
}

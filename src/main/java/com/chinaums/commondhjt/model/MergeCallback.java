package com.chinaums.commondhjt.model;

public interface MergeCallback {
    void onTotalMoney(String money);
    void onMergeItemId(String itemid);
    void onSuccess(String result);
    void onFail(String msg);
    void onNetError();
}

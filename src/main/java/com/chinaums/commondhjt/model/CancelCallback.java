package com.chinaums.commondhjt.model;

import android.os.Bundle;
import org.json.JSONObject;

public interface CancelCallback {
    void cancelNOT();
    void onCancelSuccess(Bundle bundle);
    void onCancelFail(Bundle bundle);
    void onNetError();
    void onQueryCancelOk(JSONObject object);
    void onCancelAndUploadSuccess(String result);
    void onCancelSuccessButUplaodFail(String result);
    void onNoNeedUploadCancel();
}

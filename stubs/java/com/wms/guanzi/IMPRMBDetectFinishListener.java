// Stand-in for the banknote-serial (guanzi) recognition SDK, which no registry serves: the scan's result callback.
package com.wms.guanzi;

public interface IMPRMBDetectFinishListener {
    void onRMBDetectFinish(String result);
}

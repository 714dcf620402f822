/*
 * Completes the online stage of an EMV transaction: caller-supplied strings go to the driver's EMV
 * handler, and the outcome is reported either as a transaction result with selected attributes or
 * as an error.
 */
package com.landicorp.android.umsapi;

import android.content.Intent;
import android.os.RemoteException;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.landicorp.android.umsapi.service.DeviceServiceManager;
import com.landicorp.android.umsapi.service.DeviceTask;
import com.dorsaza.api.aidl.DeviceService;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * 联机结束
 */
class OnlineFinishTask extends DeviceTask {
    final NativeSwipeICCServiceDriver driver;
    /**
     * Raw table copied into intent extras; every key and value must be a String, or the casts in
     * execute throw ClassCastException.
     */
    private final Hashtable extras;

    OnlineFinishTask(NativeSwipeICCServiceDriver driver, DeviceServiceManager manager, Hashtable hashtable) {
        super(manager);
        this.driver = driver;
        this.extras = hashtable;
    }

    @Override
    protected void execute(DeviceService deviceService) throws RemoteException {
        Intent intent = new Intent();
        Hashtable hashtable = this.extras;
        // A null table sends an intent with no extras.
        if (hashtable != null) {
            for (Map.Entry entry : (Set<Map.Entry>) hashtable.entrySet()) {
                intent.putExtra((String) entry.getKey(), (String) entry.getValue());
            }
        }
        // Results are read back from the same intent that carried the input, so an input key such
        // as orderId with a String value reappears in the attributes unless finishOnline replaces
        // it.
        if (driver.emvHandler.finishOnline(intent)) {
            Hashtable<String, String> attributes = new Hashtable<String, String>();
            // A missing result extra yields -1, which falls to TERMINATED below.
            int result = intent.getIntExtra("result", -1);
            if (intent.hasExtra("orderId")) {
                attributes.put("orderId", intent.getStringExtra("orderId"));
            }
            if (intent.hasExtra("pbocKsn")) {
                attributes.put("pbocKsn", intent.getStringExtra("pbocKsn"));
            }
            if (intent.hasExtra("scriptData")) {
                attributes.put("scriptData", intent.getStringExtra("scriptData"));
            }
            if (intent.hasExtra("tcData")) {
                attributes.put("tcData", intent.getStringExtra("tcData"));
            }
            if (intent.hasExtra("reversalData")) {
                attributes.put("reversalData", intent.getStringExtra("reversalData"));
            }
            if (intent.hasExtra("mark")) {
                attributes.put("mark", intent.getStringExtra("mark"));
            }
            if (intent.hasExtra("cardBalance")) {
                attributes.put("cardBalance", intent.getStringExtra("cardBalance"));
            }
            // 1 maps to DECLINED, 0 to APPROVED, and any other value, such as -1, to TERMINATED;
            // all three carry the same attribute table.
            if (result == 1) {
                driver.delegate.onReturnTransactionResult(UMSSwipeBasic.TransactionResult.DECLINED, attributes);
            } else if (result == 0) {
                driver.delegate.onReturnTransactionResult(UMSSwipeBasic.TransactionResult.APPROVED, attributes);
            } else {
                driver.delegate.onReturnTransactionResult(UMSSwipeBasic.TransactionResult.TERMINATED, attributes);
            }
        } else {
            // A false return from finishOnline skips attribute collection and reports an UNKNOWN
            // error instead.
            driver.delegate.onError(UMSSwipeBasic.ErrorCode.UNKNOWN, "交易失败");
        }
    }
}

// Stand-in for the device-service app of a UPOS / Landi terminal: its PIN pad binder. The holder of the last card read
// types the PIN on the terminal's reader; the encrypted block goes back as PINPAD.onInputing.
package com.dorsaza.upos.uapi;

import android.content.Intent;
import android.os.Handler;

import com.dorsaza.api.aidl.Pinpad;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputFinishedEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.util.ISOUtils;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

class UposPinpad extends Pinpad.Stub {

    /** PinpadListener states and the error of a PIN entry that could not run. */
    static final int STATE_SUCCESS = 0;
    static final int STATE_ERROR = 2;
    static final int STATE_CANCEL = 3;
    static final int ERROR_UNKNOWN = 65283;

    private final UposDeviceService service;

    UposPinpad(UposDeviceService service) {
        this.service = service;
    }

    @Override
    public boolean requestOnlinePin(final Intent intent) {
        final String account = service.accountHash;
        if (account == null) {
            return false;
        }
        service.worker.execute(new Runnable() {
            public void run() {
                enter(AccountInputType.USE_ACCT_HASH, account, intent.getIntExtra("pinKeyId", 0),
                        new DeviceEventListener<PinInputFinishedEvent>() {
                            public void onEvent(PinInputFinishedEvent event, Handler handler) {
                                Intent state = new Intent();
                                if (event.isUserCanceled()) {
                                    state.putExtra("state", STATE_CANCEL);
                                } else if (!event.isSuccess()) {
                                    state.putExtra("state", STATE_ERROR).putExtra("error", ERROR_UNKNOWN);
                                } else {
                                    state.putExtra("state", STATE_SUCCESS);
                                    putPin(state, event);
                                }
                                service.broadcast("PINPAD.onInputing", state);
                            }

                            public Handler getUIHandler() {
                                return null;
                            }
                        });
            }
        });
        return true;
    }

    void enter(AccountInputType type, String account, int keyId, DeviceEventListener<PinInputFinishedEvent> listener) {
        ((PinInput) service.reader.getStandardModule(ModuleType.COMMON_PININPUT)).startStandardPinInput(
                new WorkingKey(keyId), PinManageType.FIXED, type, account, new byte[]{4, 12}, true, "请输入密码", 60,
                TimeUnit.SECONDS, listener);
    }

    /** The encrypted PIN block and its KSN; Enter without a PIN (an empty block) puts none. */
    static void putPin(Intent intent, PinInputFinishedEvent event) {
        if (!Arrays.equals(event.getEncrypPin(), new byte[8])) {
            intent.putExtra("PIN", ISOUtils.hexString(event.getEncrypPin()))
                    .putExtra("pinKsn", ISOUtils.hexString(event.getKsn(), 0, 8));
        }
    }
}

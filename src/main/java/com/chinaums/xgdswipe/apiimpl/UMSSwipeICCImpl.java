package com.chinaums.xgdswipe.apiimpl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeBasicDelegate;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.chinaums.xgdswipe.util.SwipeUtils;
import com.dorsaza.api.aidl.DeviceService;

import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UPOS终端驱动：终端由UPOS服务应用(com.dorsaza.upos.uapi)的设备服务提供，绑定后登录即视为设备已连接。
 * 所有回调在主线程执行。
 */
public class UMSSwipeICCImpl implements UMSSwipeICC {

    private static final String API_VERSION = "UFramework 1.0.0";
    static final String SERVICE_ACTION = "com.umsapi.native_device_service";
    static final String SERVICE_PACKAGE = "com.dorsaza.upos.uapi";
    private static final String NOT_AVAILABLE = "UPOS设备服务不提供此功能";

    private static UMSSwipeICCImpl instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Binder loginBinder = new Binder();
    private UMSSwipeICCDelegate delegate;
    private DeviceService service;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            final DeviceService deviceService = DeviceService.Stub.asInterface(binder);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    login(deviceService);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            post(new Runnable() {
                @Override
                public void run() {
                    delegate.onDeviceDisconnected();
                }
            });
        }
    };

    private UMSSwipeICCImpl(Context context) {
        this.context = context;
    }

    public static synchronized UMSSwipeICC getInstance(Context context) {
        if (instance == null) {
            instance = new UMSSwipeICCImpl(context.getApplicationContext());
        }
        return instance;
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    private void login(DeviceService deviceService) {
        try {
            Intent intent = new Intent().putExtra("apiMode", "phone");
            if (deviceService.login(intent, loginBinder)) {
                service = deviceService;
                post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onDeviceConnected();
                    }
                });
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, "无法使用设备服务");
    }

    private void onError(final UMSSwipeBasic.ErrorCode code, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                delegate.onError(code, message);
            }
        });
    }

    /**
     * Runs a service call on the worker thread; without a logged-in service the delegate hears
     * onNoDeviceDetected, and a failed call is reported as COMM_ERROR.
     */
    private void call(final ServiceCall serviceCall) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                DeviceService deviceService = service;
                if (deviceService == null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            delegate.onNoDeviceDetected();
                        }
                    });
                    return;
                }
                try {
                    serviceCall.run(deviceService);
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(UMSSwipeBasic.ErrorCode.COMM_ERROR, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    private interface ServiceCall {
        void run(DeviceService deviceService) throws Exception;
    }

    private static Hashtable<String, String> toTable(Bundle bundle) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        for (String key : bundle.keySet()) {
            if (bundle.get(key) != null) {
                table.put(key, String.valueOf(bundle.get(key)));
            }
        }
        return table;
    }

    @Override
    public void setUMSSwipeDelegate(UMSSwipeBasicDelegate delegate) {
        this.delegate = (UMSSwipeICCDelegate) delegate;
    }

    @Override
    public boolean isDevicePresent() {
        return service != null;
    }

    @Override
    public void startBluetooth(String deviceName, String identifier) {
        if (service != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    delegate.onDeviceConnected();
                }
            });
            return;
        }
        if (!bound) {
            Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onNoDeviceDetected();
                    }
                });
            }
        }
    }

    @Override
    public void stopBluetooth() {
        if (!bound) {
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (service != null) {
                        service.logout();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                service = null;
                post(new Runnable() {
                    @Override
                    public void run() {
                        context.unbindService(connection);
                        bound = false;
                        delegate.onDeviceDisconnected();
                    }
                });
            }
        });
    }

    @Override
    public void checkDevice() {
        final boolean present = isDevicePresent();
        post(new Runnable() {
            @Override
            public void run() {
                delegate.onReturnCheckDeviceResult(present);
            }
        });
    }

    @Override
    public void getDeviceInfo() {
        call(new ServiceCall() {
            @Override
            public void run(DeviceService deviceService) throws Exception {
                final Hashtable<String, String> info = toTable(deviceService.getDeviceInfo());
                post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onReturnDeviceInfo(info);
                    }
                });
            }
        });
    }

    @Override
    public void getKsn() {
        call(new ServiceCall() {
            @Override
            public void run(DeviceService deviceService) throws Exception {
                final Hashtable<String, String> ksn = toTable(deviceService.getKsn());
                post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onReturnKsn(ksn);
                    }
                });
            }
        });
    }

    @Override
    public void authenticateDevice(final String authRandom) {
        call(new ServiceCall() {
            @Override
            public void run(DeviceService deviceService) throws Exception {
                final Bundle result = deviceService.authenticateDevice(authRandom);
                post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onReturnAuthenticateDeviceResult(result.getString("authData"), result.getString("deviceId"));
                    }
                });
            }
        });
    }

    @Override
    public String getApiVersion() {
        return API_VERSION;
    }

    @Override
    public void startAudio() {
    }

    @Override
    public void stopAudio() {
    }

    @Override
    public void resetUMSSwipe() {
    }

    @Override
    public void notifyLanguageSwitch(String language) {
    }

    @Override
    public void updateAID(UMSSwipeBasic.Operation operation, String data) {
        SwipeUtils.notifyAidUpdated(delegate, false);
    }

    @Override
    public void updateRID(UMSSwipeBasic.Operation operation, String data) {
        SwipeUtils.notifyRidUpdated(delegate, false);
    }

    @Override
    public void printInfo(int type, String printInfo) {
        SwipeUtils.notifyPrintInfoResult(delegate, UMSSwipeBasic.PrintInfoResult.NOT_SUPPORTED);
    }

    @Override
    public void checkCard(PbocOption pbocOption, TransactionType transactionType, Hashtable<String, String> transactionInfo) {
        onError(UMSSwipeBasic.ErrorCode.CMD_NOT_AVAILABLE, NOT_AVAILABLE);
    }

    @Override
    public void requestPIN() {
        onError(UMSSwipeBasic.ErrorCode.CMD_NOT_AVAILABLE, NOT_AVAILABLE);
    }

    @Override
    public void sendOnlineProcessResult(Hashtable<String, String> result) {
        onError(UMSSwipeBasic.ErrorCode.CMD_NOT_AVAILABLE, NOT_AVAILABLE);
    }

    @Override
    public void confirmTransaction() {
    }

    @Override
    public void upgradeFirmware(byte[] data) {
        onError(UMSSwipeBasic.ErrorCode.CMD_NOT_AVAILABLE, NOT_AVAILABLE);
    }

    @Override
    public void confirmAllOfflineTransactions() {
    }

    @Override
    public void getOfflineTransactions(boolean flag) {
        onError(UMSSwipeBasic.ErrorCode.CMD_NOT_AVAILABLE, NOT_AVAILABLE);
    }

    @Override
    public void getOfflineTransactionInfo(String transactionId) {
        onError(UMSSwipeBasic.ErrorCode.CMD_NOT_AVAILABLE, NOT_AVAILABLE);
    }

    @Override
    public void confirmOfflineTransaction(String transactionId) {
    }

    @Override
    public void selectApplication(int index) {
    }

    @Override
    public void cancelSelectApplication() {
    }

    @Override
    public void powerOnIcc(ICCardType cardType) {
        onError(UMSSwipeBasic.ErrorCode.CMD_NOT_AVAILABLE, NOT_AVAILABLE);
    }

    @Override
    public void powerOffIcc() {
        onError(UMSSwipeBasic.ErrorCode.CMD_NOT_AVAILABLE, NOT_AVAILABLE);
    }

    @Override
    public void sendApdu(String apdu, int apduLength) {
        onError(UMSSwipeBasic.ErrorCode.CMD_NOT_AVAILABLE, NOT_AVAILABLE);
    }

    @Override
    public void showConfirmDCCAgreement(Hashtable<String, String> agreementInfo) throws Exception {
        onError(UMSSwipeBasic.ErrorCode.CMD_NOT_AVAILABLE, NOT_AVAILABLE);
    }
}

// Stand-in for the UPOS service app (com.dorsaza.upos.uapi) of a UPOS terminal: its device service binder (login, identity, KSNs, device authentication).
package com.dorsaza.upos.uapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.dorsaza.api.aidl.DeviceService;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class UposDeviceService extends DeviceService.Stub {

    static final String DEVICE_ID = "UPOS00000001";
    static final byte[] AUTH_KEY = "UPOS-STANDIN-AUTH-KEY-24".getBytes();

    private String loginId;
    private int lastError;

    @Override
    public boolean login(Intent intent, IBinder binder) {
        loginId = DEVICE_ID + "-" + intent.getStringExtra("apiMode");
        intent.putExtra("loginId", loginId);
        return true;
    }

    @Override
    public void logout() {
        loginId = null;
    }

    private boolean loggedIn() {
        lastError = loginId == null ? 1 : 0;
        return loginId != null;
    }

    @Override
    public Bundle getDeviceID() {
        if (!loggedIn()) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", DEVICE_ID);
        return bundle;
    }

    @Override
    public Bundle getKsn() {
        if (!loggedIn()) {
            return null;
        }
        Bundle bundle = getDeviceID();
        bundle.putString("trackKsn", "FFFF0123456789A00001");
        bundle.putString("pbocKsn", "FFFF0123456789A00002");
        bundle.putString("pinKsn", "FFFF0123456789A00003");
        return bundle;
    }

    @Override
    public Bundle getDeviceInfo() {
        if (!loggedIn()) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString("serialNo", DEVICE_ID);
        bundle.putString("firmwareVersion", getVersion());
        bundle.putInt("batteryLevel", 5);
        bundle.putBoolean("isSupportedIC", true);
        bundle.putBoolean("isSupportedContactless", true);
        bundle.putBoolean("isSupportedPrinter", true);
        return bundle;
    }

    @Override
    public Bundle authenticateDevice(String random) {
        if (!loggedIn()) {
            return null;
        }
        try {
            byte[] data = random.getBytes();
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AUTH_KEY, "DESede"));
            byte[] out = cipher.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
            StringBuilder hex = new StringBuilder();
            for (byte b : out) {
                hex.append(String.format("%02X", b));
            }
            Bundle bundle = getDeviceID();
            bundle.putString("authData", hex.toString());
            return bundle;
        } catch (Exception e) {
            lastError = 2;
            return null;
        }
    }

    @Override
    public String getVersion() {
        return "UPOS-STANDIN-1.0";
    }

    @Override
    public int getLastError() {
        return lastError;
    }

    @Override
    public IBinder getICCardReader(String param) {
        return null;
    }

    @Override
    public IBinder getM1CardReader(String param) {
        return null;
    }

    @Override
    public IBinder getMagCardReader() {
        return null;
    }

    @Override
    public IBinder getPinpad(String param) {
        return null;
    }

    @Override
    public IBinder getPrinter() {
        return null;
    }

    @Override
    public IBinder getRFCardReader(String param) {
        return null;
    }

    @Override
    public void getTerminalInfo(Intent intent) {
    }

    @Override
    public void setTerminalInfo(Intent intent) {
    }
}

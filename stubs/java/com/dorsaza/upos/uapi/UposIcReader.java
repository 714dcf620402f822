// Stand-in for the device-service app of a UPOS / Landi terminal: its contact IC reader binder. A bank card inserted
// for a search is reported as ICC.onCardIn, powered up and handed to the contact EMV handler; a gas search finds the
// terminal's AT102 gas card (64 bytes of memory behind a 2-byte security code, F0F0) in slot IC1.
package com.dorsaza.upos.uapi;

import android.content.Intent;
import android.os.IBinder;

import com.dorsaza.api.aidl.ICCardReader;
import com.newland.mtype.ModuleType;

class UposIcReader extends ICCardReader.Stub {

    /** Reader errors: no card (缺卡), not powered (未上电), card type (卡类型错误). */
    static final int NO_CARD = 251;
    static final int NOT_POWERED = 227;
    static final int WRONG_TYPE = 194;
    static final String ATR = "3B6A00008131FE454A434F5033310B";
    static final String GAS_ATR = "A2131091";

    private final UposDeviceService service;
    private final UposEmv emv;
    volatile boolean cardIn;
    volatile boolean gasCardIn;
    private final byte[] gasMemory = new byte[64];
    private final byte[] gasCode = {(byte) 0xF0, (byte) 0xF0};
    private boolean gasPowered;
    private boolean gasVerified;
    private int lastError;

    UposIcReader(UposDeviceService service) {
        this.service = service;
        this.emv = new UposEmv(service, false);
    }

    @Override
    public boolean startSearch(Intent intent) {
        cardIn = false;
        gasCardIn = false;
        service.search(ModuleType.COMMON_ICCARD, intent);
        return true;
    }

    @Override
    public void abort() {
        service.abort(ModuleType.COMMON_ICCARD);
    }

    @Override
    public boolean powerUp(Intent intent) {
        if (!cardIn) {
            lastError = NO_CARD;
            return false;
        }
        intent.putExtra("atr", ATR).putExtra("atrLength", ATR.length() / 2);
        lastError = 0;
        return true;
    }

    @Override
    public void powerDown() {
        emv.abortProcess();
    }

    @Override
    public int getLastError() {
        return lastError;
    }

    @Override
    public IBinder getEMVL2Handler() {
        return emv;
    }

    @Override
    public synchronized boolean powerUpIndustry(Intent intent, String cardType) {
        if (!gasCardIn || !"AT102".equals(cardType)) {
            lastError = gasCardIn ? WRONG_TYPE : NO_CARD;
            return false;
        }
        gasPowered = true;
        gasVerified = false;
        intent.putExtra("atr", GAS_ATR).putExtra("atrLength", GAS_ATR.length() / 2);
        return true;
    }

    @Override
    public synchronized void powerDownIndustry() {
        gasPowered = false;
        gasVerified = false;
    }

    /** 0 when the key is the card's security code. */
    @Override
    public synchronized int verifyIndustry(int keyType, byte[] key, int offset) {
        if (!gasPowered) {
            return NOT_POWERED;
        }
        gasVerified = key != null && key.length - offset == gasCode.length
                && key[offset] == gasCode[0] && key[offset + 1] == gasCode[1];
        return gasVerified ? 0 : 1;
    }

    @Override
    public synchronized int readIndustry(int address, byte[] buffer, int offset, int length) {
        if (!gasPowered) {
            return NOT_POWERED;
        }
        if (buffer == null || address < 0 || address + length > gasMemory.length || offset + length > buffer.length) {
            return 2;
        }
        System.arraycopy(gasMemory, address, buffer, offset, length);
        return 0;
    }

    /** Writing needs the security code first. */
    @Override
    public synchronized int writeIndustry(int address, byte[] buffer, int offset, int length) {
        if (!gasPowered) {
            return NOT_POWERED;
        }
        if (!gasVerified) {
            return 1;
        }
        if (buffer == null || address < 0 || address + length > gasMemory.length || offset + length > buffer.length) {
            return 2;
        }
        System.arraycopy(buffer, offset, gasMemory, address, length);
        return 0;
    }
}

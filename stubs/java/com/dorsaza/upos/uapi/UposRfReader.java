// Stand-in for the device-service app of a UPOS / Landi terminal: its contactless reader binder. A bank card tapped
// for a search is reported as RF.onCardIn (a PRO card), activated and handed to the contactless EMV handler; a gas
// search finds the terminal's M1 (S50) gas card, whose blocks the M1 handler reads and writes.
package com.dorsaza.upos.uapi;

import android.content.Intent;
import android.os.IBinder;

import com.dorsaza.api.aidl.RFCardReader;
import com.newland.mtype.ModuleType;

class UposRfReader extends RFCardReader.Stub {

    /** Card types of RF.onCardIn: 1 type B, 2 PRO, 3 S50, 4 S70. */
    static final int PRO = 2;
    static final int S50 = 3;
    /** Reader errors: no card in the field (感应区内无卡), card not activated (未激活), wrong card type. */
    static final int NO_CARD = 165;
    static final int NOT_ACTIVE = 179;
    static final int WRONG_TYPE = 25;

    private final UposDeviceService service;
    private final UposEmv emv;
    final UposM1Card m1Card = new UposM1Card();
    volatile boolean cardIn;
    private final boolean[] leds = new boolean[4];
    private int lastError;

    UposRfReader(UposDeviceService service) {
        this.service = service;
        this.emv = new UposEmv(service, true);
    }

    @Override
    public boolean startSearch(Intent intent) {
        cardIn = false;
        service.search(ModuleType.COMMON_NCCARD, intent);
        return true;
    }

    /** PRO, CPU and TYPEB are the bank card in the field; S50 is the gas card, whose serial number goes back. */
    @Override
    public boolean activate(String type, Intent intent) {
        if ("S50".equals(type)) {
            intent.putExtra("respData", m1Card.serialNo());
            lastError = 0;
            return true;
        }
        if (!"PRO".equals(type) && !"CPU".equals(type) && !"TYPEB".equals(type)) {
            lastError = WRONG_TYPE;
            return false;
        }
        lastError = cardIn ? 0 : NO_CARD;
        return cardIn;
    }

    @Override
    public boolean startExchangeAPDU(int length, byte[] cmdAPDU) {
        lastError = NOT_ACTIVE;
        return false;
    }

    @Override
    public IBinder getEMVL2Handler() {
        return emv;
    }

    @Override
    public void abort() {
        service.abort(ModuleType.COMMON_NCCARD);
    }

    @Override
    public int getLastError() {
        return lastError;
    }

    @Override
    public synchronized boolean turnOnLed(int ledIndex) {
        return led(ledIndex, true);
    }

    @Override
    public synchronized boolean turnOffLed(int ledIndex) {
        return led(ledIndex, false);
    }

    private boolean led(int index, boolean on) {
        if (index < 0 || index >= leds.length) {
            return false;
        }
        leds[index] = on;
        return true;
    }

    @Override
    public String getVersion() {
        return service.getVersion();
    }
}

// Stand-in for the device-service app of a UPOS / Landi terminal (com.dorsaza.upos.uapi, another app): its DeviceService
// binder (login, identity, KSNs, device info, authentication) and the reader, EMV, PIN pad, printer and M1 binders it
// hands out. Events go back as the broadcasts of com.dorsaza.api.listener, suffixed with the login id. The terminal's
// card reader is the ME reader stand-in (com.newland.me.MESeriesDriver over USB): the holder presents the test card
// named by reader.card (cards.TestCards) to the readers that search; gas searches find the terminal's own gas cards.
package com.dorsaza.upos.uapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import cards.TestCards;

import com.dorsaza.api.aidl.DeviceService;
import com.newland.me.MESeriesDriver;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.security.GetDeviceInfo;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.usb.UsbV100ConnParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class UposDeviceService extends DeviceService.Stub {

    static final String DEVICE_ID = "UPOS00000001";
    static final byte[] AUTH_KEY = "UPOS-STANDIN-AUTH-KEY-24".getBytes();

    final Context context;
    /** The service's worker: card presentation, PIN entry and printing run here, as on the terminal. */
    final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    final Device reader;
    final UposIcReader icReader = new UposIcReader(this);
    final UposRfReader rfReader = new UposRfReader(this);
    final UposMagReader magReader = new UposMagReader(this);
    final UposPinpad pinpad = new UposPinpad(this);
    final UposPrinter printer = new UposPrinter(this);
    /** AID and CA public key parameters (BER-TLV hex), loaded through the EMV handlers. */
    final List<String> aids = new ArrayList<String>();
    final List<String> caKeys = new ArrayList<String>();
    private final Set<ModuleType> searching = new LinkedHashSet<ModuleType>();
    private Intent searchRequest;
    private String loginId;
    private int lastError;
    /** The account of the last card read, whose holder types a requested PIN. */
    String accountHash;

    public UposDeviceService(Context context) {
        this.context = context;
        reader = new MESeriesDriver().connect(context, new UsbV100ConnParams(),
                new DeviceEventListener<ConnectionCloseEvent>() {
                    public void onEvent(ConnectionCloseEvent event, Handler handler) {
                    }

                    public Handler getUIHandler() {
                        return null;
                    }
                });
    }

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

    /** Sends a listener broadcast: the action with the login id, the extras of the event. */
    void broadcast(String action, Intent extras) {
        String id = loginId;
        if (id != null) {
            context.sendBroadcast(extras.setAction(action + id));
        }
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
        // the KSNs under which the terminal's reader encrypts
        GetDeviceInfo info = ((SecurityModule) reader.getStandardModule(ModuleType.COMMON_SECURITY)).getDeviceInfo();
        Bundle bundle = getDeviceID();
        bundle.putString("trackKsn", info.getTrackKsn());
        bundle.putString("pbocKsn", info.getPbocKsn());
        bundle.putString("pinKsn", info.getPinKsn());
        return bundle;
    }

    @Override
    public Bundle getDeviceInfo() {
        if (!loggedIn()) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString("serialNo", DEVICE_ID);
        bundle.putString("bootLoaderVersion", "UPOS-BOOT-1.0");
        bundle.putString("firmwareVersion", getVersion());
        bundle.putString("hardwareType", "UPOS-TERMINAL");
        bundle.putInt("batteryLevel", 5);
        String[] supported = {"isSupportedTrack2", "isSupportedTrack3", "isSupportedPINPad", "isSupportedLCD",
                "isSupportedIC", "isSupportedContactless", "isSupportedPrinter"};
        for (String key : supported) {
            bundle.putBoolean(key, true);
        }
        synchronized (this) {
            bundle.putBoolean("isAIDLoaded", !aids.isEmpty());
            bundle.putBoolean("isRIDLoaded", !caKeys.isEmpty());
        }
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
        return loggedIn() ? icReader : null;
    }

    @Override
    public IBinder getM1CardReader(String param) {
        return loggedIn() ? rfReader.m1Card : null;
    }

    @Override
    public IBinder getMagCardReader() {
        return loggedIn() ? magReader : null;
    }

    @Override
    public IBinder getPinpad(String param) {
        return loggedIn() ? pinpad : null;
    }

    @Override
    public IBinder getPrinter() {
        return loggedIn() ? printer : null;
    }

    @Override
    public IBinder getRFCardReader(String param) {
        return loggedIn() ? rfReader : null;
    }

    @Override
    public void getTerminalInfo(Intent intent) {
    }

    @Override
    public void setTerminalInfo(Intent intent) {
    }

    /**
     * A reader starts searching; shortly after, the holder presents the card to the readers searching then.
     */
    synchronized void search(ModuleType slot, Intent request) {
        searching.add(slot);
        searchRequest = request;
        worker.schedule(new Runnable() {
            public void run() {
                present();
            }
        }, 100, TimeUnit.MILLISECONDS);
    }

    synchronized void abort(ModuleType slot) {
        searching.remove(slot);
    }

    private void present() {
        final ModuleType[] slots;
        final Intent request;
        synchronized (this) {
            if (searching.isEmpty()) {
                return;
            }
            slots = searching.toArray(new ModuleType[0]);
            request = searchRequest;
            searching.clear();
        }
        if (request != null && "gas".equals(request.getStringExtra("userCardType"))) {
            Intent cardIn = new Intent().putExtra("result", 0).putExtra("userCardType", "gas")
                    .putExtra("operateType", request.getStringExtra("operateType"));
            if (Arrays.asList(slots).contains(ModuleType.COMMON_ICCARD)) {
                icReader.gasCardIn = true;
                broadcast("ICC.onCardIn", cardIn.putExtra("cardPlot", "IC1"));
            } else if (Arrays.asList(slots).contains(ModuleType.COMMON_NCCARD)) {
                broadcast("RF.onCardIn", cardIn.putExtra("cardType", UposRfReader.S50));
            }
            return;
        }
        ((CardReader) reader.getStandardModule(ModuleType.COMMON_CARDREADER)).openCardReader(slots, 60,
                TimeUnit.SECONDS, null, new DeviceEventListener<OpenCardReaderEvent>() {
                    public void onEvent(OpenCardReaderEvent event, Handler handler) {
                        // a card of a kind no searching reader takes: the readers go on waiting
                        if (event.isSuccess()) {
                            cardIn(event.getOpenedCardReaders()[0]);
                        }
                    }

                    public Handler getUIHandler() {
                        return null;
                    }
                });
    }

    private void cardIn(ModuleType slot) {
        if (slot == ModuleType.COMMON_SWIPER) {
            magReader.swiped();
        } else if (slot == ModuleType.COMMON_ICCARD) {
            icReader.cardIn = true;
            broadcast("ICC.onCardIn", new Intent().putExtra("result", 0));
        } else {
            rfReader.cardIn = true;
            broadcast("RF.onCardIn", new Intent().putExtra("result", 0).putExtra("cardType", UposRfReader.PRO));
        }
    }

    /** The clear data of the presented card that the terminal shows for confirmation. */
    static TestCards.Card card(String pan) {
        return TestCards.byPan(pan);
    }

    /** An AID or CA key parameter must be BER-TLV hex with the tags that identify it. */
    static boolean hasTags(String tlvHex, int... tags) {
        try {
            TLVPackage tlv = new TLVPackage();
            tlv.unpack(ISOUtils.hex2byte(tlvHex));
            for (int tag : tags) {
                if (tlv.getValue(tag) == null) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}

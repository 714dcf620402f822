// Stand-in for the device-service app of a UPOS / Landi terminal: the EMV level-2 handler of its contact or contactless
// reader. startProcess runs the card (the terminal reader's EMV kernel or qPBOC) and shows it for confirmation
// (EMVL2.onRequestConfirmCardInfo); on the service's own screen (the drivers ask for useInnerActivity) the holder
// confirms it and types the online PIN, and it asks to go online (EMVL2.onFinish with result 2 and the 55-field data);
// finishOnline hands the issuer's answer to the card and returns TC or AAC; confirmTransaction ends a transaction that
// waits for no issuer answer. It also keeps the terminal's AID and CA public key parameters.
package com.dorsaza.upos.uapi;

import android.content.Intent;
import android.os.Handler;

import cards.TestCards;

import com.dorsaza.api.aidl.EMVL2Handler;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.QPBOCModule;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.PinInputFinishedEvent;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

class UposEmv extends EMVL2Handler.Stub {

    /** EMVL2.onFinish results: go online, other failure, cardholder verification failed, cancelled by the holder. */
    static final int ONLINE = 2;
    static final int FAILED = 0xFF02;
    static final int CVM_FAILED = 0xFF0A;
    static final int CANCELLED = 0xFF11;

    private enum State {IDLE, CONFIRM, ONLINE}

    private final UposDeviceService service;
    private final boolean contactless;
    private State state = State.IDLE;
    private Intent request;
    private EmvTransController controller;
    private EmvTransInfo online;
    private boolean approved;
    private EmvTransInfo finished;
    private int lastError;

    UposEmv(UposDeviceService service, boolean contactless) {
        this.service = service;
        this.contactless = contactless;
    }

    @Override
    public synchronized boolean startProcess(Intent intent) {
        if (state != State.IDLE) {
            lastError = 1;
            return false;
        }
        request = new Intent(intent);
        online = null;
        state = State.CONFIRM;
        service.worker.execute(new Runnable() {
            public void run() {
                runCard();
            }
        });
        return true;
    }

    private void runCard() {
        try {
            int processCode = Integer.parseInt(String.valueOf(request.getStringExtra("9C")), 16);
            BigDecimal amount = new BigDecimal(request.getIntExtra("amount", 0)).movePointLeft(2);
            String orderId = request.getStringExtra("orderId");
            String identifier = request.getStringExtra("identifier");
            EmvTransInfo info;
            if (contactless) {
                info = ((QPBOCModule) service.reader.getStandardModule(ModuleType.COMMON_QPBOC)).startQPBOCByUMS1(
                        processCode, amount, null, 60, TimeUnit.SECONDS, orderId, identifier, true);
            } else {
                controller = ((EmvModule) service.reader.getStandardModule(ModuleType.COMMON_EMV))
                        .getEmvTransController(new Kernel());
                controller.startEmvUMS(processCode, request.getIntExtra("transType", 0), amount, orderId, identifier,
                        true, null);
                info = online;
            }
            if (info == null) {
                throw new IllegalStateException("the card did not ask to go online");
            }
            synchronized (this) {
                online = info;
            }
            TestCards.Card card = UposDeviceService.card(info.getCardNo());
            service.broadcast("EMVL2.onRequestConfirmCardInfo", new Intent()
                    .putExtra("PAN", info.getCardNo())
                    .putExtra("expiryDate", card.expiry())
                    .putExtra("serviceCode", card.serviceCode())
                    .putExtra("trackKsn", ksn(info, 1))
                    .putExtra("encTrack2Ex", ISOUtils.hexString(info.getTrack_2_eqv_data()))
                    .putExtra("deviceId", UposDeviceService.DEVICE_ID));
            holderConfirms(info);
        } catch (Exception e) {
            finish(FAILED);
        }
    }

    /** The first (pbocKsn) or second (trackKsn) KSN of the card data, as the 16 digits the drivers hand on. */
    private static String ksn(EmvTransInfo info, int which) {
        return ISOUtils.hexString(info.getKsn(), which * 10, 8);
    }

    private synchronized void finish(int result) {
        state = State.IDLE;
        service.broadcast("EMVL2.onFinish", new Intent().putExtra("result", result));
    }

    @Override
    public void abortProcess() {
        synchronized (this) {
            state = State.IDLE;
        }
        if (controller != null) {
            controller.cancelEmv();
        }
    }

    /** The caller confirms the transaction: one gone online that gets no issuer answer (tapped, inquiry) ends. */
    @Override
    public synchronized void confirmTransaction() {
        if (state == State.ONLINE) {
            state = State.IDLE;
        }
    }

    /** The holder confirmed the card: the online PIN (contact cards, and tapped cards that ask for one), then online. */
    private void holderConfirms(final EmvTransInfo info) {
        service.worker.execute(new Runnable() {
            public void run() {
                byte[] ctq = info.getCdcvm();
                if (contactless && (ctq == null || (ctq[0] & 0x80) == 0)) {
                    goOnline(info, null);
                    return;
                }
                service.pinpad.enter(AccountInputType.USE_ACCOUNT, info.getCardNo(), 0,
                        new DeviceEventListener<PinInputFinishedEvent>() {
                            public void onEvent(PinInputFinishedEvent event, Handler handler) {
                                if (event.isUserCanceled()) {
                                    finish(CANCELLED);
                                } else if (!event.isSuccess()) {
                                    finish(CVM_FAILED);
                                } else {
                                    goOnline(info, event);
                                }
                            }

                            public Handler getUIHandler() {
                                return null;
                            }
                        });
            }
        });
    }

    private void goOnline(EmvTransInfo info, PinInputFinishedEvent pin) {
        Intent data = new Intent().putExtra("result", ONLINE)
                .putExtra("orderId", request.getStringExtra("orderId"))
                .putExtra("cardSeqNum", info.getCardSequenceNumber())
                .putExtra("PAN", info.getCardNo())
                .putExtra("pbocKsn", ksn(info, 0))
                .putExtra("trackKsn", ksn(info, 1))
                .putExtra("icData", ISOUtils.hexString(info.getEncript_ic55_data()))
                .putExtra("encTrack2Ex", ISOUtils.hexString(info.getTrack_2_eqv_data()));
        if (pin != null) {
            Intent block = new Intent();
            UposPinpad.putPin(block, pin);
            if (block.hasExtra("PIN")) {
                data.putExtra("encPIN", block.getStringExtra("PIN")).putExtra("pinKsn", block.getStringExtra("pinKsn"));
            }
        }
        synchronized (this) {
            state = State.ONLINE;
        }
        service.broadcast("EMVL2.onFinish", data);
    }

    /**
     * The issuer's answer (respCode, icData with tags 91/71/72, authCode, pbocKsn) goes to the card; result 0 is
     * approved with the TC, 1 declined with the AAC.
     */
    @Override
    public synchronized boolean finishOnline(Intent intent) {
        if (state != State.ONLINE) {
            lastError = 1;
            return false;
        }
        state = State.IDLE;
        String respCode = intent.getStringExtra("respCode");
        String pbocKsn = intent.hasExtra("pbocKsn") ? intent.getStringExtra("pbocKsn") : ksn(online, 0);
        intent.putExtra("orderId", request.getStringExtra("orderId")).putExtra("pbocKsn", pbocKsn);
        if (contactless) {
            intent.putExtra("result", "00".equals(respCode) ? 0 : 1);
            return true;
        }
        SecondIssuanceRequest issuer = new SecondIssuanceRequest();
        issuer.setAuthorisationResponseCode(respCode);
        String icData = intent.getStringExtra("icData");
        if (icData != null && icData.length() > 0) {
            issuer.setEnIC55(ISOUtils.hex2byte(icData));
        }
        String authCode = intent.getStringExtra("authCode");
        if (authCode != null && authCode.length() == 6) {
            issuer.setAuthorisationCode(authCode.getBytes());
        }
        issuer.setPbocKsn(Arrays.copyOf(ISOUtils.hex2byte(pbocKsn), 10));
        finished = null;
        controller.secondIssuance(issuer);
        if (finished == null) {
            lastError = 2;
            return false;
        }
        // [length][TC or AAC data][length][script results]
        byte[] both = finished.getEncript_ic55_data();
        int tcLen = both[0] & 0xFF;
        intent.putExtra("result", approved ? 0 : 1)
                .putExtra("tcData", ISOUtils.hexString(both, 1, tcLen));
        int scriptLen = both[1 + tcLen] & 0xFF;
        if (scriptLen > 0) {
            intent.putExtra("scriptData", ISOUtils.hexString(both, 2 + tcLen, scriptLen));
        }
        return true;
    }

    @Override
    public boolean isAIDRIDExist() {
        synchronized (service) {
            return !service.aids.isEmpty() && !service.caKeys.isEmpty();
        }
    }

    @Override
    public void addAidParameter(Intent intent) {
        String aid = intent.getStringExtra("AID");
        lastError = aid != null && aid.matches("([0-9A-Fa-f]{2}){5,}") ? 0 : 1;
        if (lastError == 0) {
            synchronized (service) {
                service.aids.remove(aid);
                service.aids.add(aid);
            }
        }
    }

    @Override
    public void removeAidParameter(String aid) {
        synchronized (service) {
            lastError = service.aids.remove(aid) ? 0 : 1;
        }
    }

    @Override
    public void clearAidParameters() {
        synchronized (service) {
            service.aids.clear();
        }
        lastError = 0;
    }

    @Override
    public void setPublicKeyParameter(Intent intent) {
        String key = intent.getStringExtra("CAPublicKey");
        lastError = key != null && UposDeviceService.hasTags(key, 0x9F06, 0x9F22, 0xDF02) ? 0 : 1;
        if (lastError == 0) {
            synchronized (service) {
                service.caKeys.remove(key);
                service.caKeys.add(key);
            }
        }
    }

    /** The key as it was given (the drivers send index Integer.MIN_VALUE). */
    @Override
    public void removePublicKeyParameter(String rid, int index) {
        synchronized (service) {
            lastError = service.caKeys.remove(rid) ? 0 : 1;
        }
    }

    @Override
    public void clearPublicKeyParameters() {
        synchronized (service) {
            service.caKeys.clear();
        }
        lastError = 0;
    }

    @Override
    public int getLastError() {
        return lastError;
    }

    /** The contact kernel's callbacks: the card asks to go online, then ends with TC or AAC. */
    private class Kernel implements EmvControllerListener {

        public void onRequestSelectApplication(EmvTransController c, EmvTransInfo info) {
        }

        public void onRequestTransferConfirm(EmvTransController c, EmvTransInfo info) {
        }

        public void onRequestPinEntry(EmvTransController c, EmvTransInfo info) {
        }

        public void onRequestOnline(EmvTransController c, EmvTransInfo info) {
            online = info;
        }

        public void onFallback(EmvTransInfo info) {
        }

        public void onEmvFinished(boolean success, EmvTransInfo info, boolean isOnline) {
            approved = success;
            finished = info;
        }

        public void onError(EmvTransController c, Exception e) {
            finished = null;
        }
    }
}

// Stand-in for the Newland ME-series reader (a device) behind the ME SDK's DeviceDriver: identity, battery, parameters,
// the EMV AID/CA key store, and the card the holder presents (cards.TestCards, chosen by the property reader.card). It
// reads a stripe (encrypted track 2, masked PAN, expiry, service code, holder name), runs contact EMV (ARQC and the
// 55-field IC data, second issuance with the issuer's reply: TC or AAC and script results) and contactless qPBOC,
// takes the PIN the holder types, keeps the last online transaction for a reversal, and encrypts with cards.ReaderKeys.
// A read that did not open the card's reader waits until its timeout or its cancel. Its printer keeps the lines it was
// sent (printed()); a Bluetooth search finds it under NAME at ADDRESS.
package com.newland.me;

import android.content.Context;

import cards.ReaderKeys;
import cards.TestCards;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceConnParams;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.InfoType;
import com.newland.mtype.module.common.emv.QPBOCModule;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.lcd.LoadMenuResult;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;
import com.newland.mtype.module.common.manage.BatteryEntity;
import com.newland.mtype.module.common.manage.DeviceManager;
import com.newland.mtype.module.common.manage.UpdateAppRespCode;
import com.newland.mtype.module.common.manage.UpdateAppState;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputFinishedEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.security.AuthorizeDeviceResponse;
import com.newland.mtype.module.common.security.GetDeviceInfo;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.module.common.swiper.ReadUmsSwiperResult;
import com.newland.mtype.module.common.swiper.SwipRespCode;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperAccount;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.common.swiper.TrackSecurityPaddingType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.usb.UsbV100ConnParams;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MESeriesDriver implements DeviceDriver {

    /** Capability bits read by the driver as bit (8 - i): LCD 8, printer 7, RF 6, IC 5, Bluetooth 2. */
    static final int DEVICE_STATE = 0x01 | 0x02 | 0x04 | 0x08 | 0x40;
    public static final String NAME = "ME30";
    public static final String ADDRESS = "00:11:22:33:44:55";
    private static final List<String> paper = new ArrayList<String>();
    static final byte[] AUTH_KEY = ISOUtils.hex2byte("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF");
    static final String SN = "N3000000001";
    /** 0156: the country (9F1A) and currency (5F2A) code of China. */
    static final byte[] CHINA = {0x01, 0x56};
    static final byte[] TERMINAL_CAPABILITIES = {(byte) 0xE0, (byte) 0xE1, (byte) 0xC8};
    /** 9F34: enciphered PIN verified online, always. */
    static final byte[] CVM_ONLINE_PIN = {0x42, 0x03, 0x00};

    @Override
    public Device connect(Context context, DeviceConnParams params, DeviceEventListener<ConnectionCloseEvent> listener) {
        return new Reader(params instanceof UsbV100ConnParams, listener);
    }

    /** The lines the reader's printer has printed, oldest first. */
    public static List<String> printed() {
        synchronized (paper) {
            return new ArrayList<String>(paper);
        }
    }

    static class Reader implements Device, SecurityModule, EmvModule, CardReader, PinInput, Swiper, QPBOCModule,
            DeviceManager, Printer, LCD {

        private final boolean usb;
        private final DeviceEventListener<ConnectionCloseEvent> closeListener;
        private final TLVPackage params = new TLVPackage();
        private final List<byte[]> aids = new ArrayList<byte[]>();
        private final List<byte[]> caKeyRids = new ArrayList<byte[]>();
        private boolean alive = true;
        /** KSN counters by use (ReaderKeys.TRACK, IC_DATA, PIN) and the transaction sequence counter (9F41). */
        private final int[] counters = new int[4];
        private long clockOffset;
        /** The card in the reader (inserted, swiped or in the field), from the last openCardReader. */
        private TestCards.Card card;
        private byte[] lastReversal;
        /** The read that waits for a card its readers do not take. */
        private DeviceEventListener<OpenCardReaderEvent> reading;

        Reader(boolean usb, DeviceEventListener<ConnectionCloseEvent> closeListener) {
            this.usb = usb;
            this.closeListener = closeListener;
        }

        @Override
        public boolean isAlive() {
            return alive;
        }

        @Override
        public void cancelCurrentExecute() {
        }

        @Override
        public void destroy() {
            alive = false;
            closeListener.onEvent(new ConnectionCloseEvent(), null);
        }

        @Override
        public Module getStandardModule(ModuleType type) {
            switch (type) {
                case COMMON_SECURITY:
                case COMMON_EMV:
                case COMMON_CARDREADER:
                case COMMON_PININPUT:
                case COMMON_SWIPER:
                case COMMON_QPBOC:
                case COMMON_DEVICEMANAGER:
                case COMMON_PRINTER:
                case COMMON_LCD:
                    return this;
                default:
                    throw new DeviceRTException(-1, type + " is not part of this reader stand-in");
            }
        }

        @Override
        public void init() {
        }

        @Override
        public PrinterStatus getStatus() {
            return PrinterStatus.NORMAL;
        }

        @Override
        public PrinterResult print(String data, long timeout, TimeUnit unit) {
            synchronized (paper) {
                for (String line : data.split("\n")) {
                    if (line.trim().length() > 0) {
                        paper.add(line);
                    }
                }
            }
            return PrinterResult.NORMAL;
        }

        /** A picture band (bitmap rows) is printed as a line of its size. */
        @Override
        public PrinterResult printBytes(byte[] data, long timeout, TimeUnit unit) {
            synchronized (paper) {
                paper.add("*bitmap " + data.length);
            }
            return PrinterResult.NORMAL;
        }

        @Override
        public void clearScreen() {
        }

        @Override
        public void drawWithinTime(String text, int seconds) {
        }

        @Override
        public void setLanguage(NewlandMe30PosLanguage.LanguageType language) {
        }

        @Override
        public LoadMenuResult loadMenu(MenuRoot menu, int menuNo, byte[] title, byte[] extra, long timeout, TimeUnit unit) {
            throw new DeviceRTException(-1, "menus are not part of this reader stand-in");
        }

        @Override
        public LoadMenuResult loadMenu(MenuRoot menu, long timeout, TimeUnit unit) {
            throw new DeviceRTException(-1, "menus are not part of this reader stand-in");
        }

        @Override
        public String launchMenu(long timeout, TimeUnit unit) {
            throw new DeviceRTException(-1, "menus are not part of this reader stand-in");
        }

        @Override
        public BatteryEntity getBatteryEntity() {
            return new BatteryEntity(0, usb ? 1 : 0);
        }

        @Override
        public String getBatteryLevel() {
            // The level never changes in this stub, whereas a real reader reports its battery's
            // current charge.
            return "80";
        }

        @Override
        public synchronized void setDeviceParams(TLVPackage values) {
            params.unpack(values.pack());
        }

        @Override
        public synchronized TLVPackage getDeviceParams(int... tags) {
            TLVPackage result = new TLVPackage();
            for (int tag : tags) {
                if (params.getValue(tag) != null) {
                    result.append(tag, params.getValue(tag));
                }
            }
            return result;
        }

        @Override
        public GetDeviceInfo getDeviceInfo() {
            return new GetDeviceInfo(SN, SN, currentKsn(ReaderKeys.TRACK), currentKsn(ReaderKeys.IC_DATA),
                    currentKsn(ReaderKeys.PIN), "1.0.0", "ME30-HW-1.0", "ME30-FW-3.0.0", Integer.valueOf(DEVICE_STATE),
                    new byte[]{0x00, 0x01}, "ME30".getBytes());
        }

        @Override
        public AuthorizeDeviceResponse authorizeDevice(byte[] random) {
            try {
                Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AUTH_KEY, "DESede"));
                return new AuthorizeDeviceResponse(cipher.doFinal(Arrays.copyOf(random, (random.length + 7) / 8 * 8)),
                        cipher.doFinal(new byte[8]));
            } catch (Exception e) {
                throw new DeviceRTException(-1, "authorize failed", e);
            }
        }

        @Override
        public synchronized boolean hasAid() {
            return !aids.isEmpty();
        }

        @Override
        public synchronized boolean hasRid() {
            return !caKeyRids.isEmpty();
        }

        @Override
        public synchronized void clearAllAID() {
            aids.clear();
        }

        @Override
        public synchronized void addAID(byte[] aid) {
            deleteAID(aid);
            aids.add(aid);
        }

        @Override
        public synchronized void deleteAID(byte[] aid) {
            remove(aids, aid);
        }

        @Override
        public synchronized void clearAllCAPublicKey(byte[] rid) {
            if (rid == null) {
                caKeyRids.clear();
            } else {
                remove(caKeyRids, rid);
            }
        }

        @Override
        public synchronized void addCAPublicKey(byte[] rid, CAPublicKey key) {
            // Only the RID is kept and the key is dropped, so hasRid is all this stub can answer,
            // whereas a real EMV reader stores the key for offline data authentication.
            caKeyRids.add(rid);
        }

        @Override
        public synchronized void delRid(byte[] rid) {
            remove(caKeyRids, rid);
        }

        private static void remove(List<byte[]> list, byte[] value) {
            Iterator<byte[]> it = list.iterator();
            while (it.hasNext()) {
                if (Arrays.equals(it.next(), value)) {
                    it.remove();
                }
            }
        }

        private synchronized String currentKsn(int use) {
            return ISOUtils.hexString(ReaderKeys.ksn(use, counters[use]));
        }

        private synchronized byte[] nextKsn(int use) {
            counters[use]++;
            return ReaderKeys.ksn(use, counters[use]);
        }

        private synchronized int nextSequence() {
            return ++counters[0];
        }

        private synchronized Date now() {
            return new Date(System.currentTimeMillis() + clockOffset);
        }

        @Override
        public synchronized void setDeviceDate(Date date) {
            clockOffset = date.getTime() - System.currentTimeMillis();
        }

        @Override
        public UpdateAppRespCode UpdateAppOrFirmware(UpdateAppState state, byte[] data) {
            throw new DeviceRTException(-1, "firmware update is not part of this reader stand-in");
        }

        @Override
        public synchronized byte[] getLastTransactionInfo(InfoType type) {
            return lastReversal;
        }

        @Override
        public EmvTransController getEmvTransController(EmvControllerListener listener) {
            return new EmvTransaction(listener);
        }

        /**
         * The holder presents the card named by reader.card the way its kind says; a read whose readers do not take
         * it waits until its timeout, or until it is cancelled (or a new read starts).
         */
        @Override
        public void openCardReader(ModuleType[] readers, long timeout, TimeUnit unit, String showMsg,
                                   final DeviceEventListener<OpenCardReaderEvent> listener) {
            cancelCardRead();
            TestCards.Card presented = TestCards.presented();
            ModuleType slot = "magstripe".equals(presented.kind) ? ModuleType.COMMON_SWIPER
                    : "ic".equals(presented.kind) ? ModuleType.COMMON_ICCARD : ModuleType.COMMON_NCCARD;
            if (Arrays.asList(readers).contains(slot)) {
                synchronized (this) {
                    card = presented;
                }
                listener.onEvent(new OpenCardReaderEvent(new ModuleType[]{slot}, false, null), null);
                return;
            }
            final long end = System.currentTimeMillis() + unit.toMillis(timeout);
            final String waited = timeout + " " + unit;
            synchronized (this) {
                reading = listener;
            }
            Thread wait = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (Reader.this) {
                        long left;
                        while (reading == listener && (left = end - System.currentTimeMillis()) > 0) {
                            try {
                                Reader.this.wait(left);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        if (reading != listener) {
                            return;
                        }
                        reading = null;
                    }
                    listener.onEvent(new OpenCardReaderEvent(null, false,
                            new ProcessTimeoutException("no card in " + waited)), null);
                }
            }, "ME30 card read");
            wait.setDaemon(true);
            wait.start();
        }

        @Override
        public void closeCardReader() {
        }

        /** Stops the read that waits for a card: it ends as cancelled. */
        @Override
        public void cancelCardRead() {
            DeviceEventListener<OpenCardReaderEvent> cancelled;
            synchronized (this) {
                cancelled = reading;
                reading = null;
                notifyAll();
            }
            if (cancelled != null) {
                cancelled.onEvent(new OpenCardReaderEvent(null, true, null), null);
            }
        }

        @Override
        public ReadUmsSwiperResult readSwiperTrack(SwiperReadModel[] models, TrackSecurityPaddingType padding,
                                                   int keyIndex, byte[] random, byte[] processData, String mode,
                                                   byte[] extra) {
            TestCards.Card swiped;
            synchronized (this) {
                swiped = card;
            }
            if (swiped == null) {
                return new ReadUmsSwiperResult(SwipRespCode.FAILED, null, null, null, null, null);
            }
            byte[] ksn = nextKsn(ReaderKeys.TRACK);
            String pan = swiped.pan();
            byte[] nameData = null;
            if (swiped.holder != null) {
                byte[] name = swiped.holder.getBytes(StandardCharsets.US_ASCII);
                // 2-byte length, the name of track 1, 16 bytes of channel status
                nameData = new byte[2 + name.length + 16];
                nameData[0] = (byte) (name.length >> 8);
                nameData[1] = (byte) name.length;
                System.arraycopy(name, 0, nameData, 2, name.length);
            }
            return new ReadUmsSwiperResult(SwipRespCode.SUCCESS,
                    new SwiperAccount(pan.substring(0, 6) + "*********".substring(0, pan.length() - 10)
                            + pan.substring(pan.length() - 4), accountHash(pan)),
                    (swiped.expiry() + swiped.serviceCode()).getBytes(StandardCharsets.US_ASCII),
                    ISOUtils.hexString(ksn), encryptTrack2(ksn, swiped), nameData);
        }

        /** The holder types the card's PIN (or presses Cancel); the block is ISO format 0 over the account's PAN. */
        @Override
        public void startStandardPinInput(WorkingKey key, PinManageType manageType, AccountInputType accountType,
                                          String account, byte[] pinLengthRange, boolean isEnterEnabled, String showMsg,
                                          long timeout, TimeUnit unit, DeviceEventListener<PinInputFinishedEvent> listener) {
            TestCards.Card holder;
            synchronized (this) {
                holder = card;
            }
            String pan = account;
            if (accountType == AccountInputType.USE_ACCT_HASH) {
                pan = holder != null && accountHash(holder.pan()).equals(account) ? holder.pan() : null;
            }
            PinInputFinishedEvent event;
            if (holder == null || pan == null) {
                event = new PinInputFinishedEvent(null, null, false,
                        new DeviceInvokeException("03", "no account read for the PIN block"));
            } else if (holder.cancelsPin) {
                event = new PinInputFinishedEvent(null, null, true, null);
            } else {
                byte[] ksn = nextKsn(ReaderKeys.PIN);
                String pin = holder.pin == null ? "" : holder.pin;
                // Enter without a PIN gives an empty (all-zero) block
                byte[] block = pin.length() == 0 ? new byte[8] : ReaderKeys.encrypt(ksn, ReaderKeys.pinBlock(pin, pan));
                event = new PinInputFinishedEvent(block, ksn, false, null);
            }
            // The event reaches the listener on the caller's thread before this method returns,
            // with nobody typing, whereas on a real reader it arrives only after the holder has
            // entered a PIN or cancelled, or the timeout has run out.
            listener.onEvent(event, null);
        }

        @Override
        public void cancelPinInput() {
        }

        /** Our test cards keep no electronic cash, so a tapped card always asks to go online (result 15). */
        @Override
        public EmvTransInfo startQPBOCByUMS1(int processCode, BigDecimal amount, byte[] processData, int timeout,
                                             TimeUnit unit, String orderId, String identifier, boolean isOnline) {
            TestCards.Card tapped;
            synchronized (this) {
                tapped = card;
            }
            if (tapped == null || tapped.emv == null) {
                throw new DeviceRTException(-1, "no contactless card in the field");
            }
            EmvTransInfo info = new EmvTransaction(null).requestOnline(tapped, processCode, amount, isOnline);
            info.setExecuteRslt(15);
            info.setCdcvm(ISOUtils.hex2byte(tapped.emv.ctq));
            return info;
        }

        private byte[] encryptTrack2(byte[] ksn, TestCards.Card c) {
            return ReaderKeys.encrypt(ksn, ReaderKeys.pad(c.track2.getBytes(StandardCharsets.US_ASCII)));
        }

        private static String accountHash(String pan) {
            try {
                return ISOUtils.hexString(MessageDigest.getInstance("SHA-1").digest(pan.getBytes(StandardCharsets.US_ASCII)));
            } catch (Exception e) {
                throw new DeviceRTException(-1, "hash failed", e);
            }
        }

        /** One EMV transaction with the chip: first cryptogram (ARQC) for the online request, then second issuance. */
        class EmvTransaction implements EmvTransController {

            private final EmvControllerListener listener;
            private TestCards.Card chip;
            private byte[] key;
            private byte[] pbocKsn;
            private byte[] trackKsn;
            private byte[] amount;
            private byte[] date;
            private byte[] type;
            private byte[] unpredictable;
            private byte[] atc;
            private byte[] tvr;
            private byte[] arqc;
            private int sequence;

            EmvTransaction(EmvControllerListener listener) {
                this.listener = listener;
            }

            @Override
            public void startEmvUMS(int processCode, int transType, BigDecimal amount, String orderId,
                                    String identifier, boolean forceOnline, byte[] processData) {
                try {
                    TestCards.Card inserted;
                    synchronized (Reader.this) {
                        inserted = card;
                    }
                    if (inserted == null || inserted.emv == null) {
                        throw new DeviceRTException(-1, "no chip card in the reader");
                    }
                    listener.onRequestOnline(this, requestOnline(inserted, processCode, amount, forceOnline));
                } catch (Exception e) {
                    listener.onError(this, e);
                }
            }

            EmvTransInfo requestOnline(TestCards.Card c, int processCode, BigDecimal amountYuan, boolean forceOnline) {
                chip = c;
                key = ISOUtils.hex2byte(c.emv.key);
                int counter;
                synchronized (c) {
                    counter = ++c.emv.atc;
                }
                atc = new byte[]{(byte) (counter >> 8), (byte) counter};
                pbocKsn = nextKsn(ReaderKeys.IC_DATA);
                trackKsn = nextKsn(ReaderKeys.TRACK);
                amount = ISOUtils.str2bcd(String.format("%012d", amountYuan.movePointRight(2).longValue()), true);
                date = ISOUtils.str2bcd(new SimpleDateFormat("yyMMdd").format(now()), true);
                type = new byte[]{(byte) processCode};
                unpredictable = new byte[4];
                new SecureRandom().nextBytes(unpredictable);
                // Only the merchant-forced-online bit (TVR byte 4, 0x08) can be set here, whereas
                // a real EMV kernel fills the TVR from its own checks, such as the floor limit and
                // offline authentication.
                tvr = new byte[]{0, 0, 0, (byte) (forceOnline ? 0x08 : 0), 0};
                sequence = nextSequence();
                byte[] iad = issuerApplicationData(0xA0);
                arqc = TestCards.cryptogram(key, cryptogramData(iad, new byte[0]));
                byte[] icData = ReaderKeys.encrypt(pbocKsn, ReaderKeys.pad(fields(arqc, 0x80, iad).pack()));

                TLVPackage reversal = new TLVPackage();
                reversal.append(0x95, tvr);
                reversal.append(0x9F1E, ifdSerial());
                reversal.append(0x9F10, iad);
                reversal.append(0x9F36, atc);
                TLVPackage last = new TLVPackage();
                last.append(0xDF78, ReaderKeys.encrypt(pbocKsn, ReaderKeys.pad(reversal.pack())));
                last.append(0xDF79, pbocKsn);
                synchronized (Reader.this) {
                    lastReversal = last.pack();
                }

                EmvTransInfo info = info(arqc, iad, 0xE8, icData);
                info.setCardNo(c.pan());
                info.setCardExpirationDate(YearMonth.of(2000 + Integer.parseInt(c.expiry().substring(0, 2)),
                        Integer.parseInt(c.expiry().substring(2))).atEndOfMonth().toString().substring(2).replace("-", ""));
                info.setAmountAuthorisedNumeric(ISOUtils.hexString(amount));
                info.setTrack_2_eqv_data(encryptTrack2(trackKsn, c));
                return info;
            }

            /** The issuer's reply goes to the card: it checks the ARPC in tag 91, runs scripts 71/72 and answers TC or AAC. */
            @Override
            public void secondIssuance(SecondIssuanceRequest request) {
                try {
                    if (chip == null) {
                        throw new DeviceRTException(-1, "no EMV transaction waits for the issuer");
                    }
                    // the issuer's data comes under the KSN it names (none: this transaction's)
                    byte[] issuerKsn = request.getPbocKsn();
                    if (issuerKsn == null || Arrays.equals(issuerKsn, new byte[issuerKsn.length])) {
                        issuerKsn = pbocKsn;
                    }
                    TLVPackage issuer = new TLVPackage();
                    byte[] issuerData = request.getEnIC55();
                    if (issuerData != null && issuerData.length > 0) {
                        issuer.unpack(ReaderKeys.unpad(ReaderKeys.decrypt(issuerKsn, issuerData)));
                    }
                    String code = request.getAuthorisationResponseCode();
                    // Z3: no answer from the issuer
                    byte[] arc = (code == null || code.length() != 2 ? "Z3" : code).getBytes(StandardCharsets.US_ASCII);
                    boolean approved = "00".equals(code);
                    // In EMV, TSI 0xE8 marks offline data authentication, cardholder verification,
                    // card risk management and terminal risk management as performed, though none
                    // of them runs in this stub. The bit 0x10 adds issuer authentication, and 0x04
                    // adds script processing.
                    int tsi = 0xE8;
                    byte[] issuerAuth = issuer.getValue(0x91);
                    if (issuerAuth != null) {
                        tsi |= 0x10;
                        if (issuerAuth.length != 10 || !Arrays.equals(Arrays.copyOf(issuerAuth, 8),
                                TestCards.arpc(key, arqc, Arrays.copyOfRange(issuerAuth, 8, 10)))) {
                            // issuer authentication failed: the card declines
                            tvr[4] |= 0x40;
                            approved = false;
                        }
                    }
                    ByteArrayOutputStream scriptResults = new ByteArrayOutputStream();
                    int[] scriptTags = {0x71, 0x72};
                    for (int tag : scriptTags) {
                        // No command inside a script is parsed or sent to a chip. Each script
                        // present gets EMV result byte 0x20 (processing successful, no failing
                        // command number) followed by its 9F18 identifier. A real card can instead
                        // answer 0x1n, where n is the sequence number of the command that failed.
                        if (issuer.getValue(tag) != null) {
                            tsi |= 0x04;
                            TLVPackage script = new TLVPackage();
                            script.unpack(issuer.getValue(tag));
                            byte[] id = script.getValue(0x9F18) == null ? new byte[4] : script.getValue(0x9F18);
                            // result 2 (done), then the script identifier
                            scriptResults.write(0x20);
                            scriptResults.write(id, 0, id.length);
                        }
                    }
                    byte[] iad = issuerApplicationData(approved ? 0x60 : 0x20);
                    byte[] cryptogram = TestCards.cryptogram(key, cryptogramData(iad, arc));
                    TLVPackage tc = fields(cryptogram, approved ? 0x40 : 0x00, iad);
                    tc.append(0x8A, arc);
                    byte[] tcData = ReaderKeys.encrypt(pbocKsn, ReaderKeys.pad(tc.pack()));
                    byte[] scriptData = new byte[0];
                    if (scriptResults.size() > 0) {
                        TLVPackage results = new TLVPackage();
                        results.append(0xDF31, scriptResults.toByteArray());
                        scriptData = ReaderKeys.encrypt(pbocKsn, ReaderKeys.pad(results.pack()));
                    }
                    // [length][TC data][length][script results]
                    ByteArrayOutputStream both = new ByteArrayOutputStream();
                    both.write(tcData.length);
                    both.write(tcData, 0, tcData.length);
                    both.write(scriptData.length);
                    both.write(scriptData, 0, scriptData.length);

                    EmvTransInfo info = info(cryptogram, iad, tsi, both.toByteArray());
                    info.setExecuteRslt(approved ? 1 : 2);
                    chip = null;
                    listener.onEmvFinished(approved, info, true);
                } catch (Exception e) {
                    listener.onError(this, e);
                }
            }

            @Override
            public void finishEmv() {
                chip = null;
            }

            @Override
            public void cancelEmv() {
                chip = null;
            }

            /** CVR in IAD byte 5: A0 ARQC, 60 TC, 20 AAC. */
            private byte[] issuerApplicationData(int cvr) {
                return new byte[]{0x07, 0x01, 0x01, 0x03, (byte) cvr, 0x00, 0x00};
            }

            private byte[] ifdSerial() {
                return SN.substring(SN.length() - 8).getBytes(StandardCharsets.US_ASCII);
            }

            private byte[] cryptogramData(byte[] iad, byte[] arc) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[][] parts = {amount, new byte[6], CHINA, tvr, CHINA, date, type, unpredictable,
                        ISOUtils.hex2byte(chip.emv.aip), atc, Arrays.copyOfRange(iad, 3, 7), arc};
                for (byte[] part : parts) {
                    out.write(part, 0, part.length);
                }
                return out.toByteArray();
            }

            /** The 55-field data: what the reader and the card put into the online request or the TC upload. */
            private TLVPackage fields(byte[] cryptogram, int cid, byte[] iad) {
                TLVPackage tlv = new TLVPackage();
                tlv.append(0x9F26, cryptogram);
                tlv.append(0x9F27, new byte[]{(byte) cid});
                tlv.append(0x9F10, iad);
                tlv.append(0x9F37, unpredictable);
                tlv.append(0x9F36, atc);
                tlv.append(0x95, tvr);
                tlv.append(0x9A, date);
                tlv.append(0x9C, type);
                tlv.append(0x9F02, amount);
                tlv.append(0x5F2A, CHINA);
                tlv.append(0x82, ISOUtils.hex2byte(chip.emv.aip));
                tlv.append(0x9F1A, CHINA);
                tlv.append(0x9F03, new byte[6]);
                tlv.append(0x9F33, TERMINAL_CAPABILITIES);
                tlv.append(0x9F34, CVM_ONLINE_PIN);
                tlv.append(0x9F35, new byte[]{0x22});
                tlv.append(0x9F1E, ifdSerial());
                tlv.append(0x84, ISOUtils.hex2byte(chip.emv.aid));
                tlv.append(0x9F09, new byte[]{0x00, 0x30});
                tlv.append(0x9F41, ISOUtils.str2bcd(String.format("%08d", sequence), true));
                return tlv;
            }

            private EmvTransInfo info(byte[] cryptogram, byte[] iad, int tsi, byte[] ic55) {
                EmvTransInfo info = new EmvTransInfo();
                info.setCardSequenceNumber(chip.emv.csn);
                info.setKsn(ISOUtils.concat(pbocKsn, trackKsn));
                info.setEncript_ic55_data(ic55);
                info.setAid_terminal(ISOUtils.hex2byte(chip.emv.aid));
                info.setApp_lab(chip.emv.label.getBytes(StandardCharsets.US_ASCII));
                info.setAppCryptogram(cryptogram);
                info.setTerminalVerificationResults(tvr);
                info.setTSI(new byte[]{(byte) tsi, 0x00});
                info.setUnpredictableNumber(unpredictable);
                info.setAppTransactionCounter(atc);
                info.setApplicationInterchangeProfile(ISOUtils.hex2byte(chip.emv.aip));
                info.setCvmRslt(CVM_ONLINE_PIN);
                info.setTerminal_capabilities(TERMINAL_CAPABILITIES);
                info.setIssuerApplicationData(iad);
                return info;
            }
        }
    }
}

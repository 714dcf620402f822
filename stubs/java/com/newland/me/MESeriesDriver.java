// Stand-in for the Newland ME-series reader (a device) behind the ME SDK's DeviceDriver: identity, battery, parameters and EMV AID/CA key store.
package com.newland.me;

import android.content.Context;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceConnParams;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.InfoType;
import com.newland.mtype.module.common.manage.BatteryEntity;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputFinishedEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.security.AuthorizeDeviceResponse;
import com.newland.mtype.module.common.security.GetDeviceInfo;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.usb.UsbV100ConnParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MESeriesDriver implements DeviceDriver {

    /** Capability bits read by the driver as bit (8 - i): LCD 8, RF 6, IC 5, Bluetooth 2; no printer. */
    static final int DEVICE_STATE = 0x01 | 0x04 | 0x08 | 0x40;
    static final byte[] AUTH_KEY = ISOUtils.hex2byte("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF");

    @Override
    public Device connect(Context context, DeviceConnParams params, DeviceEventListener<ConnectionCloseEvent> listener) {
        return new Reader(params instanceof UsbV100ConnParams, listener);
    }

    static class Reader implements Device, SecurityModule, EmvModule, CardReader, PinInput {

        private final boolean usb;
        private final DeviceEventListener<ConnectionCloseEvent> closeListener;
        private final TLVPackage params = new TLVPackage();
        private final List<byte[]> aids = new ArrayList<byte[]>();
        private final List<byte[]> caKeyRids = new ArrayList<byte[]>();
        private boolean alive = true;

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
                    return this;
                default:
                    throw new DeviceRTException(-1, type + " is not part of this reader stand-in");
            }
        }

        @Override
        public BatteryEntity getBatteryEntity() {
            return new BatteryEntity(0, usb ? 1 : 0);
        }

        @Override
        public String getBatteryLevel() {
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
            return new GetDeviceInfo("N3000000001", "N3000000001", "FFFF9876543210E00001", "FFFF9876543210E00002",
                    "FFFF9876543210E00003", "1.0.0", "ME30-HW-1.0", "ME30-FW-3.0.0", Integer.valueOf(DEVICE_STATE),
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

        @Override
        public byte[] getLastTransactionInfo(InfoType type) {
            return null;
        }

        @Override
        public EmvTransController getEmvTransController(EmvControllerListener listener) {
            throw new DeviceRTException(-1, "card transactions are not part of this reader stand-in");
        }

        @Override
        public void openCardReader(ModuleType[] readers, long timeout, TimeUnit unit, String showMsg,
                                   DeviceEventListener<OpenCardReaderEvent> listener) {
            throw new DeviceRTException(-1, "card reading is not part of this reader stand-in");
        }

        @Override
        public void closeCardReader() {
        }

        @Override
        public void cancelCardRead() {
        }

        @Override
        public void startStandardPinInput(WorkingKey key, PinManageType manageType, AccountInputType accountType,
                                          String account, byte[] pinLengthRange, boolean isEnterEnabled, String showMsg,
                                          long timeout, TimeUnit unit, DeviceEventListener<PinInputFinishedEvent> listener) {
            throw new DeviceRTException(-1, "PIN entry is not part of this reader stand-in");
        }

        @Override
        public void cancelPinInput() {
        }
    }
}

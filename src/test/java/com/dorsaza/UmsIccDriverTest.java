/*
 * Drives the UMS ICC driver end to end against a simulated acknowledged Bluetooth reader answered
 * by an MposResponder. Every listener is a dynamic proxy over Calls, which queues each callback
 * with its arguments so a test can wait for the next one by name. Before each test the Bluetooth
 * link is opened and the connect callback awaited. Afterwards the link is closed, the process-wide
 * communication singleton and its handler thread are torn down, and the card property is cleared.
 * The tests read and write terminal parameters, run a PBOC trade with an encrypted PIN and an
 * issuer answer, and cancel at PIN entry.
 */
package com.dorsaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.HandlerThread;

import com.chinaums.umsicc.api.Communication;
import com.chinaums.umsicc.api.ReaderEmvL1;
import com.chinaums.umsicc.api.ReaderEmvL2;
import com.chinaums.umsicc.api.UmsReader;
import com.chinaums.umsicc.api.listener.CommunicationListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.chinaums.umsicc.api.param.TermInfo;
import com.chinaums.umsicc.api.param.TermParam;
import com.dorsaza.umsicc.driver.LandiCommunication;
import com.dorsaza.umsicc.driver.LandiUMSICCDriver;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;
import com.dorsaza.umsicc.driver.mpos.util.TlvItem;
import com.dorsaza.umsicc.driver.mpos.util.TlvParser;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cards.TestCards;
import reader.BluetoothReader;
import reader.MposResponder;
import testsupport.Readers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UmsIccDriverTest {

    /**
     * Double-length 3DES key in hex; it is loaded into the reader as the PIN key and also decrypts
     * the PIN block the reader returns.
     */
    static final String PIN_KEY = "0123456789ABCDEFFEDCBA9876543210";

    /** A listener of the given type that records each call: its name, then its arguments. */
    static class Calls implements InvocationHandler {
        /**
         * Filled from whatever thread the driver calls back on; next() takes calls out in arrival
         * order.
         */
        private final LinkedBlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();

        <T> T of(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Object methods are answered here and never recorded: equals is identity, hashCode is
            // 0 and toString is "calls", so proxies can sit in collections or be logged.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "calls";
            }
            // Index 0 holds the method name and the arguments follow, so call[1] is the first
            // argument; a call with no arguments gives a one-element array.
            Object[] call = new Object[args == null ? 1 : args.length + 1];
            call[0] = method.getName();
            if (args != null) {
                System.arraycopy(args, 0, call, 1, args.length);
            }
            calls.add(call);
            return null;
        }

        /** The next call, which must be the one named; its arguments from index 1. */
        Object[] next(String name) throws InterruptedException {
            // Waits up to ten seconds; no call, or a call with another name, fails and shows what
            // actually arrived.
            Object[] call = calls.poll(10, TimeUnit.SECONDS);
            assertTrue("expected " + name + ", got " + (call == null ? "nothing" : Arrays.toString(call)),
                    call != null && name.equals(call[0]));
            return call;
        }
    }

    private UmsReader driver;
    private Communication communication;
    /**
     * Records only the link's connect and disconnect callbacks, apart from each test's own Calls.
     */
    private final Calls link = new Calls();

    @Before
    public void open() throws Exception {
        BluetoothReader reader = Readers.bluetooth(BluetoothReader.ACK);
        // The responder reports this serial, which the terminal-info test expects back.
        reader.link.setResponder(new MposResponder("LD21060001"));
        driver = new LandiUMSICCDriver(RuntimeEnvironment.getApplication());
        communication = driver.getCommunication();
        communication.setCommunicationListener(link.of(CommunicationListener.class));
        communication.openBlueDevice(Readers.ADDRESS);
        // Tests start only after the link reports a successful connection.
        link.next("onConnectBlueDeviceSucc");
    }

    @After
    public void close() throws Exception {
        communication.disconnectBlueDevice();
        // Waiting for the disconnect callback means the link has finished closing before the
        // singleton is torn down.
        link.next("onDisconnectBlueDeviceSucc");
        // one LandiCommunication for the process, while each test has an application of its own
        Field instance = LandiCommunication.class.getDeclaredField("instance");
        Field thread = LandiCommunication.class.getDeclaredField("handlerThread");
        instance.setAccessible(true);
        thread.setAccessible(true);
        ((HandlerThread) thread.get(instance.get(null))).quit();
        instance.set(null, null);
        // Cleared so a card chosen by one test does not carry into the next.
        System.clearProperty("reader.card");
    }

    private static byte[] des(int mode, byte[] data) throws Exception {
        // Appending the first 16 hex digits gives the 24-byte K1 K2 K1 form that DESede takes for
        // a double-length key.
        byte[] key = ByteUtils.toByteArray(PIN_KEY + PIN_KEY.substring(0, 16));
        // ECB without padding, so data must be a multiple of 8 bytes, as a PIN block is.
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "DESede"));
        return cipher.doFinal(data);
    }

    /** Loads the PIN key that the reader encrypts the holder's PIN with. */
    private void loadPinKey(ReaderEmvL1 l1, Calls calls) throws Exception {
        // Key check value: eight zero bytes encrypted under the key, the first 4 bytes as hex,
        // which the reader verifies when loading the key.
        String check = ByteUtils.toHexString(des(Cipher.ENCRYPT_MODE, new byte[8]), 0, 4);
        l1.loadPinKey(1, 0, PIN_KEY, check, calls.of(EmvL1CmdListener.class));
        calls.next("onLoadWorkKeySucc");
    }

    @Test
    public void readsTheTerminalInfoAndKeepsTheParametersSet() throws Exception {
        ReaderEmvL1 l1 = driver.getReaderEmvL1();
        Calls calls = new Calls();
        EmvL1CmdListener listener = calls.of(EmvL1CmdListener.class);

        l1.getTerminalInfo(listener);
        // Index 1 is the callback's first argument, here the TermInfo.
        TermInfo info = (TermInfo) calls.next("onGetTerminalInfo")[1];
        assertEquals("LD21060001", info.getHardwareSn());
        assertEquals("M35", info.getHardwareProductType());
        assertEquals("U1.2.0", info.getSoftwareVerUser());

        l1.getTerminalParam(0, listener);
        TermParam param = (TermParam) calls.next("onGetTerminalParam")[1];
        // The parameters start with terminal number 00000000, so the value read back later shows
        // the write took effect.
        assertEquals("00000000", param.getTerminalNo());
        param.setTerminalNo("20161234");
        param.setBussinessName("测试商户");
        param.setTmsPort(18461);
        l1.setTerminalParam(0, param, listener);
        calls.next("onSetTerminalParamSucc");
        // Reading back after the set shows the reader kept all three changed fields, including the
        // non-ASCII business name.
        l1.getTerminalParam(0, listener);
        param = (TermParam) calls.next("onGetTerminalParam")[1];
        assertEquals("20161234", param.getTerminalNo());
        assertEquals("测试商户", param.getBussinessName());
        assertEquals(18461, param.getTmsPort());
    }

    @Test
    public void runsAPbocTradeWithTheHoldersPinAndTheIssuersAnswer() throws Exception {
        // Set before the card is fetched and the trade starts; close() clears it.
        System.setProperty("reader.card", "ic");
        TestCards.Card card = TestCards.presented();
        ReaderEmvL1 l1 = driver.getReaderEmvL1();
        ReaderEmvL2 l2 = driver.getReaderEmvL2();
        Calls calls = new Calls();
        // The PIN key is loaded first so the returned PIN block can be decrypted with PIN_KEY.
        loadPinKey(l1, calls);
        l1.requestCard(30000, 0, 0, true, ReaderEmvL1.RequestCardType.IC_CARD, calls.of(EmvL1CmdListener.class));
        calls.next("onIcCardIn");

        PbocTradeListener trade = calls.of(PbocTradeListener.class);
        l2.startPbocTrade(true, 12, (byte) 0x00, true, "000000012345", 1, (byte) 0, trade);
        // started[1] is the PAN, [2] the encrypted PIN block in hex, [3] must be 2, and [5] is the
        // online data as hex TLV.
        Object[] started = calls.next("onStartTradeSuccess");
        assertEquals(card.pan(), started[1]);
        byte[] pinBlock = des(Cipher.DECRYPT_MODE, ByteUtils.toByteArray((String) started[2]));
        // Decrypting and XORing with the PAN field gives the clear ISO 9564 format 0 block: length
        // 06, the PIN digits, then F padding.
        assertEquals("06111111FFFFFFFF", ByteUtils.toHexString(xorPan(pinBlock, card.pan())));
        assertEquals(2, started[3]);
        // 9F02 must echo the amount passed to startPbocTrade, and a 9F27 of 80 is an ARQC, whose
        // cryptogram in 9F26 the issuer answer is built from.
        Map<String, ?> online = TlvParser.parse(ByteUtils.toByteArray((String) started[5]));
        assertEquals("000000012345", ByteUtils.toHexString(value(online, "9F02")));
        assertEquals("80", ByteUtils.toHexString(value(online, "9F27")));

        // the issuer approves and authenticates itself with the ARPC of the card's ARQC
        byte[] arc = "00".getBytes();
        // The ARC is the two ASCII bytes of "00", that is 3030.
        byte[] arpc = TestCards.arpc(ByteUtils.toByteArray(card.emv.key), value(online, "9F26"), arc);
        // Issuer data as TLV: 8A of length 2 holding the ARC, then 91 of length 10 holding the
        // 8-byte ARPC followed by the ARC.
        l2.finishPbocTrade(false, "8A023030910A" + ByteUtils.toHexString(arpc) + "3030", trade);
        Object[] finished = calls.next("onFinishTradeSuccess");
        assertEquals(0, finished[1]);
        // A 9F27 of 40 is a TC: the card accepted the issuer's authentication and approved the
        // trade.
        assertEquals("40", ByteUtils.toHexString(value(TlvParser.parse(ByteUtils.toByteArray((String) finished[3])), "9F27")));
    }

    @Test
    public void aHolderWhoCancelsThePinEndsTheTradeWithTheReadersStatusWord() throws Exception {
        System.setProperty("reader.card", "ic-pin-cancel");
        ReaderEmvL1 l1 = driver.getReaderEmvL1();
        Calls calls = new Calls();
        loadPinKey(l1, calls);

        driver.getReaderEmvL2().startPbocTrade(true, 12, (byte) 0x00, true, "000000000100", 1, (byte) 0,
                calls.of(PbocTradeListener.class));
        Object[] error = calls.next("onError");
        // The reader's status word is passed on as the error code, together with its message text.
        assertEquals(0x8E02, error[1]);
        assertEquals("用户取消", error[2]);

        // the trade no longer holds the reader's answers
        l1.readBatchNo(0, calls.of(EmvL1CmdListener.class));
        assertEquals("000001", calls.next("onReadBatchNo")[1]);
    }

    private static byte[] value(Map<String, ?> items, String tag) {
        // A missing tag fails the test with a NullPointerException rather than an assertion
        // message.
        return ((TlvItem) items.get(tag)).getValue();
    }

    private static byte[] xorPan(byte[] block, String pan) {
        // Format 0 PAN field: four zero digits, then the 12 rightmost PAN digits without the last
        // (check) digit; for a 16-digit PAN that is indices 3 to 14.
        byte[] panField = ByteUtils.toByteArray("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        // Only the first 8 bytes are used, the size of one PIN block.
        byte[] clear = Arrays.copyOf(block, 8);
        for (int i = 0; i < 8; i++) {
            clear[i] ^= panField[i];
        }
        return clear;
    }
}

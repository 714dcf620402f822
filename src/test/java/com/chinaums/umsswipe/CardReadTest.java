/*
 * Reads cards through the driver that UmsSwipeDriverFactory builds for NewLand2BlueTooth,
 * connected over Bluetooth before each test, with reader.card choosing the card the reader
 * presents. A swipe must give masked track data and, after requestPIN, an encrypted PIN. Chip and
 * contactless cards must ask to go online with encrypted IC data, track and PIN, and a chip card
 * must end with a TC once the issuer's reply is sent back. Callbacks append short event strings
 * that the tests compare as exact sequences, and encrypted fields are opened with ReaderKeys under
 * the KSN that came with them.
 */
package com.chinaums.umsswipe;

import android.app.Application;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.chinaums.umsswipe.drivers.UMSSwipeDelegateAdaptor;
import com.chinaums.umsswipe.drivers.UmsSwipeDriverFactory;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import cards.ReaderKeys;
import cards.TestCards;
import testsupport.Gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Card reading through the driver the plugin gets from the factory (NewlandMe30Pos on the ME reader stand-in), with
 * the calls BoxSwipeFragment makes: checkCard, then requestPIN (stripe) or sendOnlineProcessResult (chip).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardReadTest {

    private UMSSwipeICC driver;
    private final Delegate delegate = new Delegate();

    /**
     * Callbacks arrive on the driver's thread, so events is a CopyOnWriteArrayList and the other
     * fields are volatile. Each event is the callback kind plus its enum result, for example "card
     * MCR" or "pin ENTERED".
     */
    static class Delegate extends UMSSwipeDelegateAdaptor {
        final List<String> events = new CopyOnWriteArrayList<String>();
        volatile boolean connected;
        volatile Hashtable<String, String> cardData;
        volatile Hashtable<String, String> onlineData;
        volatile Hashtable<String, String> resultData;
        volatile String pinKsn;
        volatile String encPin;

        @Override
        public void onDeviceConnected() {
            connected = true;
        }

        @Override
        public void onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult result, Hashtable<String, String> data) {
            cardData = data;
            events.add("card " + result);
        }

        @Override
        public void onReturnPINResult(UMSSwipeBasic.PINResult result, String ksn, String pin) {
            pinKsn = ksn;
            encPin = pin;
            events.add("pin " + result);
        }

        @Override
        public void onRequestOnlineProcess(Hashtable<String, String> data) {
            onlineData = data;
            events.add("online");
        }

        @Override
        public void onReturnTransactionResult(UMSSwipeBasic.TransactionResult result, Hashtable<String, String> data) {
            resultData = data;
            events.add("result " + result);
        }

        @Override
        public void onError(UMSSwipeBasic.ErrorCode code, String message) {
            events.add("error " + code + " " + message);
        }
    }

    /**
     * Each test gets a new driver. The delegate is set before startBluetooth so that the connect
     * callback reaches it, and setup returns only after onDeviceConnected has fired.
     */
    @Before
    public void connect() throws Exception {
        driver = UmsSwipeDriverFactory.newDriverInstance(UmsSwipeDriverFactory.NewLand2BlueTooth,
                RuntimeEnvironment.getApplication());
        driver.setUMSSwipeDelegate(delegate);
        driver.startBluetooth("ME30", "00:11:22:33:44:55");
        Gateway.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return delegate.connected;
            }
        });
    }

    /**
     * Clears the card choice so that no card stays selected after the test.
     */
    @After
    public void presentNoCard() {
        System.clearProperty("reader.card");
    }

    /** What BoxSwipeFragment.checkCard hands the driver for a payment of 123.45 yuan. */
    private void checkCard(String card) {
        // Set before checkCard so that the reader has the chosen card to present.
        System.setProperty("reader.card", card);
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("orderId", "201812140000000009");
        params.put("trackRandom", "201812141030");
        params.put("authRandom", "2018121410300000");
        // The amount is in the smallest unit: 12345 is the 123.45 yuan of the method comment. It
        // comes back as the 12-digit 9F02 value 000000012345.
        params.put("amount", "12345");
        params.put("terminalTime", "20181214103000");
        params.put("identifier", "03");
        params.put("isUseCDCVM", "false");
        params.put("isNeedPIN", "true");
        params.put("qpsLimit", "0");
        params.put("hintOnScreen", "请刷卡或插卡");
        driver.checkCard(UMSSwipeBasic.PbocOption.ONLINE_PAY, UMSSwipeBasic.TransactionType.GOODS, params);
    }

    private void waitForEvent(final String event) throws Exception {
        Gateway.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Any event containing "error" also ends the wait. A reader error therefore stops
                // the polling and shows up in the asserted event list instead of ending in a
                // timeout.
                return delegate.events.contains(event) || delegate.events.toString().contains("error");
            }
        });
    }

    /**
     * The KSN and data arrive as hex. ReaderKeys decrypts the data using that KSN, and then the
     * padding is removed.
     */
    private static byte[] decrypt(String ksn, String data) {
        return ReaderKeys.unpad(ReaderKeys.decrypt(ISOUtils.hex2byte(ksn), ISOUtils.hex2byte(data)));
    }

    /**
     * Unpacks the decrypted IC data as a TLV package so that single tags can be read with
     * getValue.
     */
    private static TLVPackage icData(String ksn, String data) {
        TLVPackage tlv = new TLVPackage();
        tlv.unpack(decrypt(ksn, data));
        return tlv;
    }

    /**
     * Builds the expected PIN block from the clear PIN and the PAN and compares it with the
     * decrypted encPIN. No unpadding is applied, so the decrypted bytes must equal the block
     * exactly.
     */
    private static void assertPin(String pin, String pan, String ksn, String encPin) {
        assertArrayEquals(ReaderKeys.pinBlock(pin, pan),
                ReaderKeys.decrypt(ISOUtils.hex2byte(ksn), ISOUtils.hex2byte(encPin)));
    }

    @Test
    public void swipedCardGivesItsTrackMaskedPanAndExpiryThenThePinTypedOnTheReader() throws Exception {
        checkCard("debit");
        waitForEvent("card MCR");
        Hashtable<String, String> card = delegate.cardData;
        // Of the 19 digits, maskedPAN keeps the first six and the last four, with nine asterisks
        // between them.
        assertEquals("622202*********0128", card.get("maskedPAN"));
        assertEquals("2512", card.get("expiryDate"));
        assertEquals("101", card.get("serviceCode"));
        assertEquals("ZHANG/SAN", card.get("cardholderName"));
        assertEquals("00000303N3000000001", card.get("tusn"));
        // Track 2 decrypts to the PAN, '=', then 2512 and 101, matching the expiryDate and
        // serviceCode reported above.
        assertEquals("6222021234567890128=25121011234500000",
                new String(decrypt(card.get("trackKsn"), card.get("encTrack2Ex")), StandardCharsets.US_ASCII));

        driver.requestPIN();
        waitForEvent("pin ENTERED");
        // The exact list shows that a swiped card takes no online step and raises no error.
        assertEquals(Arrays.asList("card MCR", "pin ENTERED"), delegate.events);
        assertPin("123456", "6222021234567890128", delegate.pinKsn, delegate.encPin);
    }

    @Test
    public void insertedCardGoesOnlineWithIcDataAndPinThenTheIssuersReplyGivesTheTc() throws Exception {
        checkCard("ic");
        waitForEvent("online");
        assertEquals(Arrays.asList("card ICC", "online"), delegate.events);
        Hashtable<String, String> online = delegate.onlineData;
        String pan = "6217001234567890346";
        assertEquals(pan, online.get("PAN"));
        assertEquals("01", online.get("cardSeqNum"));
        TLVPackage request = icData(online.get("pbocKsn"), online.get("icData"));
        // 9F02 is the 12-digit authorised amount, 12345 padded to 000000012345. A 9F27 value of 80
        // marks the card's cryptogram as an ARQC, the request to go online.
        assertEquals("000000012345", ISOUtils.hexString(request.getValue(0x9F02)));
        assertEquals("80", ISOUtils.hexString(request.getValue(0x9F27)));
        assertEquals("6217001234567890346=27122201234500000",
                new String(decrypt(online.get("trackKsn"), online.get("encTrack2Ex")), StandardCharsets.US_ASCII));
        // The PIN typed on the reader for this card is 111111, encrypted under its own pinKsn.
        assertPin("111111", pan, online.get("pinKsn"), online.get("encPIN"));

        // the issuer approves and authenticates itself to the card with the ARPC (tag 91)
        byte[] arc = "00".getBytes(StandardCharsets.US_ASCII);
        // The tag value is TestCards.arpc computed from the card's EMV key, the ARQC from 9F26 and
        // the response code, with the code's two bytes appended after it.
        TLVPackage reply = new TLVPackage();
        reply.append(0x91, ISOUtils.concat(TestCards.arpc(ISOUtils.hex2byte(TestCards.byPan(pan).emv.key),
                request.getValue(0x9F26), arc), arc));
        Hashtable<String, String> issuer = new Hashtable<String, String>();
        issuer.put("respCode", "00");
        issuer.put("authCode", "123456");
        issuer.put("pbocKsn", online.get("pbocKsn"));
        // The reply is padded and encrypted under the same pbocKsn that the online request came
        // with, the reverse of how decrypt opens reader data.
        issuer.put("icData", ISOUtils.hexString(ReaderKeys.encrypt(ISOUtils.hex2byte(online.get("pbocKsn")),
                ReaderKeys.pad(reply.pack()))));
        driver.sendOnlineProcessResult(issuer);
        waitForEvent("result APPROVED");
        Hashtable<String, String> result = delegate.resultData;
        assertEquals("201812140000000009", result.get("orderId"));
        TLVPackage tc = icData(result.get("pbocKsn"), result.get("tcData"));
        // A 9F27 value of 40 means the card produced a TC, and 8A holds the response code 00 as
        // ASCII, hex 3030.
        assertEquals("40", ISOUtils.hexString(tc.getValue(0x9F27)));
        assertEquals("3030", ISOUtils.hexString(tc.getValue(0x8A)));
        driver.confirmTransaction();
    }

    @Test
    public void pinCancelledOnTheReaderEndsTheChipTransaction() throws Exception {
        checkCard("ic-pin-cancel");
        waitForEvent("result TERMINATED");
        // Cancelling PIN entry skips the online request: no online event appears between the PIN
        // result and the terminated result.
        assertEquals(Arrays.asList("card ICC", "pin CANCEL", "result TERMINATED"), delegate.events);
    }

    @Test
    public void tappedCardGoesOnlineThroughQpbocWithIcDataAndPin() throws Exception {
        checkCard("contactless");
        waitForEvent("online");
        // A tapped card is reported as QPASS and then follows the chip path to the online request,
        // with an ARQC and PIN 222222.
        assertEquals(Arrays.asList("card QPASS", "online"), delegate.events);
        Hashtable<String, String> online = delegate.onlineData;
        assertEquals("6259651234567890564", online.get("PAN"));
        assertEquals("80", ISOUtils.hexString(icData(online.get("pbocKsn"), online.get("icData")).getValue(0x9F27)));
        assertPin("222222", "6259651234567890564", online.get("pinKsn"), online.get("encPIN"));
    }
}

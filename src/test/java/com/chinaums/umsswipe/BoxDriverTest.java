/*
 * Tests UmsBoxDrvWrapper over an AudioBoxDriver: plugging in, device authentication and reading a
 * swiped track, plus how failed swipes and the two timeouts re-arm the read. The driver reports
 * everything through Delegate callbacks that run off the test thread, so the test polls the
 * Delegate's fields with Gateway.waitFor. Each wrapper gets its delegate and startAudio before the
 * box is plugged in. The tests wait for onWaitingForCard before swiping a track.
 */
package com.chinaums.umsswipe;

import android.app.Application;

import com.chinaums.umsbox.AudioBoxDriver;
import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.drivers.UMSSwipeDelegateAdaptor;
import com.chinaums.umsswipe.drivers.UmsBoxDrvWrapper;
import com.chinaums.umsswipe.utils.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import testsupport.Gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BoxDriverTest {

    /**
     * A 19-digit PAN, then '=', the expiry 2512, the service code 101 and discretionary data. The
     * tests check its masking and its RSA-encrypted copy.
     */
    static final String TRACK2 = "6222021234567890123=25121011234567890";

    /**
     * Callbacks store their values in volatile fields so that the polling thread sees them.
     * waiting counts every onWaitingForCard, and texts collects every prompt shown.
     */
    static class Delegate extends UMSSwipeDelegateAdaptor {
        volatile boolean plugged;
        volatile String authData;
        volatile String deviceId;
        volatile int waiting;
        final List<String> texts = new ArrayList<String>();
        volatile UMSSwipeBasic.CheckCardResult result;
        volatile Hashtable<String, String> card;

        @Override
        public void onDevicePlugged() {
            plugged = true;
        }

        @Override
        public void onReturnAuthenticateDeviceResult(String authData, String deviceId) {
            this.authData = authData;
            this.deviceId = deviceId;
        }

        @Override
        public void onWaitingForCard() {
            waiting++;
        }

        @Override
        public void onDisplayText(String text) {
            texts.add(text);
        }

        @Override
        public void onReturnCheckCardResult(UMSSwipeBasic.CheckCardResult result, Hashtable<String, String> card) {
            this.result = result;
            this.card = card;
        }
    }

    private final Delegate delegate = new Delegate();

    /**
     * The delegate and audio are set before plugIn so that onDevicePlugged reaches this delegate.
     * The method returns only after that callback has fired.
     */
    private UmsBoxDrvWrapper plugged(AudioBoxDriver box) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UmsBoxDrvWrapper wrapper = new UmsBoxDrvWrapper(box, app);
        wrapper.setUMSSwipeDelegate(delegate);
        wrapper.startAudio();
        box.plugIn();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return delegate.plugged;
            }
        });
        return wrapper;
    }

    /**
     * These are the checkCard parameters. trackRandom and the orderId bytes reappear after the
     * track in its encrypted form, as the first test shows.
     */
    private static Hashtable<String, String> order() {
        Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("orderId", "201901010001");
        info.put("trackRandom", "a1b2c3d4e5f6");
        info.put("authRandom", "0102030405060708");
        return info;
    }

    private void waitForWaiting(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return delegate.waiting >= count;
            }
        });
    }

    /**
     * The wrapper reports a box swipe as CheckCardResult.OLD_DEVICE. maskedPAN keeps the first six
     * and last four digits of the PAN, with six asterisks between them.
     */
    private void swipeAndWaitForCard(AudioBoxDriver box) throws Exception {
        box.swipe(TRACK2);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return delegate.result != null;
            }
        });
        assertEquals(UMSSwipeBasic.CheckCardResult.OLD_DEVICE, delegate.result);
        assertEquals("622202******0123", delegate.card.get("maskedPAN"));
    }

    @Test
    public void pluggedBoxAuthenticatesAndReadsTheSwipedTrack() throws Exception {
        // Per the timeout test's comments, the last two arguments are the box's swipe timeout and
        // the link timeout in milliseconds. Setting both to 5000 keeps them from firing here.
        AudioBoxDriver box = new AudioBoxDriver("860000000012", 5000, 5000);
        UmsBoxDrvWrapper wrapper = plugged(box);
        assertTrue(wrapper.isDevicePresent());

        wrapper.authenticateDevice("0102030405060708");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return delegate.authData != null;
            }
        });
        // The expected authData is 3DES-ECB without padding under the 24 ASCII bytes of the key
        // string. The input is the 8-byte challenge followed by its bytewise complement (01
        // becomes fe, 08 becomes f7), giving two blocks, or 32 hex characters.
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("UMSBOX-STANDIN-AUTH-KEY!".getBytes(), "DESede"));
        assertEquals(ByteUtils.byteArray2HexString(des.doFinal(ByteUtils.hexString2ByteArray("0102030405060708fefdfcfbfaf9f8f7"))),
                delegate.authData);
        assertEquals("860000000012", delegate.deviceId);

        wrapper.checkCard(UMSSwipeBasic.PbocOption.ONLINE_PAY, UMSSwipeBasic.TransactionType.GOODS, order());
        waitForWaiting(1);
        swipeAndWaitForCard(box);
        // The track is encrypted with the box's RSA track key pair. Decrypting with its private
        // key gives the ASCII track, then bytes whose hex is trackRandom, then the hex of the
        // orderId's bytes.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, box.getTrackKey().getPrivate());
        byte[] plain = rsa.doFinal(ByteUtils.hexString2ByteArray(delegate.card.get("encTrack2RSA")));
        assertEquals(TRACK2 + "a1b2c3d4e5f6" + ByteUtils.byteArray2HexString("201901010001".getBytes()),
                new String(plain, 0, TRACK2.length()) + ByteUtils.getHexString(plain, TRACK2.length(), plain.length - 1));
        assertEquals("860000000012", delegate.card.get("deviceId"));
        // Each card result also repeats the device id and the latest authentication result.
        assertEquals(delegate.authData, delegate.card.get("authData"));
    }

    @Test
    public void failedSwipesAndTimeoutsAskForAnotherSwipe() throws Exception {
        // the box gives up on a swipe after 300 ms (0x92); the link waits longer
        AudioBoxDriver box = new AudioBoxDriver("860000000012", 300, 5000);
        UmsBoxDrvWrapper wrapper = plugged(box);
        wrapper.checkCard(UMSSwipeBasic.PbocOption.ONLINE_PAY, UMSSwipeBasic.TransactionType.GOODS, order());
        waitForWaiting(1);
        // A failed swipe makes the driver wait for the card again, which is the second
        // onWaitingForCard.
        box.swipe(AudioBoxDriver.FAILED_SWIPE);
        waitForWaiting(2);
        // A four-character track is rejected as well. Together with the box's own 300 ms give-ups,
        // the waits climb to at least four.
        box.swipe("1234");
        waitForWaiting(4);
        for (String text : delegate.texts) {
            assertEquals("请再刷一次！", text);
        }
        // Every prompt must be the swipe-again text, with at least three of them for the retries.
        assertTrue(delegate.texts.size() >= 3);
        swipeAndWaitForCard(box);
        wrapper.stopAudio();

        // the link gives up after 300 ms while the box still waits: the driver reads again
        AudioBoxDriver slow = new AudioBoxDriver("860000000013", 5000, 300);
        UmsBoxDrvWrapper second = new UmsBoxDrvWrapper(slow, RuntimeEnvironment.getApplication());
        second.setUMSSwipeDelegate(delegate);
        // result is reset so that swipeAndWaitForCard waits for this box's card, and texts is
        // cleared so that the isEmpty check covers only this box. waiting keeps counting across
        // both boxes, which is why the count is offset by before.
        delegate.result = null;
        delegate.texts.clear();
        second.startAudio();
        slow.plugIn();
        int before = delegate.waiting;
        second.checkCard(UMSSwipeBasic.PbocOption.ONLINE_PAY, UMSSwipeBasic.TransactionType.GOODS, order());
        // Two more waits with no prompt show that a link timeout reads again quietly instead of
        // asking for another swipe.
        waitForWaiting(before + 2);
        assertTrue(delegate.texts.isEmpty());
        swipeAndWaitForCard(slow);
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        Gateway.waitFor(condition);
    }
}

/*
 * Round trips of plugin frames through the payment front run by FrontRule. MessageCodec.encode
 * wraps a body with a function code and a fixed nonce, TcpTransporter.exchange sends it with a
 * 10000 timeout, and PacketDecoder.decode checks and opens the reply with the same nonce. setUp
 * must give MyApplication its context and initialize ConfigManager before any exchange. The tests
 * cover an empty body, a body over 1024 bytes, a reply with one bit flipped, and an error code
 * coming back from the front.
 */
package com.chinaums.mposplugin;

import android.app.Application;

import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.net.SystemException;
import com.chinaums.mposplugin.net.TcpTransporter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Frames encoded by MessageCodec go to the front replacement, and its answers are decoded by PacketDecoder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrameCodecTest {
    @Rule
    public FrontRule front = new FrontRule();

    /**
     * One nonce is used for both encoding and decoding in every exchange.
     */
    private static final String NONCE = "0123456789abcdef";

    @Before
    public void setUp() {
        MyApplication.setAppContext(RuntimeEnvironment.getApplication());
        ConfigManager.getInstance().initialize(RuntimeEnvironment.getApplication());
    }

    private byte[] exchange(byte[] body, String functionCode) throws Exception {
        return new TcpTransporter().exchange(MessageCodec.encode(body, functionCode, NONCE), 10000, null);
    }

    @Test
    public void emptyAndLongBodiesRoundTrip() throws Exception {
        // An empty body still gets an answer: function 81000001 returns the server time, whose
        // year starts with 20.
        String time = new String(PacketDecoder.decode(exchange(new byte[0], "81000001"), NONCE), "UTF-8").trim();
        assertTrue(time, time.contains("\"ServerTime\":\"20"));

        StringBuilder json = new StringBuilder("{\"msgType\":\"11000025\",\"billsMID\":\"898310148160568\",\"billsTID\":\"00000001\",\"merOrderId\":\"");
        // 300 copies of a two-character string, at three UTF-8 bytes per character, add 1800
        // bytes, so the body passes 1024.
        for (int i = 0; i < 300; i++) {
            json.append("订单");
        }
        json.append("\"}");
        byte[] body = json.toString().getBytes("UTF-8");
        assertTrue(body.length > 1024);
        String answer = new String(PacketDecoder.decode(exchange(body, "81010002"), NONCE), "UTF-8").trim();
        // The decoded reply carrying errCode 1001 shows that the long frame reached the front
        // whole and its answer came back readable.
        assertTrue(answer, answer.contains("\"errCode\":\"1001\""));
    }

    @Test
    public void tamperedMacIsRejected() throws Exception {
        byte[] response = exchange(new byte[0], "81000001");
        // Flipping the low bit of the final byte must make decode throw with the
        // checkResponseError message.
        response[response.length - 1] ^= 1;
        try {
            PacketDecoder.decode(response, NONCE);
            fail();
        } catch (Exception e) {
            assertEquals(MyApplication.getAppString(R.string.umsmpospi_checkResponseError), e.getMessage());
        }
    }

    @Test
    public void frontErrorCodeBecomesSystemException() throws Exception {
        try {
            // Function 89999999 makes the front answer with error 10000002, which decode raises as
            // a SystemException carrying that code.
            PacketDecoder.decode(exchange(new byte[0], "89999999"), NONCE);
            fail();
        } catch (SystemException e) {
            assertEquals("10000002", e.getErrorCode());
        }
    }
}

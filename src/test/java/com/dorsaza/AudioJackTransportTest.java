/*
 * Checks the audio-jack transport and its square-wave decoder. The first test opens the channel
 * manager on a reader from Readers.audioJack, expects the link's first frame to be a parameter
 * frame of type 'P', then swaps one data frame and checks the callback order and the bytes the
 * reader got. Closing and unplugging sit in finally, so a failed assertion still frees the reader.
 * The second test builds bit frames by hand and decodes them.
 */
package com.dorsaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.dorsaza.robert.comm.api.CommunicationManagerBase;
import com.dorsaza.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.dorsaza.robert.comm.decode.SquareDecode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import reader.AudioJackReader;
import testsupport.Readers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioJackTransportTest {

    @Test
    public void audioManagerOpensWithAParameterFrameAndExchangesAcknowledgedDataFrames() throws Exception {
        AudioJackReader reader = Readers.audioJack();
        CommunicationManagerBase manager = CommunicationManagerBase.getInstance(
                DeviceCommunicationChannel.AUDIOJACK, RuntimeEnvironment.getApplication());
        try {
            assertEquals(0, manager.openDevice(null));
            assertEquals('P', reader.link.type());
            Readers.Exchange exchange = new Readers.Exchange();
            // Reuses the byte helper from BluetoothTransportTest; sent must be reported before the
            // echo.
            assertEquals(0, manager.exchangeData(BluetoothTransportTest.bytes("PING"), 5000, exchange));
            assertEquals("sent", exchange.next());
            assertEquals("receive:PING", exchange.next());
            assertEquals("PING", new String(reader.link.requests().get(0)));
        } finally {
            manager.closeResource();
            reader.unplug(RuntimeEnvironment.getApplication());
        }
        // Checked after finally, once the resource has been closed.
        assertFalse(manager.isConnected());
    }

    /** The square-wave decoder turns 11-bit frames into bytes, also when the command holds whole frames only. */
    @Test
    public void commandOfWholeFramesIsDecoded() {
        // Two frames of 11 bits each: start 0, eight data bits least significant first, parity,
        // stop 1. The parity bit is the count of ones mod 2, e.g. 'O' is 0x4F with five ones,
        // giving 1, and 'K' is 0x4B with four, giving 0.
        byte[] bits = new byte[22];
        int pos = 0;
        for (int value : new int[] {'O', 'K'}) {
            int ones = 0;
            bits[pos++] = 0;
            for (int i = 0; i < 8; i++) {
                bits[pos] = (byte) ((value >> i) & 1);
                ones += bits[pos++];
            }
            bits[pos++] = (byte) (ones % 2);
            bits[pos++] = 1;
        }
        List<Byte> out = new ArrayList<Byte>();
        // The length is exactly 22 with no trailing bits, and decoding must still return 0 and
        // both bytes.
        assertEquals(0, SquareDecode.decodeFrames(bits, bits.length, out));
        assertEquals(Arrays.asList((byte) 'O', (byte) 'K'), out);
    }
}

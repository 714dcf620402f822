/*
 * Checks the Bluetooth transports against a reader from Readers.bluetooth: the acknowledged
 * manager from CommunicationManagerBase.getInstance, the raw BluetoothCommManager2 and
 * BluetoothCommManagerNoAck. Tests cover discovery, a shared ping exchange, error reports for a
 * missing ACK, a timeout and a cancelled exchange, duplex mode, frame-number reading and a file
 * download in blocks. Tests that open a manager keep it in the field, so the After method closes
 * it even when an assertion fails.
 */
package com.dorsaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.dorsaza.bluetooth.comm.api.BluetoothCommManager2;
import com.dorsaza.bluetooth.comm.api.BluetoothCommManagerNoAck;
import com.dorsaza.bluetooth.comm.api.BluetoothManager;
import com.dorsaza.bluetooth.comm.api.Crc16Calculator;
import com.dorsaza.bluetooth.comm.api.DownloadCallback;
import com.dorsaza.bluetooth.comm.api.FrameUtil;
import com.dorsaza.robert.comm.api.CommunicationManagerBase;
import com.dorsaza.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.dorsaza.robert.comm.api.DeviceInfo;
import com.dorsaza.robert.comm.api.DeviceSearchListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import reader.BluetoothReader;
import reader.ReaderLink;
import testsupport.Readers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothTransportTest {

    /**
     * Left null by the frame-number test, which opens no manager, hence the null check in close().
     */
    private CommunicationManagerBase manager;

    /**
     * Uses the platform charset, which gives one byte per character for the ASCII texts used here.
     */
    static List<Byte> bytes(String text) {
        List<Byte> list = new ArrayList<Byte>();
        for (byte b : text.getBytes()) {
            list.add(b);
        }
        return list;
    }

    /**
     * Compares events regardless of arrival order, for the ACK manager whose reports come on
     * separate threads.
     */
    private static Set<String> anyOrder(String... events) {
        return new HashSet<String>(Arrays.asList(events));
    }

    /**
     * Opens the reader and exchanges a frame with it: the manager reports it sent and the reader's
     * echo, in that order where ordered (the ACK manager reports each on a thread of its own).
     */
    private void ping(BluetoothReader reader, boolean ordered) throws Exception {
        // Only works as a connection's first exchange, since it checks the reader's first stored
        // request.
        assertEquals(0, manager.openDevice(Readers.ADDRESS));
        Readers.Exchange exchange = new Readers.Exchange();
        assertEquals(0, manager.exchangeData(bytes("PING"), 3000, exchange));
        if (ordered) {
            assertEquals("sent", exchange.next());
            assertEquals("receive:PING", exchange.next());
        } else {
            // Takes exactly two events, sent and the echo, in whatever order they arrive.
            assertEquals(anyOrder("sent", "receive:PING"), exchange.nextInAnyOrder(2));
        }
        assertEquals("PING", new String(reader.link.requests().get(0)));
    }

    @After
    public void close() {
        if (manager != null) {
            manager.closeResource();
        }
    }

    @Test
    public void ackManagerFindsTheReaderAndExchangesAcknowledgedFrames() throws Exception {
        BluetoothReader reader = Readers.bluetooth(BluetoothReader.ACK);
        manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, RuntimeEnvironment.getApplication());
        final LinkedBlockingQueue<String> found = new LinkedBlockingQueue<String>();
        ((BluetoothManager) manager).searchDevices(new DeviceSearchListener() {
            @Override
            public void discoverOneDevice(DeviceInfo device) {
                // Each found device is logged as name, identifier and a " paired" flag.
                found.add(device.getName() + "@" + device.getIdentifier() + (device.getBtPairedStatus() ? " paired" : ""));
            }

            @Override
            public void discoverComplete() {
                found.add("complete");
            }
        }, 5000);
        // Triggered only after searchDevices has registered its listener, so the found device is
        // not missed.
        Readers.discover();
        // Each poll waits up to five seconds and returns null on timeout, which fails the
        // comparison.
        assertEquals(Readers.NAME + "@" + Readers.ADDRESS + " paired", found.poll(5, TimeUnit.SECONDS));
        assertEquals("complete", found.poll(5, TimeUnit.SECONDS));

        ping(reader, false);
        manager.closeResource();
        assertFalse(manager.isConnected());
    }

    @Test
    public void rawManagerExchangesPlainBytes() throws Exception {
        BluetoothReader reader = Readers.bluetooth(BluetoothReader.RAW);
        manager = new BluetoothCommManager2(RuntimeEnvironment.getApplication());
        ping(reader, true);
    }

    @Test
    public void rawManagerReportsTwoReadersThatShareANameAndEachOnlyOnce() throws Exception {
        // Only the reader set up here counts as the shared name before the twin is given it below.
        Readers.bluetooth(BluetoothReader.RAW);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice twin = adapter.getRemoteDevice("00:11:22:AA:BB:CD");
        shadowOf(twin).setName(Readers.NAME);
        shadowOf(twin).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        manager = new BluetoothCommManager2(RuntimeEnvironment.getApplication());
        final LinkedBlockingQueue<String> found = new LinkedBlockingQueue<String>();
        ((BluetoothCommManager2) manager).searchDevices(new DeviceSearchListener() {
            @Override
            public void discoverOneDevice(DeviceInfo device) {
                found.add(device.getIdentifier());
            }

            @Override
            public void discoverComplete() {
                found.add("complete");
            }
        }, 5000);
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // The reader's address is broadcast once and the twin's twice; the twin must still be
        // reported once.
        for (BluetoothDevice device : new BluetoothDevice[] {adapter.getRemoteDevice(Readers.ADDRESS), twin, twin}) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Expected order is reader, twin, then complete, so a duplicate twin report would fail the
        // "complete" check.
        assertEquals(Readers.ADDRESS, found.poll(5, TimeUnit.SECONDS));
        assertEquals("00:11:22:AA:BB:CD", found.poll(5, TimeUnit.SECONDS));
        assertEquals("complete", found.poll(5, TimeUnit.SECONDS));
    }

    /** A frame read off the link keeps a frame number of 0x8000 or above, as the counters wrap at 16 bits. */
    @Test
    public void frameNumberWithItsTopBitSetIsRead() throws Exception {
        // Bytes 2 and 3 hold the frame number 0x8008; byte 7 gets the XOR of bytes 1 through 6,
        // worked as 0x44^0x80^0x08^0x00^0x01^0x58 = 0x95.
        byte[] frame = {0x02, 'D', (byte) 0x80, 0x08, 0x00, 0x01, 'X', 0, 0x03};
        for (int i = 1; i < 7; i++) {
            frame[7] ^= frame[i];
        }
        // 0x8008 is 32776; reading those two bytes as a signed short would give -32760 instead.
        assertEquals(0x8008, FrameUtil.readFrame(new ByteArrayInputStream(frame), 1000).getFrameNumber());
    }

    @Test
    public void noAckManagerExchangesFramesWithoutAcknowledgement() throws Exception {
        BluetoothReader reader = Readers.bluetooth(BluetoothReader.NO_ACK);
        manager = new BluetoothCommManagerNoAck(RuntimeEnvironment.getApplication());
        ping(reader, true);
    }

    @Test
    public void replyWithoutTheAckIsAStateErrorAndTheNextExchangeWorks() throws Exception {
        BluetoothReader reader = Readers.bluetooth(BluetoothReader.ACK);
        manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, RuntimeEnvironment.getApplication());
        assertEquals(0, manager.openDevice(Readers.ADDRESS));
        // Set after opening so the open itself still gets its ACK.
        reader.dropAcks = true;
        Readers.Exchange lost = new Readers.Exchange();
        manager.exchangeData(bytes("ONE"), 3000, lost);
        // Error 11 arrives through the callback; exchangeData's return value is not checked here.
        assertEquals("error:11", lost.next());
        reader.dropAcks = false;
        Readers.Exchange next = new Readers.Exchange();
        // Returns 0 and completes, showing the missed ACK left the manager usable.
        assertEquals(0, manager.exchangeData(bytes("TWO"), 3000, next));
        assertEquals(anyOrder("sent", "receive:TWO"), next.nextInAnyOrder(2));
    }

    @Test
    public void missingReplyTimesOut() throws Exception {
        BluetoothReader reader = Readers.bluetooth(BluetoothReader.ACK);
        manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, RuntimeEnvironment.getApplication());
        assertEquals(0, manager.openDevice(Readers.ADDRESS));
        // The reader stays silent, so after 500 ms the exchange reports a timeout as well as sent.
        reader.silent = true;
        Readers.Exchange exchange = new Readers.Exchange();
        manager.exchangeData(bytes("PING"), 500, exchange);
        assertEquals(anyOrder("sent", "timeout"), exchange.nextInAnyOrder(2));
    }

    @Test
    public void aPendingExchangeIsCancelledAndInDuplexModeAnExchangeEndsWithItsAck() throws Exception {
        BluetoothReader reader = Readers.bluetooth(BluetoothReader.ACK);
        manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, RuntimeEnvironment.getApplication());
        assertEquals(0, manager.openDevice(Readers.ADDRESS));
        reader.silent = true;
        Readers.Exchange first = new Readers.Exchange();
        manager.exchangeData(bytes("ONE"), 3000, first);
        assertEquals("sent", first.next());
        // The first exchange is still unanswered, so a second is refused with ERROR_BUSY.
        assertEquals(CommunicationManagerBase.ERROR_BUSY, manager.exchangeData(bytes("TWO"), 3000, new Readers.Exchange()));
        assertEquals(0, manager.cancelExchange());
        // Cancelling returns 0 and the pending exchange then reports error 12.
        assertEquals("error:12", first.next());

        // In duplex mode FOUR is accepted with 0 while THREE is still unanswered, where the
        // default mode above answered ERROR_BUSY.
        manager.setCommunicationMode(CommunicationManagerBase.MODE_DUPLEX);
        Readers.Exchange duplex = new Readers.Exchange();
        manager.exchangeData(bytes("THREE"), 3000, duplex);
        assertEquals("sent", duplex.next());
        reader.silent = false;
        assertEquals(0, manager.exchangeData(bytes("FOUR"), 3000, duplex));
        assertEquals(anyOrder("sent", "receive:FOUR"), duplex.nextInAnyOrder(2));
    }

    @Test
    public void ackManagerDownloadsAFileInAcknowledgedBlocks() throws Exception {
        BluetoothReader reader = Readers.bluetooth(BluetoothReader.ACK);
        final ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // Requests are told apart by their first byte: 'L' carries the expected CRC in bytes 5 and
        // 6 and gets three zero bytes back; 'B' blocks add everything after their 3-byte header to
        // stored and get no answer. Any other request is answered 0 if the CRC16 of stored
        // matches, else 1.
        reader.link.setResponder(new ReaderLink.Responder() {
            private short crc;

            @Override
            public byte[] answer(byte[] request) {
                if (request[0] == 'L') {
                    crc = (short) (((request[5] & 0xFF) << 8) | (request[6] & 0xFF));
                    return new byte[] { 0, 0, 0 };
                }
                if (request[0] == 'B') {
                    stored.write(request, 3, request.length - 3);
                    return null;
                }
                return new byte[] { (byte) (new Crc16Calculator().calculate(stored.toByteArray()) == crc ? 0 : 1) };
            }
        });
        // 2500 bytes of i * 7 cut to a byte, so the content is not uniform and a missed or
        // repeated block would show.
        byte[] content = new byte[2500];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        File file = File.createTempFile("firmware", ".bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        BluetoothManager bluetooth = (BluetoothManager) CommunicationManagerBase.getInstance(
                DeviceCommunicationChannel.BLUETOOTH, RuntimeEnvironment.getApplication());
        manager = bluetooth;
        assertEquals(0, manager.openDevice(Readers.ADDRESS));
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
        assertEquals(0, bluetooth.download(file.getPath(), new DownloadCallback() {
            @Override
            public void onDownloadProgress(int current, int total) {
                events.add("progress of " + total);
            }

            @Override
            public void onDownloadError(int error) {
                events.add("error " + error);
            }

            @Override
            public void onDownloadComplete() {
                events.add("complete");
            }
        }));
        // Checked right after download returns, so every block must be stored by then.
        assertTrue(Arrays.equals(content, stored.toByteArray()));
        List<String> seen = new ArrayList<String>();
        // Four events are polled; only "complete" and a progress with total 3 are required among
        // them.
        for (int i = 0; i < 4; i++) {
            seen.add(events.poll(5, TimeUnit.SECONDS));
        }
        assertTrue(seen.toString(), seen.contains("complete") && seen.contains("progress of 3"));
        file.delete();
    }
}

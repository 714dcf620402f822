/*
 * Runs ChannelFileDownloader over the acknowledged Bluetooth manager in duplex mode, to a reader
 * whose DownloadPeer rebuilds each file by type. Files are random bytes led by a 16-byte type tag.
 * An Events callback records progress and waits for the single final outcome. The tests cover a
 * complete typed download, refusal of a file shorter than its header under a hardware filter, and
 * a suspended package followed by another that must be sent whole. After each test the manager is
 * closed and switched back to master-slave mode.
 */
package com.dorsaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorsaza.bluetooth.comm.api.DownloadCallback;
import com.dorsaza.download.ChannelFileDownloader;
import com.dorsaza.robert.comm.api.CommunicationManagerBase;
import com.dorsaza.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import reader.BluetoothReader;
import reader.DownloadPeer;
import testsupport.Readers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChannelFileDownloaderTest {

    private CommunicationManagerBase manager;

    /** A file of the size given, led by its 16-byte type tag. */
    static byte[] file(File path, String tag, int size, long seed) throws Exception {
        // The seed makes the content repeatable, and the returned array is what the test later
        // compares against.
        byte[] content = new byte[size];
        new Random(seed).nextBytes(content);
        // Pads the tag with spaces and cuts it to 16 bytes; "CTRL" becomes CTRL followed by 12
        // spaces, and a longer tag would be truncated.
        byte[] head = (tag + "                ").substring(0, 16).getBytes();
        // The tag overwrites the first 16 random bytes, so size must be at least 16.
        System.arraycopy(head, 0, content, 0, 16);
        FileOutputStream out = new FileOutputStream(path);
        out.write(content);
        out.close();
        return content;
    }

    /** What the download tells its callback: the progress ("n/total"), then "error:code" or "complete". */
    static class Events implements DownloadCallback {
        /**
         * Progress may be reported from another thread, hence the synchronized list.
         */
        final List<String> progress = Collections.synchronizedList(new ArrayList<String>());
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

        @Override
        public void onDownloadProgress(int current, int total) {
            progress.add(current + "/" + total);
        }

        @Override
        public void onDownloadError(int error) {
            events.add("error:" + error);
        }

        @Override
        public void onDownloadComplete() {
            events.add("complete");
        }

        String outcome() throws InterruptedException {
            // Returns null if no outcome arrives within ten seconds, which then fails the test's
            // equality check.
            return events.poll(10, TimeUnit.SECONDS);
        }
    }

    private DownloadPeer openReader() throws Exception {
        BluetoothReader reader = Readers.bluetooth(BluetoothReader.ACK);
        DownloadPeer peer = new DownloadPeer();
        reader.link.setResponder(peer);
        manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, RuntimeEnvironment.getApplication());
        // Set before opening, so the link runs in duplex mode from its first frame.
        manager.setCommunicationMode(CommunicationManagerBase.MODE_DUPLEX);
        assertEquals(0, manager.openDevice(Readers.ADDRESS));
        return peer;
    }

    @After
    public void close() {
        if (manager != null) {
            manager.closeResource();
            manager.setCommunicationMode(CommunicationManagerBase.MODE_MASTERSLAVE);
        }
    }

    @Test
    public void downloadsATypedFileThatTheReaderStores() throws Exception {
        DownloadPeer peer = openReader();
        File path = File.createTempFile("ctrl", ".bin");
        byte[] content = file(path, "CTRL", 10000, 1);
        Events events = new Events();

        new ChannelFileDownloader().downLoad(manager, path.getPath(), events);

        // The outcome is read first, so the peer's file is complete before it is compared.
        assertEquals("complete", events.outcome());
        assertArrayEquals(content, peer.file("C"));
        // The last progress report must be 3 of 3 for this 10000-byte file.
        assertTrue(events.progress.contains("3/3"));
    }

    @Test
    public void aFileShorterThanTheHeaderIsRefusedWhenFilteredByHardware() throws Exception {
        openReader();
        File path = File.createTempFile("short", ".bin");
        file(path, "CTRL", 64, 4);
        Events events = new Events();

        // With the H1S1 filter argument, a 64-byte file is too short for the header the downloader
        // reads, and it fails with error -100.
        new ChannelFileDownloader().downLoad(manager, path.getPath(), events, "H1S1");

        assertEquals("error:-100", events.outcome());
    }

    @Test
    public void aSuspendedPackageIsSentWholeToAReaderHoldingPartOfAnother() throws Exception {
        DownloadPeer peer = openReader();
        File first = File.createTempFile("uns", ".bin");
        File second = File.createTempFile("uns", ".bin");
        file(first, "LANDI-UNS", 14000, 2);
        byte[] content = file(second, "LANDI-UNS", 14000, 3);
        final ChannelFileDownloader downloader = new ChannelFileDownloader();
        // Sets the private bAbroadVersion flag through reflection before the first download.
        Field abroad = ChannelFileDownloader.class.getDeclaredField("bAbroadVersion");
        abroad.setAccessible(true);
        abroad.setBoolean(downloader, true);
        Events events = new Events() {
            @Override
            public void onDownloadProgress(int current, int total) {
                super.onDownloadProgress(current, total);
                // Suspends once the first package is reported, so the reader is left holding only
                // part of the first file.
                if (current == 1) {
                    downloader.downloadSuspend();
                }
            }
        };

        downloader.downLoad(manager, first.getPath(), events);
        // A suspended download ends with error -14 and not with completion.
        assertEquals("error:-14", events.outcome());
        // The peer must still hold at least one frame of the interrupted package.
        assertTrue(peer.framesHeld() >= 1);

        // the reader reports the other package's CRC and frame, so nothing is skipped
        Events again = new Events();
        // Same downloader instance, so whatever it kept from the suspension still applies; the
        // content differs, so it must be sent from the start.
        downloader.downLoad(manager, second.getPath(), again);
        assertEquals("complete", again.outcome());
        // The stored file must be exactly the second package, with nothing from the first left in
        // it.
        assertArrayEquals(content, peer.file("UNS"));
    }
}

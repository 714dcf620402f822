/*
 * Drives BatchFileSender, which does all its work in its constructor, over a connected Bluetooth
 * socket to a no-ack reader. The reader's DownloadPeer stores each file it receives by type. A
 * folder holding a control file and a parameter file must arrive byte for byte, with code 0 and
 * one success text per file. A folder whose only file has an unsupported tag must end with code 1
 * and its error text.
 */
package com.dorsaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.bluetooth.BluetoothSocket;

import com.dorsaza.tms_for_noack.BatchFileSender;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import reader.BluetoothReader;
import reader.DownloadPeer;
import testsupport.Readers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BatchFileSenderTest {

    @Test
    public void pushesTheFolderFilesToTheReaderWithoutAck() throws Exception {
        BluetoothReader reader = Readers.bluetooth(BluetoothReader.NO_ACK);
        DownloadPeer peer = new DownloadPeer();
        reader.link.setResponder(peer);
        BluetoothSocket socket = Readers.connectedSocket();
        File folder = Files.createTempDirectory("tms").toFile();
        // Each file starts with its 16-byte type tag, which decides its type; the seed keeps the
        // content repeatable.
        byte[] ctrl = ChannelFileDownloaderTest.file(new File(folder, "ctrl.bin"), "CTRL", 6000, 4);
        byte[] para = ChannelFileDownloaderTest.file(new File(folder, "para.bin"), "PARAM", 900, 5);

        BatchFileSender sender = new BatchFileSender(socket, folder.getPath());

        // The message is passed as the assertion text, so a nonzero code shows why it failed.
        assertEquals(sender.resultMessage, 0, sender.resultCode);
        // Two files sent, so the success text appears twice with no separator.
        assertEquals("tmsSend successfultmsSend successful", sender.resultMessage);
        assertArrayEquals(ctrl, peer.file("C"));
        assertArrayEquals(para, peer.file("P"));

        // Rewrites the control file under the LOGO tag and removes the parameter file, so the
        // folder holds only the LOGO file.
        ChannelFileDownloaderTest.file(new File(folder, "ctrl.bin"), "LOGO", 600, 6);
        new File(folder, "para.bin").delete();
        sender = new BatchFileSender(socket, folder.getPath());
        assertEquals(1, sender.resultCode);
        assertEquals("unsurpported file error", sender.resultMessage);
    }
}

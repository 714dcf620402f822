/*
 * Sends one byte frame over two transports, first the audio jack and then Bluetooth, each through
 * a manager from getInstance. exchange opens the device, sends the frame, prints the first two
 * reports that Readers.Exchange yields, and closes it. The jack reader is unplugged before the
 * Bluetooth reader is created.
 */
package start;

import android.app.Application;

import com.dorsaza.robert.comm.api.CommunicationManagerBase;
import com.dorsaza.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import reader.AudioJackReader;
import reader.BluetoothReader;
import testsupport.Readers;

/**
 * The device SDK's transports with the stand-in readers: opens the audio jack and Bluetooth
 * through CommunicationManagerBase, exchanges one frame on each (-Dframe=..., default PING) and
 * prints the reader's reply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartReaders {

    @Test
    public void start() throws Exception {
        // getBytes uses the platform default charset; the default PING gives four bytes.
        String text = System.getProperty("frame", "PING");
        // Boxed into a List because exchangeData takes a List<Byte>.
        List<Byte> frame = new ArrayList<Byte>();
        for (byte b : text.getBytes()) {
            frame.add(b);
        }
        Application app = RuntimeEnvironment.getApplication();
        AudioJackReader jack = Readers.audioJack();
        // The audio jack is opened with a null identifier; only the Bluetooth exchange passes an
        // address.
        exchange(CommunicationManagerBase.getInstance(DeviceCommunicationChannel.AUDIOJACK, app), null, frame);
        jack.unplug(app);
        Readers.bluetooth(BluetoothReader.ACK);
        exchange(CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, app), Readers.ADDRESS, frame);
    }

    private void exchange(CommunicationManagerBase manager, String identifier, List<Byte> frame) throws Exception {
        System.out.println("== " + manager.getDeviceCommunicationChannel() + (identifier == null ? "" : " " + identifier));
        System.out.println("open: " + manager.openDevice(identifier));
        Readers.Exchange exchange = new Readers.Exchange();
        manager.exchangeData(frame, 5000, exchange);
        // Two reads print the first two reports in the order Readers.Exchange yields them.
        System.out.println(exchange.next());
        System.out.println(exchange.next());
        // Closed before the next transport is opened.
        manager.closeResource();
        System.out.println("closed");
    }
}

/*
 * Runs two jobs against Bluetooth readers made by Readers. The first downloads a 9000-byte file
 * through the communication manager in duplex mode and compares it byte for byte with what
 * DownloadPeer stored. The second runs the reader driver's connect, terminal info, card request
 * and disconnect. Driver callbacks come through proxies that print each call and queue its method
 * name in heard. await and the bare polls take names off that queue in order, so each command
 * waits for the previous callback before the next is sent.
 */
package start;

import android.app.Application;

import com.chinaums.umsicc.api.UmsReader;
import com.chinaums.umsicc.api.ReaderEmvL1;
import com.chinaums.umsicc.api.listener.CommunicationListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.param.TermInfo;
import com.dorsaza.bluetooth.comm.api.DownloadCallback;
import com.dorsaza.download.ChannelFileDownloader;
import com.dorsaza.robert.comm.api.CommunicationManagerBase;
import com.dorsaza.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.dorsaza.umsicc.driver.LandiUMSICCDriver;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import reader.BluetoothReader;
import reader.DownloadPeer;
import reader.MposResponder;
import testsupport.Readers;

/**
 * The device SDK's jobs on the stand-in Bluetooth reader (README): a file download with
 * ChannelFileDownloader, then the umsicc driver's terminal info and card read. -Dreader.card=...
 * picks the test card presented (stubs/cards/cards.json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartDeviceJobs {

    /**
     * A blocking queue because callbacks may arrive on other threads while the test thread waits
     * in poll.
     */
    private final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<String>();

    /** A listener that prints every call. */
    private <T> T printing(Class<T> type) {
        // One handler serves every method of the interface and always returns null, so a listener
        // method with a primitive return type would throw when the proxy unboxes the result.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                StringBuilder line = new StringBuilder("[umsicc] " + method.getName());
                for (int i = 0; args != null && i < args.length; i++) {
                    Object arg = args[i];
                    // A TermInfo argument is replaced by its serial, product type and two version
                    // fields, so the line shows those instead of the object's toString.
                    if (arg instanceof TermInfo) {
                        TermInfo info = (TermInfo) arg;
                        arg = "sn " + info.getHardwareSn() + ", " + info.getHardwareProductType() + ", user "
                                + info.getSoftwareVerUser() + ", boot " + info.getSoftwareVerBoot();
                    }
                    // For example, a call onFoo(a, b) prints "[umsicc] onFoo a, b".
                    line.append(i == 0 ? " " : ", ").append(arg);
                }
                System.out.println(line);
                // The name is queued only after the line is printed, so the output already holds
                // the line by the time the waiting test thread continues.
                heard.add(method.getName());
                return null;
            }
        }));
    }

    private void await(String callback) throws Exception {
        // poll returns null after ten seconds, so a timeout reports "heard null".
        String name = heard.poll(10, TimeUnit.SECONDS);
        // Only the next name is taken, so any other callback that arrives first fails the test;
        // callbacks must come in the expected order.
        if (!callback.equals(name)) {
            throw new AssertionError("expected " + callback + ", heard " + name);
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        BluetoothReader reader = Readers.bluetooth(BluetoothReader.ACK);
        DownloadPeer peer = new DownloadPeer();
        // DownloadPeer answers the download side of the link and keeps the received files by name.
        reader.link.setResponder(peer);
        File file = File.createTempFile("ctrl", ".bin");
        byte[] content = new byte[9000];
        // Random content on every run means the equality check below cannot pass on a file left
        // over from an earlier run.
        new Random().nextBytes(content);
        // Overwrites the first 16 bytes with a fixed header; the content stays 9000 bytes long.
        System.arraycopy("CTRL            ".getBytes(), 0, content, 0, 16);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        CommunicationManagerBase manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, app);
        // Duplex mode is set before the device is opened, and set back to MODE_MASTERSLAVE once
        // the download has ended.
        manager.setCommunicationMode(CommunicationManagerBase.MODE_DUPLEX);
        System.out.println("[download] open " + Readers.ADDRESS + ": " + manager.openDevice(Readers.ADDRESS));
        final LinkedBlockingQueue<String> outcome = new LinkedBlockingQueue<String>();
        new ChannelFileDownloader().downLoad(manager, file.getPath(), new DownloadCallback() {
            public void onDownloadProgress(int current, int total) {
                System.out.println("[download] frame " + current + " of " + total);
            }

            public void onDownloadError(int error) {
                outcome.add("error " + error);
            }

            public void onDownloadComplete() {
                outcome.add("complete");
            }
        });
        // Mismatches are printed rather than asserted; outcome shows null if neither callback
        // arrived within ten seconds.
        System.out.println("[download] " + outcome.poll(10, TimeUnit.SECONDS) + "; the reader holds " + peer.file("C").length
                + " bytes, the same as the file: " + Arrays.equals(content, peer.file("C")));
        manager.setCommunicationMode(CommunicationManagerBase.MODE_MASTERSLAVE);

        // A new reader replaces the one used for the download, and MposResponder answers the
        // driver's commands with the serial given.
        reader = Readers.bluetooth(BluetoothReader.ACK);
        reader.link.setResponder(new MposResponder("LD21060001"));
        UmsReader driver = new LandiUMSICCDriver(app);
        driver.getCommunication().setCommunicationListener(printing(CommunicationListener.class));
        driver.getCommunication().openBlueDevice(Readers.ADDRESS);
        // The open is asynchronous, and the commands below are sent only after the connect-success
        // callback.
        await("onConnectBlueDeviceSucc");
        EmvL1CmdListener listener = printing(EmvL1CmdListener.class);
        driver.getReaderEmvL1().getTerminalInfo(listener);
        // This poll only waits and does not check the name, so an error callback also lets the
        // card request go ahead.
        heard.poll(10, TimeUnit.SECONDS);
        driver.getReaderEmvL1().requestCard(30000, 0, 0, true, ReaderEmvL1.RequestCardType.RF_CARD, listener);
        heard.poll(10, TimeUnit.SECONDS);
        driver.getCommunication().disconnectBlueDevice();
        await("onDisconnectBlueDeviceSucc");
    }
}

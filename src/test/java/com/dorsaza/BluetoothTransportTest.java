package com.dorsaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorsaza.bluetooth.comm.api.BluetoothCommManager2;
import com.dorsaza.bluetooth.comm.api.BluetoothCommManagerNoAck;
import com.dorsaza.bluetooth.comm.api.BluetoothManager;
import com.dorsaza.robert.comm.api.CommunicationManagerBase;
import com.dorsaza.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.dorsaza.robert.comm.api.DeviceInfo;
import com.dorsaza.robert.comm.api.DeviceSearchListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import reader.BluetoothReader;
import testsupport.Readers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothTransportTest {

    private CommunicationManagerBase manager;

    static List<Byte> bytes(String text) {
        List<Byte> list = new ArrayList<Byte>();
        for (byte b : text.getBytes()) {
            list.add(b);
        }
        return list;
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
                found.add(device.getName() + "@" + device.getIdentifier() + (device.getBtPairedStatus() ? " paired" : ""));
            }

            @Override
            public void discoverComplete() {
                found.add("complete");
            }
        }, 5000);
        Readers.discover();
        assertEquals(Readers.NAME + "@" + Readers.ADDRESS + " paired", found.poll(5, TimeUnit.SECONDS));
        assertEquals("complete", found.poll(5, TimeUnit.SECONDS));

        assertEquals(0, manager.openDevice(Readers.ADDRESS));
        Readers.Exchange exchange = new Readers.Exchange();
        assertEquals(0, manager.exchangeData(bytes("PING"), 3000, exchange));
        assertEquals("sent", exchange.next());
        assertEquals("receive:PING", exchange.next());
        assertEquals("PING", new String(reader.link.requests().get(0)));
        manager.closeResource();
        assertFalse(manager.isConnected());
    }

    @Test
    public void rawManagerExchangesPlainBytes() throws Exception {
        BluetoothReader reader = Readers.bluetooth(BluetoothReader.RAW);
        manager = new BluetoothCommManager2(RuntimeEnvironment.getApplication());
        assertEquals(0, manager.openDevice(Readers.ADDRESS));
        Readers.Exchange exchange = new Readers.Exchange();
        assertEquals(0, manager.exchangeData(bytes("PING"), 3000, exchange));
        assertEquals("sent", exchange.next());
        assertEquals("receive:PING", exchange.next());
        assertEquals("PING", new String(reader.link.requests().get(0)));
    }

    @Test
    public void noAckManagerExchangesFramesWithoutAcknowledgement() throws Exception {
        BluetoothReader reader = Readers.bluetooth(BluetoothReader.NO_ACK);
        manager = new BluetoothCommManagerNoAck(RuntimeEnvironment.getApplication());
        assertEquals(0, manager.openDevice(Readers.ADDRESS));
        Readers.Exchange exchange = new Readers.Exchange();
        assertEquals(0, manager.exchangeData(bytes("PING"), 3000, exchange));
        assertEquals("sent", exchange.next());
        assertEquals("receive:PING", exchange.next());
        assertEquals("PING", new String(reader.link.requests().get(0)));
    }

    @Test
    public void replyWithoutTheAckIsAStateErrorAndTheNextExchangeWorks() throws Exception {
        BluetoothReader reader = Readers.bluetooth(BluetoothReader.ACK);
        manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, RuntimeEnvironment.getApplication());
        assertEquals(0, manager.openDevice(Readers.ADDRESS));
        reader.dropAcks = true;
        Readers.Exchange lost = new Readers.Exchange();
        manager.exchangeData(bytes("ONE"), 3000, lost);
        assertEquals("error:11", lost.next());
        reader.dropAcks = false;
        Readers.Exchange next = new Readers.Exchange();
        assertEquals(0, manager.exchangeData(bytes("TWO"), 3000, next));
        assertEquals("sent", next.next());
        assertEquals("receive:TWO", next.next());
    }

    @Test
    public void missingReplyTimesOut() throws Exception {
        BluetoothReader reader = Readers.bluetooth(BluetoothReader.ACK);
        manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, RuntimeEnvironment.getApplication());
        assertEquals(0, manager.openDevice(Readers.ADDRESS));
        reader.silent = true;
        Readers.Exchange exchange = new Readers.Exchange();
        manager.exchangeData(bytes("PING"), 500, exchange);
        assertEquals("sent", exchange.next());
        assertEquals("timeout", exchange.next());
    }
}

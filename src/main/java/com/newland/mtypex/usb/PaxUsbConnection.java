/*
 * Wraps a PAX GL USB host channel as the duplex device connection used by the transport layer. The
 * constructor stores the device and calls connectDevice, which creates and connects the host,
 * before startThreads. Writes reconnect on demand if the link is down, cancel any pending receive
 * and then send. Reads require an already connected link and wait up to three seconds for exactly
 * the requested byte count. The static isSpecial flag is pushed to the host on every successful
 * connect, and close only acts on a connected link.
 */
package com.newland.mtypex.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.core.UsbTransport;
import com.newland.mtypex.connection.AbstractDuplexDeviceConnection;
import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.GLCommDebug;
import com.pax.gl.commhelper.impl.PaxGLComm;

import java.io.IOException;

/**
 * PAX USB 连接
 */
public class PaxUsbConnection extends UsbConnectionBase {
    private static final String TAG = "PaxUsbConnection";
    /**
     * Passed to setUsbDevice on every connect attempt, including the on-demand reconnect in
     * writeAsync.
     */
    private UsbDevice device;
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(TAG);
    /**
     * Created only in connectDevice; read, close, clearBuffer and writeAsync use it without a null
     * check, so connectDevice must have run first.
     */
    private ICommUsbHost usbHost;

    /**
     *
     * @param usbTransport usb通讯类
     * @param device usb设备
     * @param context 上下文对象
     */
    public PaxUsbConnection(UsbTransport usbTransport, UsbDevice device, Context context) {
        super(usbTransport, context);
        logger.debug("new PaxUsbConnection");
        this.device = device;
        // connectDevice runs first so usbHost is already set when startThreads is called.
        connectDevice();
        startThreads();
    }

    @Override
    public int read(byte[] readbytes) throws AbstractDuplexDeviceConnection.ConnectionException, IOException, InterruptedException {
        logger.debug("PAX -> read(byte[" + readbytes.length + "])");
        // Requests the whole array from offset 0, so a 16-byte array asks recv for exactly 16
        // bytes.
        return read(readbytes, 0, readbytes.length);
    }

    @Override
    public int read(byte[] readbytes, int off, int len) throws AbstractDuplexDeviceConnection.ConnectionException, IOException, InterruptedException {
        logger.debug("PAX -> read(byte[" + readbytes.length + "], " + off + ", " + len + ")");
        // Unlike writeAsync there is no reconnect here, and a down link raises IOException rather
        // than ConnectionException.
        if (usbHost.getConnectStatus() != IComm.EConnectStatus.CONNECTED) {
            throw new IOException("PAX -> read fun, usb not connect！");
        }
        //1\设置超时时间
        //2\调用recv接收len个数据
        //3\如果接收到0数据，表示read超时，抛出一个连接超时ConnectionException
        //4\如果接收到不完整的数据，只把接收到的数据复制到readbytes数组，抛出一个连接超时ConnectionException
        //5\如果接收到完整数据，把读取到到数据复制到readbytes数组，返回读取到到数据数量
        try {
            // The 3000 ms receive timeout is set again on every call before recv.
            usbHost.setRecvTimeout(3000);
            byte[] reBytes = usbHost.recv(len);
            if (reBytes.length == 0) {
                logger.error("recv nothing,read timeout");
                Thread.sleep(20);
                throw new AbstractDuplexDeviceConnection.ConnectionException("read timeout, recv nothing");
            } else if (reBytes.length < len) {
                logger.warn("recv not enough data");
                // Example: with len 8 and 5 bytes received, the 5 bytes land at
                // readbytes[off..off+4] and an exception follows, so the caller gets them only
                // through the array, never as a count.
                System.arraycopy(reBytes, 0, readbytes, off, reBytes.length);
                throw new AbstractDuplexDeviceConnection.ConnectionException("read timeout, recv nothing");
            } else if (reBytes.length == len) {
                logger.debug("read success");
                System.arraycopy(reBytes, 0, readbytes, off, len);
            }
            // On the success path this equals len.
            return reBytes.length;
        } catch (CommException e) {
            e.printStackTrace();
            logger.error("read error: " + e.getMessage());
            // The CommException is turned into an IOException with a fixed message, so its detail
            // survives only in the log.
            throw new IOException("read error!");
        }
    }

    @Override
    public synchronized void close() {
        logger.debug("PAX -> close");
        //1\如果设备不是连接状态，直接返回
        //2\否则调用断开连接后再睡眠100毫秒。
        if (usbHost.getConnectStatus() != IComm.EConnectStatus.CONNECTED) {
            return;
        }
        try {
            usbHost.disconnect();
        } catch (CommException e) {
            logger.error("close error: " + e.getMessage());
            e.printStackTrace();
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearBuffer(int timeoutmillisec) throws IOException, InterruptedException {
        logger.debug("PAX -> clearBuffer");
        logger.debug("clearBuffer...");
        // timeoutmillisec is not used; the host reset is applied at once.
        usbHost.reset();
    }

    @Override
    public void writeAsync(byte[] writebytes) throws IOException {
        logger.debug("PAX -> write(byte[" + writebytes.length + "]{" + ISOUtils.hexString(writebytes) + "})");
        //1\判断设备是否是连接状态，如果不是，调用ICommUsbHost 的connect连接设备
        //2\设置是否是特殊机型
        //3\ICommUsbHost 调用cancelRecv
        //4\ICommUsbHost 调用send发送数据
        if (usbHost.getConnectStatus() != IComm.EConnectStatus.CONNECTED) {
            try {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                logger.debug("try connect dev...");
                usbHost.setUsbDevice(device, null, 0);
                usbHost.connect();
                // The special-device flag follows isSpecial, as in connectDevice.
                usbHost.setPaxSpecialDevice(isSpecial);
                logger.debug("connect success");
            } catch (CommException e) {
                e.printStackTrace();
                logger.error("connect error: " + e.getMessage());
                throw new IOException("connect usb dev error!");
            }
        }

        try {
            // Any receive still waiting on the host is cancelled before the new frame goes out.
            usbHost.cancelRecv();
            logger.debug("try send data...");
            usbHost.send(writebytes);
            logger.debug("send success");
        } catch (CommException e) {
            e.printStackTrace();
            logger.error("write error: " + e.getMessage());
            throw new IOException("wirte error!");
        }
    }

    /**
     * Static, so it applies to every instance; it is read whenever the link is connected.
     */
    public static boolean isSpecial = false; //是否为特殊机型

    public synchronized void connectDevice() {
        //1\创建usb host。
        //2\判断设备是否是连接状态，如果不是，调用ICommUsbHost 的connect连接设备
        //3\调用ICommUsbHost setPaxSpecialDevice设置是否是特殊机型。
        GLCommDebug.setDebugLevel(GLCommDebug.EDebugLevel.DEBUG_LEVEL_ALL);

        // An existing host is reused, so repeated calls never create a second one.
        if (usbHost == null) {
            usbHost = PaxGLComm.getInstance(context).createUsbHost(); //创建USB_HOST
        }
        usbHost.setUsbDevice(device, null, 0);

        //连接设备
        if (usbHost.getConnectStatus() != IComm.EConnectStatus.CONNECTED) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                logger.debug("try connect dev...");
                usbHost.setUsbDevice(device, null, 0);
                usbHost.connect();
                usbHost.setPaxSpecialDevice(isSpecial);
                logger.debug("connect success");
            } catch (CommException e) {
                e.printStackTrace();
                // The failure is swallowed, so the constructor still finishes and a later
                // writeAsync retries the connection.
                logger.error("connect error: " + e.getMessage());
            }
        }
    }


}

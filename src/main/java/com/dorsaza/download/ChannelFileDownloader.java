/*
 * Sends a file's bytes to a device over a CommunicationManagerBase link, using a byte-level
 * request and reply protocol that blocks the calling thread for the whole transfer. The public
 * downLoad methods check that the link is connected and in mode 1, create two ConditionVariable
 * objects and a looper receive thread, run one download path, then stop the thread. The
 * CommunicationCallBack methods post send confirmations, replies and errors to that thread's
 * handler. Each protocol step calls exchangeData, waits on sendOkCondition and, when a reply is
 * needed, on dataReadCondition, then checks bytes in receiveBuffer. Data goes out in 4096-byte
 * frames of up to four 1024-byte packets, and frames the device already holds are skipped when its
 * CRC matches; failures are signalled by starting a helper thread named for the case, not by a
 * return value.
 */
package com.dorsaza.download;

import android.os.ConditionVariable;
import android.os.Handler;

import com.dorsaza.bluetooth.comm.api.BluetoothLog;
import com.dorsaza.bluetooth.comm.api.Crc16Calculator;
import com.dorsaza.bluetooth.comm.api.DownloadCallback;
import com.dorsaza.robert.comm.api.CommunicationCallBack;
import com.dorsaza.robert.comm.api.CommunicationManagerBase;
import com.dorsaza.utils.LogUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own CommunicationCallBack: every exchangeData call passes this, so onSendOK,
 * onReceive and onError for the current exchange all arrive here and are posted to handler. One
 * instance carries the state of one download at a time, since every step reuses sendBuffer,
 * receiveBuffer, receivedLen, sendFailed and the two condition variables.
 */
public class ChannelFileDownloader implements CommunicationCallBack {
    private static final String LOG_TAG = "download";
    /**
     * File type codes. Values 0 to 9 are the fileType numbers handleFileBytes derives from a
     * file's 16-byte tag, and each of them except 3 has a case in the sendFileData switch that
     * picks the type byte sent to the device.
     */
    public static final int TYPE_CTRL = 0;
    public static final int TYPE_USER = 1;
    public static final int TYPE_PARA = 2;
    public static final int TYPE_UNS = 3;
    public static final int TYPE_FONT = 4;
    public static final int TYPE_USCFG = 5;
    public static final int TYPE_DBCFG = 6;
    public static final int TYPE_PROMPT = 7;
    public static final int TYPE_BTFW = 8;
    public static final int TYPE_GM = 9;
    /**
     * Negative result codes, one per kind of failure, kept apart from the non-negative type codes
     * above.
     */
    public static final int ERR_FAILED = -1;
    public static final int ERR_NOT_CONNECTED = -2;
    public static final int ERR_WRONG_MODE = -3;
    public static final int ERR_SEND_TIMEOUT = -4;
    public static final int ERR_READ_TIMEOUT = -5;
    public static final int ERR_FILE_NOT_FOUND = -6;
    public static final int ERR_FILE_IO = -7;
    public static final int ERR_FILE_TOO_SHORT = -8;
    public static final int ERR_CRC = -9;
    public static final int ERR_HANDSHAKE = -10;
    public static final int ERR_UNSUPPORTED_TYPE = -11;
    public static final int ERR_CONFIG_NOT_FOUND = -12;
    public static final int ERR_BUSY = -13;
    public static final int ERR_SUSPEND = -14;
    public static final int ERR_DOWNLOAD_TIMEOUT = -15;
    public static final int ERR_ACK = -16;
    public static final int ERR_FRAME = -17;
    public static final int ERR_PROTOCOL = -18;
    public static final int ERR_UNKNOWN = -100;
    /**
     * Chooses the protocol in both downLoad methods: false goes straight to the old path, while
     * true makes the three-argument form probe the device first and makes the four-argument form
     * stop without downloading. The constructor sets it to false.
     */
    private boolean bAbroadVersion;
    /**
     * 1 when the path ends in NLP or nlp; handleFileBytes then skips tag parsing and sends the
     * whole file as type 50. Reset to 0 at the start of each path-based download, so a value from
     * the previous file never carries over.
     */
    private int newLandFlag;
    DownloadCallback downloadCallback;
    /**
     * 50 is used for NLP paths and 51 for files whose tag matches no known name; sendFileData
     * sends both with the same type byte.
     */
    public static final int TYPE_SINGLE = 50;
    public static final int TYPE_NO_SUPPORT = 51;
    private static final int MODE_ONE = 1;
    private static final int MODE_TWO = 2;
    private static final int MODE_THREE = 3;
    /**
     * Bytes of the next outgoing command, held as boxed Byte values; cleared and refilled before
     * each exchangeData call and cleared again on exit paths so no old bytes are resent.
     */
    private List sendBuffer;
    /**
     * Reply bytes of the last exchange. Many steps zero all 512 bytes before a request, so bytes
     * left over from an earlier reply are not read as part of the next one.
     */
    byte[] receiveBuffer;
    /**
     * Created fresh by each downLoad call. sendOkCondition is waited on after each exchangeData to
     * learn that the bytes went out; dataReadCondition is waited on when a reply is needed. Each
     * wait is followed by close(), which resets the condition so the next block() waits again
     * instead of returning at once.
     */
    ConditionVariable dataReadCondition;
    ConditionVariable sendOkCondition;
    private LooperThread receiveThread;
    Handler handler;
    /**
     * Zero while sends succeed. downLoad resets it before each download, and every send check
     * treats any nonzero value as failure, so after one error all later sends of that download
     * fail too.
     */
    int sendFailed;
    /**
     * Count of reply bytes; set to 0 before requests and on exit paths, and read by the probe in
     * the three-argument downLoad, which needs at least 2 bytes.
     */
    int receivedLen;
    /**
     * True only while downLoadClear runs; makes downloadWithNewProtocol clear the device buffer
     * before it sends the file header.
     */
    private boolean clearBufferFlag;
    /**
     * Set by downloadSuspend; downloadWithNewProtocol checks it before each block and, when set,
     * sends the suspend command, clears the flag and ends the download.
     */
    private boolean suspendFlag;
    /**
     * Progress values written just before each progress thread is started: the frame just
     * finished, and the total it is measured against.
     */
    int suspendFrame;
    int suspendTotal;
    /**
     * A frame is 4096 bytes sent as up to four 1024-byte blocks. Frame counts use ceiling
     * division: 10000 bytes give (10000 + 4095) / 4096 = 3 frames, and 0 bytes give 0 frames.
     */
    private final int FRAME_SIZE;
    private final int BLOCK_SIZE;
    private final int INITIAL_LEVEL;
    private final int ALT_LEVEL;
    /**
     * Fixed five-byte end marker sent after the last frame of a download.
     */
    private byte[] idleMarker;
    /**
     * True while handleFileBytes sends the sub files of a package; it makes sendFileData report
     * progress against frameCounter rather than the current file's own frame total.
     */
    private boolean unsMode;
    /**
     * Frame total across all files of the current download, computed before any data is sent.
     */
    int allFileFrames;
    /**
     * Frames of package sub files already sent in full; grows by each finished sub file's frame
     * count.
     */
    private int frameCounter;
    /**
     * Wait for each data packet's send confirmation, in milliseconds: downLoad sets 25000 on the
     * audio jack channel and 3000 otherwise. Control commands always use a fixed 3000.
     */
    private int sendTimeout;

    /**
     * Sets up empty buffers and fixed sizes; the condition variables and handler stay null until
     * downLoad creates them, so the private download methods only work when reached through
     * downLoad.
     */
    public ChannelFileDownloader() {
        this.bAbroadVersion = false;
        this.FRAME_SIZE = 4096;
        this.BLOCK_SIZE = 1024;
        this.INITIAL_LEVEL = 0;
        this.ALT_LEVEL = 1;
        this.newLandFlag = 0;
        this.downloadCallback = null;
        this.sendBuffer = new ArrayList();
        this.receiveBuffer = new byte[512];
        this.dataReadCondition = null;
        this.sendOkCondition = null;
        this.receiveThread = null;
        this.handler = null;
        this.sendFailed = 0;
        this.receivedLen = 0;
        this.clearBufferFlag = false;
        this.suspendFlag = false;
        this.suspendFrame = 0;
        this.suspendTotal = 0;
        this.idleMarker = new byte[]{96, 85, 85, 85, 85};
        this.unsMode = false;
        this.allFileFrames = 0;
        this.frameCounter = 0;
        this.sendTimeout = 3000;
    }

    /**
     * Sends the five-byte suspend command, waits up to 3 s for send confirmation and up to 10 s
     * for a reply, and returns 0 only when the reply starts with 6 and 83, otherwise -1. The while
     * loop runs its body once, since every path inside it returns or breaks.
     */
    private int downLoadSuspend(final CommunicationManagerBase communicationManagerBase) {
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "download suspend");
        final byte[] command = {-1, -1, -1, -1, 83};
        this.sendBuffer.clear();
        for (int i = 0; i < command.length; ++i) {
            this.sendBuffer.add(command[i]);
        }
        this.receivedLen = 0;
        int result;
        while (true) {
            // Zeroed before sending, so the two bytes checked below can only come from this reply.
            for (int k = 0; k < this.receiveBuffer.length; ++k) {
                this.receiveBuffer[k] = 0;
            }
            communicationManagerBase.exchangeData(this.sendBuffer, 3000L, this);
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition block");
            final boolean block = this.sendOkCondition.block(3000L);
            this.sendOkCondition.close();
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition close");
            if (!block || this.sendFailed != 0) {
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "onSendOk not called, failed");
                this.sendBuffer.clear();
                this.receivedLen = 0;
                return -1;
            }
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mDataReadCondition block");
            final boolean block2 = this.dataReadCondition.block(10000L);
            this.dataReadCondition.close();
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mDataReadCondition close");
            if (!block2) {
                BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "read data timeout");
                this.sendBuffer.clear();
                this.receivedLen = 0;
                return -1;
            }
            if (this.receiveBuffer[0] == 6 && this.receiveBuffer[1] == 83) {
                break;
            }
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'");
            result = -1;
            return result;
        }
        result = 0;
        return result;
    }

    /**
     * Sends one file in three stages and returns 0 when every frame went out, -1 otherwise: a
     * two-byte type request answered with the device's CRC and frame number, a seven-byte header
     * with this data's CRC and size, then the frames. Each explicit failure path starts its own
     * helper thread before returning, so callers only use the return value to stop. size must not
     * exceed fileData's length.
     */
    private int sendFileData(final CommunicationManagerBase communicationManagerBase, final byte[] fileData, final int type, final int size) {
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "begin,type=" + type);
        this.receivedLen = 0;
        for (int i = 0; i < this.receiveBuffer.length; ++i) {
            this.receiveBuffer[i] = 0;
        }
        this.sendBuffer.clear();
        // First byte of the type request; the second byte depends on type. Type 3 has no case and,
        // like any other unknown value, ends in default.
        this.sendBuffer.add((byte)80);
        switch (type) {
            case 0: {
                this.sendBuffer.add((byte)67);
                break;
            }
            case 1: {
                this.sendBuffer.add((byte)85);
                break;
            }
            case 2: {
                this.sendBuffer.add((byte)80);
                break;
            }
            case 4: {
                this.sendBuffer.add((byte)68);
                break;
            }
            case 5: {
                this.sendBuffer.add((byte)71);
                break;
            }
            case 6: {
                this.sendBuffer.add((byte)72);
                break;
            }
            case 7: {
                this.sendBuffer.add((byte)79);
                break;
            }
            case 8: {
                this.sendBuffer.add((byte)81);
                break;
            }
            case 9: {
                this.sendBuffer.add((byte)73);
                break;
            }
            // NLP files (50) and files with an unknown tag (51) share one type byte.
            case 50:
            case 51: {
                this.sendBuffer.add((byte)78);
                break;
            }
            default: {
                BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "no surport type");
                this.sendBuffer.clear();
                this.receivedLen = 0;
                new UnsupportedTypeThread(this).start();
                return -1;
            }
        }
        // Control commands use a fixed 3000 ms, unlike the data packets below, which use
        // sendTimeout.
        communicationManagerBase.exchangeData(this.sendBuffer, 3000L, this);
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition block");
        final boolean block = this.sendOkCondition.block(3000L);
        this.sendOkCondition.close();
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition close");
        if (!block || this.sendFailed != 0) {
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "onSendOk not called, failed");
            this.sendBuffer.clear();
            this.receivedLen = 0;
            new TypeNotSentThread(this).start();
            return -1;
        }
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mDataReadCondition block");
        final boolean block2 = this.dataReadCondition.block(10000L);
        this.dataReadCondition.close();
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mDataReadCondition close");
        if (!block2) {
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "read data timeout");
            this.sendBuffer.clear();
            this.receivedLen = 0;
            new TypeReplyTimeoutThread(this).start();
            return -1;
        }
        // The type request must be echoed: a reply that does not start with 80 ends the download
        // with a helper thread.
        if (this.receiveBuffer[0] != 80) {
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "hand shake failed,tmprcv!=0x50");
            this.sendBuffer.clear();
            this.receivedLen = 0;
            new TypeHandshakeFailedThread(this).start();
            return -1;
        }
        final byte rcvCrcHi = this.receiveBuffer[1];
        final byte rcvCrcLow = this.receiveBuffer[2];
        // Frame number from bytes 3 and 4, big endian; the masks undo sign extension of the signed
        // bytes. For example 0x01, 0x02 give 256 + 2 = 258, while 0xFF, 0xFF give 65535, which the
        // next test turns into 0 so that no frame is skipped.
        int rcvFrameno = (this.receiveBuffer[3] * 256 & 0xFF00) + (this.receiveBuffer[4] & 0xFF);
        if (rcvFrameno == 65535) {
            rcvFrameno = 0;
        }
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + " rcv_CRC16_hi = " + rcvCrcHi + ",rcv_CRC16_low=" + rcvCrcLow + ",rcvFrameno=" + rcvFrameno);
        this.sendBuffer.clear();
        final byte[] header = new byte[20];
        header[0] = 6;
        // CRC of the data being sent, compared below with the one the device reported to decide
        // whether the frames it already holds can be skipped.
        final short crc = new Crc16Calculator().calculate(fileData);
        final byte crcLow = (byte)(crc & 0xFF);
        final byte crcHi = (byte)(crc >> 8 & 0xFF);
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "data_CRC16 = " + (0xFFFF & crc) + ",data_CRC16_hi=" + (crcHi & 0xFF) + ",data_CRC16_low=" + (crcLow & 0xFF));
        // true means the device holds different content, so every frame is sent whatever
        // rcvFrameno says; false lets frames below rcvFrameno be skipped.
        boolean crcDiffers;
        if (crcHi == rcvCrcHi && crcLow == rcvCrcLow) {
            crcDiffers = false;
        }
        else {
            crcDiffers = true;
        }
        header[1] = crcHi;
        header[2] = crcLow;
        // With size 0 this is 0, the frame loop never runs and the method returns 0 after the
        // header exchange.
        final int totalframe = (size + this.FRAME_SIZE - 1) / this.FRAME_SIZE;
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + " size = " + size + ",totalframe=" + totalframe + ",rcvFrameno=" + rcvFrameno);
        // Size in bytes 3 to 6, big endian: 10000 is 0x00002710 and goes out as 0, 0, 39, 16. Only
        // the first 7 of the 20 header bytes are sent.
        header[3] = (byte)(size >> 24 & 0xFF);
        header[4] = (byte)(size >> 16 & 0xFF);
        header[5] = (byte)(size >> 8 & 0xFF);
        header[6] = (byte)(size & 0xFF);
        for (int j = 0; j < 7; ++j) {
            this.sendBuffer.add(header[j]);
        }
        communicationManagerBase.exchangeData(this.sendBuffer, 3000L, this);
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition block");
        final boolean block3 = this.sendOkCondition.block(3000L);
        this.sendOkCondition.close();
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition close");
        if (!block3 || this.sendFailed != 0) {
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "onSendOk not called,failed");
            this.sendBuffer.clear();
            this.receivedLen = 0;
            new SizeNotSentThread(this).start();
            return -1;
        }
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mDataReadCondition block");
        final boolean block4 = this.dataReadCondition.block(10000L);
        this.dataReadCondition.close();
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mDataReadCondition close");
        if (!block4) {
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "read data timeout");
            this.sendBuffer.clear();
            this.receivedLen = 0;
            new SizeReplyTimeoutThread(this).start();
            return -1;
        }
        // The header must be acknowledged with a reply starting with 6 before any data is sent.
        if (this.receiveBuffer[0] != 6) {
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "hand shake failed,tmprcv!=0x06");
            this.sendBuffer.clear();
            this.receivedLen = 0;
            new SizeHandshakeFailedThread(this).start();
            return -1;
        }
        try {
            // Fixed 100 ms pause before the first frame; an interrupt ends the download through a
            // helper thread.
            Thread.sleep(100L);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "downLoad IOException");
            this.sendBuffer.clear();
            this.receivedLen = 0;
            new FrameSleepInterruptedThread(this).start();
            return -1;
        }
        // One data block plus a 4-byte prefix: frame number high and low byte, a flag byte and a
        // zero byte.
        final byte[] dataBlock = new byte[1024];
        final byte[] packet = new byte[1028];
        int sendLeft = size;
        int frame = 0;
        int sendLen = 0;
        for (; frame < totalframe; ++frame) {
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "totalFrame=" + totalframe + ",rcvFrameno=" + rcvFrameno + ",i=" + frame);
            // Four passes per frame at offsets 0, 1024, 2048 and 3072. Data is read at sendLen,
            // not at the offset, so blocks continue from the previous frame without gaps.
            for (int offset = 0; offset < this.FRAME_SIZE; offset += this.BLOCK_SIZE) {
                int blockLen;
                // Takes a full block or whatever is left: with 10000 bytes, frame 2 copies 1024
                // and then 784 bytes, and its last two passes copy nothing.
                if (sendLeft > this.BLOCK_SIZE) {
                    blockLen = this.BLOCK_SIZE;
                }
                else {
                    blockLen = sendLeft;
                }
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + " h=" + 0 + ",sendLen=" + sendLen + ",sendLeft=" + sendLeft);
                int copied;
                for (copied = 0; copied < blockLen; ++copied) {
                    dataBlock[copied] = fileData[copied + sendLen];
                }
                sendLen += copied;
                sendLeft = size - sendLen;
                // With a matching CRC the device already holds the frames below rcvFrameno
                if ((crcDiffers || frame >= rcvFrameno) && copied > 0) {
                    // Frame number as two bytes, high first: frame 300 gives 1 and 44. Passes that
                    // copied nothing send no packet at all.
                    packet[0] = (byte)(frame / 256);
                    packet[1] = (byte)(frame % 256);
                    // 1 marks the last block of a frame or of the file
                    if (offset != 3072 && copied >= this.BLOCK_SIZE && sendLeft >= 1) {
                        // Continuation block: full, with data still left, and not in the last slot
                        // of the frame. With 10000 bytes, frame 2's first block leaves 784 bytes
                        // and gets 0, and its 784-byte second block gets 1.
                        packet[2] = 0;
                    }
                    else {
                        packet[2] = 1;
                    }
                    packet[3] = 0;
                    System.arraycopy(dataBlock, 0, packet, 4, copied);
                    this.sendBuffer.clear();
                    for (int n = 0; n < copied + 4; ++n) {
                        this.sendBuffer.add(packet[n]);
                    }
                    // Data packets wait only for send confirmation, using sendTimeout; no reply is
                    // read per packet.
                    communicationManagerBase.exchangeData(this.sendBuffer, (long)this.sendTimeout, this);
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition block");
                    final boolean block5 = this.sendOkCondition.block(this.sendTimeout);
                    this.sendOkCondition.close();
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition close");
                    if (!block5 || this.sendFailed != 0) {
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "onSendOk not called,failed");
                        this.sendBuffer.clear();
                        this.receivedLen = 0;
                        new FrameNotSentThread(this).start();
                        return -1;
                    }
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mDownLoadCondition block");
                }
            }
            // Progress is reported once per frame that was actually sent, after all of its blocks.
            if (crcDiffers || frame >= rcvFrameno) {
                // In package mode suspendTotal is frameCounter, the frames of sub files already
                // done, while suspendFrame is the frame number within the current sub file.
                if (this.unsMode) {
                    this.suspendFrame = frame;
                    this.suspendTotal = this.frameCounter;
                    new UnsProgressThread(this).start();
                }
                else {
                    this.suspendFrame = frame;
                    this.suspendTotal = totalframe;
                    new FileProgressThread(this).start();
                }
            }
        }
        if (frame == totalframe) {
            return 0;
        }
        return -1;
    }

    /**
     * Classifies the file from its first 16 bytes, then either sends a package's sub files one by
     * one or sends the file as one piece, and ends with the end marker. Before any data, a
     * three-byte command, 112 and a CRC, goes out with only its send confirmed. A package needs a
     * valid CRC at bytes 16 and 17 and a sub file table at offset 128. downloadByPath passes at
     * least 128 bytes, downloadWithOldProtocol at least 16.
     */
    private void handleFileBytes(final CommunicationManagerBase communicationManagerBase, final byte[] fileData, final DownloadCallback downloadCallback) {
        final int length = fileData.length;
        this.receivedLen = 0;
        for (int i = 0; i < this.receiveBuffer.length; ++i) {
            this.receiveBuffer[i] = 0;
        }
        int fileType = -1;
        final byte[] typeBytes = new byte[16];
        // The tag is read only for ordinary paths; NLP paths skip it and are sent as type 50.
        if (this.newLandFlag == 0) {
            for (int j = 0; j < 16; ++j) {
                typeBytes[j] = fileData[j];
            }
            try {
                // The tag is decoded as UTF-8 and searched with contains, first match wins: a tag
                // holding both PAR and FONT counts as PARA, and GM is tried only after every other
                // name.
                final String fileTypeString = new String(typeBytes, new String("UTF-8"));
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "fileTypeString=" + fileTypeString);
                if (fileTypeString.contains("CTRL")) {
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "file is CTRL file");
                    fileType = 0;
                }
                else if (fileTypeString.contains("USER")) {
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "file is USER file");
                    fileType = 1;
                }
                else if (fileTypeString.contains("PAR")) {
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "file is PARA file");
                    fileType = 2;
                }
                else if (fileTypeString.contains("LANDI-UNS")) {
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "file is UNS file");
                    fileType = 3;
                }
                else if (fileTypeString.contains("FONT")) {
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "file is FONT file");
                    fileType = 4;
                }
                else if (fileTypeString.contains("USCFG")) {
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "file is USCFG file");
                    fileType = 5;
                }
                else if (fileTypeString.contains("DBCFG")) {
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "file is DBCFG file");
                    fileType = 6;
                }
                else if (fileTypeString.contains("PMPT")) {
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "file is PROMPT file");
                    fileType = 7;
                }
                else if (fileTypeString.contains("BTFW")) {
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "file is BTFW file");
                    fileType = 8;
                }
                else if (fileTypeString.contains("GM")) {
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "file is GM file");
                    fileType = 9;
                }
                else {
                    BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "no surport type, set type=NO_SUPPORT, then download it to mPOS directly");
                    fileType = 51;
                }
            }
            catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "download:UnsupportedEncodingException");
            }
        }
        else if (this.newLandFlag == 1) {
            fileType = 50;
        }
        int fileNum;
        int filesDone;
        if (fileType == 3) {
            this.unsMode = true;
            // Package header: stored CRC low byte at 16 and high byte at 17, sub file count at
            // bytes 18 and 19, little endian; for example 0x03, 0x00 give 3 sub files.
            final byte unsCrcLow = fileData[16];
            final byte unsCrcHi = fileData[17];
            fileNum = (fileData[19] * 256 & 0xFF00) + (fileData[18] & 0xFF);
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "rawFileData[16]=" + fileData[16] + ",rawFileData[17]=" + fileData[17] + ",rawFileData[18]=" + fileData[18] + ",rawFileData[19]=" + fileData[19]);
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "((int)rawFileData[18])&0xff=" + (fileData[18] & 0xFF));
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "fileNum=" + fileNum);
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "uns_CRC16_hi=" + unsCrcHi + ",uns_CRC16_low=" + unsCrcLow);
            // The stored CRC covers everything from byte 18 to the end, the same layout
            // filterHardConfig writes; a mismatch stops the download before anything is sent.
            final byte[] crcData = new byte[length - 18];
            for (int k = 18; k < length; ++k) {
                crcData[k - 18] = fileData[k];
            }
            final short crc = new Crc16Calculator().calculate(crcData);
            final byte crcLow = (byte)(crc & 0xFF);
            final byte crcHi = (byte)(crc >> 8 & 0xFF);
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "cac_uns_CRC16_hi=" + (crcHi & 0xFF) + ",cac_uns_CRC16_low=" + (crcLow & 0xFF) + ",cac_uns_CRC16=" + (crc & 0xFFFF));
            if (crcLow != unsCrcLow || crcHi != unsCrcHi) {
                BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "uns CRC wrong");
                this.sendBuffer.clear();
                this.receivedLen = 0;
                new UnsCrcWrongThread(this).start();
                return;
            }
            // First pass over the table only checks each sub file's tag and totals its frames into
            // allFileFrames; nothing is sent yet, so an unknown tag stops the download before any
            // data goes out.
            this.allFileFrames = 0;
            this.frameCounter = 0;
            // Sub file headers start at offset 128, 32 bytes each: offset and length, little endian
            for (int k = 0; k < fileNum; ++k) {
                final int headOffset = k * 32;
                // Each table entry is 32 bytes from offset 128, with the sub file's offset in its
                // first four bytes and its length in the next four, both little endian. Sub file
                // 1's entry starts at 160.
                final int fileOffSet = (fileData[headOffset + 131] * 256 * 256 * 256 & 0xFF000000) + (fileData[headOffset + 130] * 256 * 256 & 0xFF0000) + (fileData[headOffset + 129] * 256 & 0xFF00) + (fileData[headOffset + 128] & 0xFF);
                int fileLen = (fileData[headOffset + 135] * 256 * 256 * 256 & 0xFF000000) + (fileData[headOffset + 134] * 256 * 256 & 0xFF0000) + (fileData[headOffset + 133] * 256 & 0xFF00) + (fileData[headOffset + 132] & 0xFF);
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "k=" + k + ",fileOffSet=" + fileOffSet + ",fileLen=" + fileLen);
                for (int n = 0; n < 16; ++n) {
                    typeBytes[n] = fileData[n + fileOffSet];
                }
                try {
                    final String subTypeString = new String(typeBytes, new String("UTF-8"));
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "k=" + k + ",fileTypeString=" + subTypeString);
                    if (subTypeString.contains("CTRL")) {
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "k=" + k + ",file is CTRL file");
                    }
                    else if (subTypeString.contains("USER")) {
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "k=" + k + ",file is USER file");
                    }
                    else if (subTypeString.contains("PAR")) {
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "k=" + k + ",file is PARA file");
                        // PARA sub files count as at most 8192 bytes, that is two frames, matching
                        // the cut made when they are sent.
                        if (fileLen > 8192) {
                            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "k=" + k + ",PARA file--fileLen=" + fileLen + ",set it to 8192");
                            fileLen = 8192;
                        }
                        else {
                            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "k=" + k + ",PARA file--fileLen=" + fileLen);
                        }
                    }
                    else if (subTypeString.contains("FONT")) {
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "k=" + k + ",file is FONT file");
                    }
                    else if (subTypeString.contains("USCFG")) {
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "k=" + k + ",file is USCFG file");
                    }
                    else if (subTypeString.contains("DBCFG")) {
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "k=" + k + ",file is DBCFG file");
                    }
                    else if (subTypeString.contains("PMPT")) {
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "k=" + k + ",file is PROMPT file");
                    }
                    else if (subTypeString.contains("BTFW")) {
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "k=" + k + ",file is BTFW file");
                    }
                    else if (subTypeString.contains("GM")) {
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "k=" + k + ",file is GM file");
                    }
                    else {
                        BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "k=" + k + ",no surport type--" + 0);
                        this.sendBuffer.clear();
                        this.receivedLen = 0;
                        new UnsSubFileTypeThread(this).start();
                        return;
                    }
                }
                catch (UnsupportedEncodingException ex2) {
                    ex2.printStackTrace();
                    BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "i=" + 0 + ",UnsupportedEncodingException--11");
                }
                final int singleFileTotalFrame = (fileLen + this.FRAME_SIZE - 1) / this.FRAME_SIZE;
                this.allFileFrames += singleFileTotalFrame;
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "k=" + k + ",fileLen=" + fileLen + ",singleFileTotalFrame=" + singleFileTotalFrame);
            }
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "AllFileTotalFrame=" + this.allFileFrames);
            this.sendBuffer.clear();
            // The package's stored CRC, high byte first, after the command byte 112; only the send
            // is confirmed, no reply is awaited.
            this.sendBuffer.add((byte)112);
            this.sendBuffer.add(unsCrcHi);
            this.sendBuffer.add(unsCrcLow);
            communicationManagerBase.exchangeData(this.sendBuffer, 3000L, this);
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition block");
            final boolean block = this.sendOkCondition.block(3000L);
            this.sendOkCondition.close();
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition close");
            if (!block || this.sendFailed != 0) {
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "onSendOk not called, failed");
                this.sendBuffer.clear();
                this.receivedLen = 0;
                new UnsCrcNotSentThread(this).start();
                return;
            }
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mDownLoadCondition block");
            // Second pass: re-reads each entry, copies the sub file out, classifies it again to
            // get its type and sends it with sendFileData. The first failure breaks the loop,
            // leaving filesDone below fileNum.
            for (filesDone = 0; filesDone < fileNum; ++filesDone) {
                final int headOffset = filesDone * 32;
                final int fileOffSet2 = (fileData[headOffset + 131] * 256 * 256 * 256 & 0xFF000000) + (fileData[headOffset + 130] * 256 * 256 & 0xFF0000) + (fileData[headOffset + 129] * 256 & 0xFF00) + (fileData[headOffset + 128] & 0xFF);
                int fileLen2 = (fileData[headOffset + 135] * 256 * 256 * 256 & 0xFF000000) + (fileData[headOffset + 134] * 256 * 256 & 0xFF0000) + (fileData[headOffset + 133] * 256 & 0xFF00) + (fileData[headOffset + 132] & 0xFF);
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "i=" + filesDone + ",fileOffSet=" + fileOffSet2 + ",fileLen=" + fileLen2);
                // Sized by the table length before any PARA cap; the cap applies only after the
                // tag is read.
                final byte[] subFile = new byte[fileLen2];
                for (int n = fileOffSet2; n < fileLen2 + fileOffSet2; ++n) {
                    subFile[n - fileOffSet2] = fileData[n];
                }
                for (int n = 0; n < 16; ++n) {
                    typeBytes[n] = subFile[n];
                }
                int subType = -1;
                try {
                    final String subTypeString = new String(typeBytes, new String("UTF-8"));
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "i=" + filesDone + ",fileTypeString=" + subTypeString);
                    if (subTypeString.contains("CTRL")) {
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "i=" + filesDone + ",file is CTRL file");
                        subType = 0;
                    }
                    else if (subTypeString.contains("USER")) {
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "i=" + filesDone + ",file is USER file");
                        subType = 1;
                    }
                    else if (subTypeString.contains("PAR")) {
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "i=" + filesDone + ",file is PARA file");
                        subType = 2;
                        if (fileLen2 > 8192) {
                            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "i=" + filesDone + ",PARA file--fileLen=" + fileLen2 + ",set it to 8192");
                            fileLen2 = 8192;
                        }
                        else {
                            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "i=" + filesDone + ",PARA file--fileLen=" + fileLen2);
                        }
                    }
                    else if (subTypeString.contains("FONT")) {
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "i=" + filesDone + ",file is FONT file");
                        subType = 4;
                    }
                    else if (subTypeString.contains("USCFG")) {
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "i=" + filesDone + ",file is USCFG file");
                        subType = 5;
                    }
                    else if (subTypeString.contains("DBCFG")) {
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "i=" + filesDone + ",file is DBCFG file");
                        subType = 6;
                    }
                    else if (subTypeString.contains("PMPT")) {
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "i=" + filesDone + ",file is PROMPT file");
                        subType = 7;
                    }
                    else if (subTypeString.contains("BTFW")) {
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "i=" + filesDone + ",file is BTFW file");
                        subType = 8;
                    }
                    else if (subTypeString.contains("GM")) {
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "i=" + filesDone + ",file is GM file");
                        subType = 9;
                    }
                    else {
                        BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "i=" + filesDone + ",no surport type--" + 0);
                        this.sendBuffer.clear();
                        this.receivedLen = 0;
                        new UnsSubFileSendTypeThread(this).start();
                        return;
                    }
                }
                catch (UnsupportedEncodingException ex3) {
                    ex3.printStackTrace();
                    BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "i=" + filesDone + ",UnsupportedEncodingException--11");
                }
                // For PARA only the first fileLen2 bytes go out: a 10000-byte sub file is sent as
                // its first 8192 bytes, two frames.
                if (subType == 2) {
                    final byte[] paraData = new byte[fileLen2];
                    for (int n = 0; n < fileLen2; ++n) {
                        paraData[n] = subFile[n];
                    }
                    if (this.sendFileData(communicationManagerBase, paraData, subType, fileLen2) != 0) {
                        break;
                    }
                }
                else if (this.sendFileData(communicationManagerBase, subFile, subType, fileLen2) != 0) {
                    break;
                }
                // Added only after a sub file was sent in full, so the next sub file's progress
                // starts from the frames already done.
                this.frameCounter += (fileLen2 + this.FRAME_SIZE - 1) / this.FRAME_SIZE;
            }
        }
        else {
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "not uns file");
            // Single file: the CRC of the whole content goes out with 112 before the data,
            // confirmed by send only.
            final short crc = new Crc16Calculator().calculate(fileData);
            final byte crcLow = (byte)(crc & 0xFF);
            final byte crcHi = (byte)(crc >> 8 & 0xFF);
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "0x70+crc-- data_CRC16 = " + (crc & 0xFFFF) + ",data_CRC16_hi=" + (crcHi & 0xFF) + ",data_CRC16_low=" + (crcLow & 0xFF));
            this.sendBuffer.clear();
            this.sendBuffer.add((byte)112);
            this.sendBuffer.add(crcHi);
            this.sendBuffer.add(crcLow);
            communicationManagerBase.exchangeData(this.sendBuffer, 3000L, this);
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition block");
            final boolean block2 = this.sendOkCondition.block(3000L);
            this.sendOkCondition.close();
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition close");
            if (!block2 || this.sendFailed != 0) {
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "onSendOk not called, failed-");
                this.sendBuffer.clear();
                this.receivedLen = 0;
                new FileCrcNotSentThread(this).start();
                return;
            }
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mDownLoadCondition block");
            // Reset so progress counts against this file's own frame total, not leftovers from an
            // earlier package.
            this.frameCounter = 0;
            this.unsMode = false;
            if (fileType == 2) {
                // PARA files are cut to 8192 bytes: 20000 bytes give paraLen 8192 and 2 frames,
                // while 3000 bytes give paraLen 3000 and 1 frame.
                int paraLen = 8192;
                if (length > 8192) {
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "PARA file--size=" + length + ",set it to 8192");
                }
                else {
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "PARA file--fileLen=" + length);
                    paraLen = length;
                }
                this.allFileFrames = (paraLen + this.FRAME_SIZE - 1) / this.FRAME_SIZE;
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "AllFileTotalFrame=" + this.allFileFrames);
                final byte[] paraData = new byte[paraLen];
                for (int n = 0; n < paraLen; ++n) {
                    paraData[n] = fileData[n];
                }
                // A single file counts as one file, so filesDone 1 means success and 0 means
                // sendFileData failed.
                fileNum = 1;
                if (this.sendFileData(communicationManagerBase, paraData, fileType, paraLen) == 0) {
                    filesDone = 1;
                }
                else {
                    filesDone = 0;
                }
            }
            else {
                fileNum = 1;
                this.allFileFrames = (length + this.FRAME_SIZE - 1) / this.FRAME_SIZE;
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "AllFileTotalFrame=" + this.allFileFrames);
                if (this.sendFileData(communicationManagerBase, fileData, fileType, length) == 0) {
                    filesDone = 1;
                }
                else {
                    filesDone = 0;
                }
            }
        }
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "fileNum=" + fileNum + ",i=" + filesDone);
        // All files sent, so the end marker follows. Success here only needs the marker's send
        // confirmation; no reply is read, unlike in downloadWithNewProtocol.
        if (filesDone == fileNum) {
            this.sendBuffer.clear();
            for (int n = 0; n < this.idleMarker.length; ++n) {
                this.sendBuffer.add(this.idleMarker[n]);
            }
            communicationManagerBase.exchangeData(this.sendBuffer, 3000L, this);
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition block");
            final boolean block3 = this.sendOkCondition.block(3000L);
            this.sendOkCondition.close();
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition close");
            if (block3 && this.sendFailed == 0) {
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mDownLoadCondition block");
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "Download successful");
                this.sendBuffer.clear();
                this.receivedLen = 0;
                new DownloadSuccessThread(this).start();
                // closeResource is called only on this success path.
                communicationManagerBase.closeResource();
                return;
            }
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "onSendOk not called, failed");
            this.sendBuffer.clear();
            this.receivedLen = 0;
            new EndMarkerNotSentThread(this).start();
        }
        else {
            // No helper thread here: whichever sendFileData call failed has already started one.
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "Download failed--" + filesDone + " files downloaded");
            this.sendBuffer.clear();
            this.receivedLen = 0;
        }
    }

    // Returns the file content, or a single byte: 1 when the file is missing, 2 on a read error
    private byte[] readFileBytes(final String path) {
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "filePath=" + path);
        final FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(path);
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "downLoad FileNotFoundException--1");
            return new byte[] { 1 };
        }
        final int available;
        try {
            // available() is used as the file size; a read that returns fewer bytes is treated
            // below as a read error with code 2.
            available = fileInputStream.available();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "downLoad IOException--1");
            try {
                fileInputStream.close();
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
            return new byte[] { 2 };
        }
        final byte[] content = new byte[available];
        final int read;
        try {
            read = fileInputStream.read(content);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "is.read failed--IOException--");
            try {
                fileInputStream.close();
            }
            catch (IOException ex3) {
                ex3.printStackTrace();
            }
            return new byte[] { 2 };
        }
        // A short read is reported the same way as an IOException, code 2.
        if (read != available) {
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + " file size!=readLen,size=" + available + ",readLen=" + read);
            try {
                fileInputStream.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            return new byte[] { 2 };
        }
        try {
            fileInputStream.close();
            return content;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + " is.close() failed--IOException--");
            return new byte[] { 2 };
        }
    }

    // Keeps only the sub files whose name matches the hardware config; returns { 1 } when none matches
    private byte[] filterHardConfig(final byte[] fileData, final String config) {
        BluetoothLog.debug("download", String.valueOf(LogUtils.prefix()) + "config=" + config);
        final int length = fileData.length;
        // Sub file count, little endian at bytes 18 and 19, the same field handleFileBytes reads.
        final int fileNum2 = (fileData[18] & 0xFF) | (fileData[19] & 0xFF & 0xFF) << 8;
        BluetoothLog.debug("download", String.valueOf(LogUtils.prefix()) + "readLen=" + length + ",fileNum2=" + fileNum2);
        // Both work buffers have the input's size. The first 128 header bytes are copied as they
        // are; the count and CRC inside them are rewritten later.
        final byte[] newFileData = new byte[length];
        final byte[] subFilesData = new byte[length];
        System.arraycopy(fileData, 0, newFileData, 0, 128);
        String strcfg;
        int nameLen;
        // The config decides the name to look for and its length: H1S1 and H2S2 match a 4-byte
        // name equal to those letters, while an H3S3 config carries its name from character 5 on,
        // padded with a space to 3 characters. For example H3S3-AB gives AB followed by a space.
        if (config.contains("H1S1")) {
            strcfg = "H1S1";
            nameLen = 4;
        }
        else if (config.contains("H2S2")) {
            strcfg = "H2S2";
            nameLen = 4;
        }
        else {
            if (!config.contains("H3S3")) {
                BluetoothLog.debug("download", String.valueOf(LogUtils.prefix()) + "the parameter config is illegal");
                return new byte[] { 1 };
            }
            // Fewer than 7 characters would leave under 2 characters after position 5.
            if (config.length() < 7) {
                BluetoothLog.debug("download", String.valueOf(LogUtils.prefix()) + "the parameter config is illegal--config.length()<7");
                return new byte[] { 1 };
            }
            strcfg = config.substring(5);
            if (strcfg.length() < 3) {
                strcfg = String.valueOf(strcfg) + " ";
            }
            nameLen = 3;
        }
        BluetoothLog.debug("download", String.valueOf(LogUtils.prefix()) + "strcfg=" + strcfg);
        final byte[] nameBytes = new byte[nameLen];
        int subFileNum = 0;
        // headPos walks the rebuilt table from 128 in steps of 32; subFilesLen is both the running
        // length of kept data and the next kept sub file's offset within that data.
        int headPos = 128;
        int subFilesLen = 0;
        for (int i = 0; i < fileNum2; ++i) {
            final int subFileHead = 128 + i * 32;
            BluetoothLog.debug("download", String.valueOf(LogUtils.prefix()) + "subFileHead=" + subFileHead);
            final int addr = (fileData[subFileHead + 3] & 0xFF & 0xFF) << 24 | (fileData[subFileHead + 2] & 0xFF) << 16 | (fileData[subFileHead + 1] & 0xFF) << 8 | (fileData[subFileHead] & 0xFF);
            BluetoothLog.debug("download", String.valueOf(LogUtils.prefix()) + "addr=" + addr);
            final int singleFileLen = (fileData[subFileHead + 7] & 0xFF & 0xFF) << 24 | (fileData[subFileHead + 6] & 0xFF) << 16 | (fileData[subFileHead + 5] & 0xFF) << 8 | (fileData[subFileHead + 4] & 0xFF);
            BluetoothLog.debug("download", String.valueOf(LogUtils.prefix()) + "singleFileLen=" + singleFileLen);
            // The name sits 5 bytes into the sub file for exactly "H1S1"/"H2S2", 48 bytes in otherwise
            System.arraycopy(fileData, config.compareTo("H1S1") != 0 && config.compareTo("H2S2") != 0 ? addr + 48 : addr + 5, nameBytes, 0, nameLen);
            try {
                final String strFileName = new String(nameBytes, new String("UTF-8"));
                BluetoothLog.debug("download", String.valueOf(LogUtils.prefix()) + "strFileName=" + strFileName + ".");
                if (strFileName.compareTo(strcfg) == 0) {
                    // The kept entry is copied whole, then its first four bytes are overwritten;
                    // bytes 4 to 7, the length, stay as they were.
                    System.arraycopy(fileData, subFileHead, newFileData, headPos, 32);
                    // The first four header bytes get the offset within the collected sub file data
                    for (int j = 0; j < 4; ++j) {
                        newFileData[headPos] = (byte)(subFilesLen >> j * 8 & 0xFF);
                        ++headPos;
                    }
                    // Skips the rest of the 32-byte entry, leaving headPos at the next slot.
                    headPos += 28;
                    System.arraycopy(fileData, addr, subFilesData, subFilesLen, singleFileLen);
                    subFilesLen += singleFileLen;
                    ++subFileNum;
                }
            }
            catch (UnsupportedEncodingException ex) {
                BluetoothLog.debug("download", String.valueOf(LogUtils.prefix()) + "get hardconfig UnsupportedEncodingException");
                ex.printStackTrace();
            }
        }
        // No sub file matched: returns the same one-byte form as a missing file, which
        // downloadByPath reads as no match.
        if (subFileNum < 1) {
            BluetoothLog.debug("download", String.valueOf(LogUtils.prefix()) + "not find bin files");
            return new byte[] { 1 };
        }
        newFileData[18] = (byte)(subFileNum & 0xFF);
        newFileData[19] = (byte)(subFileNum >> 8 & 0xFF);
        BluetoothLog.debug("download", String.valueOf(LogUtils.prefix()) + "subFileNum=" + subFileNum + ",newFileData[18]=" + newFileData[18] + ",newFileData[19]=" + newFileData[19]);
        // Data goes right after the last kept entry, at 128 + 32 × subFileNum, which is why each
        // offset is shifted by that amount below. With two kept sub files of 5000 and 3000 bytes,
        // data starts at 192, the offsets become 192 and 5192, and the result is 8192 bytes long.
        System.arraycopy(subFilesData, 0, newFileData, headPos, subFilesLen);
        final int newLength = headPos + subFilesLen;
        BluetoothLog.debug("download", String.valueOf(LogUtils.prefix()) + "subFilesLen=" + subFilesLen);
        // Shift each kept offset past the rebuilt header table
        for (int k = 0; k < subFileNum; ++k) {
            final int head = 128 + k * 32;
            final int oldAddr = (newFileData[head + 3] & 0xFF & 0xFF) << 24 | (newFileData[head + 2] & 0xFF) << 16 | (newFileData[head + 1] & 0xFF) << 8 | (newFileData[head] & 0xFF);
            final int subfileLen = (newFileData[head + 7] & 0xFF & 0xFF) << 24 | (newFileData[head + 6] & 0xFF) << 16 | (newFileData[head + 5] & 0xFF) << 8 | (newFileData[head + 4] & 0xFF);
            final int newAddr = oldAddr + (32 * subFileNum + 128);
            BluetoothLog.debug("download", String.valueOf(LogUtils.prefix()) + "addr=" + newAddr + ",subfileLen=" + subfileLen);
            newFileData[head + 3] = (byte)(newAddr >> 24 & 0xFF);
            newFileData[head + 2] = (byte)(newAddr >> 16 & 0xFF);
            newFileData[head + 1] = (byte)(newAddr >> 8 & 0xFF);
            newFileData[head] = (byte)(newAddr & 0xFF);
        }
        // New CRC over bytes 18 to the end, stored low byte at 16 and high at 17, so the package
        // check in handleFileBytes passes on the rebuilt data.
        final byte[] crcData = new byte[newLength - 18];
        System.arraycopy(newFileData, 18, crcData, 0, crcData.length);
        final short crc = new Crc16Calculator().calculate(crcData);
        newFileData[16] = (byte)(crc & 0xFF);
        newFileData[17] = (byte)(crc >> 8 & 0xFF);
        // Trimmed copy, since the work buffer can be longer than the rebuilt content.
        final byte[] result = new byte[newLength];
        System.arraycopy(newFileData, 0, result, 0, newLength);
        return result;
    }

    /**
     * Drops pending messages of code 0, quits the receive looper and clears handler, so callbacks
     * arriving afterwards find handler null and are dropped. A second call sees null and does
     * nothing.
     */
    private void stopReceiveThread() {
        if (this.handler != null) {
            this.handler.removeMessages(0);
            this.handler.getLooper().quit();
            this.handler = null;
            this.receiveThread = null;
        }
    }

    /**
     * Four-argument path: reads the file, requires at least 128 bytes, keeps the sub files
     * matching hardConfig and hands the rebuilt data to handleFileBytes. Every file, NLP paths
     * included, goes through filterHardConfig and so must have the package layout.
     */
    private void downloadByPath(final CommunicationManagerBase communicationManagerBase, final String path, final DownloadCallback downloadCallback, final String hardConfig) {
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "filePath=" + path);
        this.newLandFlag = 0;
        this.downloadCallback = downloadCallback;
        if (path.endsWith("NLP") || path.endsWith("nlp")) {
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "newLand download--0");
            this.newLandFlag = 1;
        }
        final byte[] fileBytes = this.readFileBytes(path);
        final int length = fileBytes.length;
        // Any one-byte result is taken as the failure form of readFileBytes; a one-byte file
        // holding some other value passes neither test below and nothing further happens.
        if (length == 1) {
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "downLoad FileNotFoundException");
            if (fileBytes[0] == 1) {
                new ConfigFileNotFoundThread(this).start();
            }
            else if (fileBytes[0] == 2) {
                new ConfigFileReadFailedThread(this).start();
            }
        }
        else if (length < 128) {
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "fileLen<128, no surport this file");
            new ConfigFileTooShortThread(this).start();
        }
        else {
            final byte[] filtered = this.filterHardConfig(fileBytes, hardConfig);
            if (filtered.length == 1 && filtered[0] == 1) {
                BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "NOT_FIND_MATCH_FILE");
                new ConfigNoMatchThread(this).start();
            }
            else {
                this.handleFileBytes(communicationManagerBase, filtered, downloadCallback);
            }
        }
    }

    /**
     * Sends a package file as one stream: optional buffer clear, a 7-byte header answered with the
     * device's CRC and frame number, a start command, the frames, then the end marker, whose reply
     * decides success. Only files with the package tag are accepted. It reads the file itself and
     * checks for a suspend request before each block.
     */
    private void downloadWithNewProtocol(final CommunicationManagerBase communicationManagerBase, final String path, final DownloadCallback downloadCallback) {
        this.downloadCallback = downloadCallback;
        this.receivedLen = 0;
        for (int i = 0; i < this.receiveBuffer.length; ++i) {
            this.receiveBuffer[i] = 0;
        }
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "filePath=" + path);
        final FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(path);
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "downLoad FileNotFoundException--1");
            this.sendBuffer.clear();
            this.receivedLen = 0;
            new UnsFileNotFoundThread(this).start();
            return;
        }
        final int size;
        try {
            size = fileInputStream.available();
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "downLoad IOException--1");
            this.sendBuffer.clear();
            this.receivedLen = 0;
            try {
                fileInputStream.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            new UnsFileSizeFailedThread(this).start();
            return;
        }
        final byte[] fileData = new byte[size];
        final int read;
        try {
            read = fileInputStream.read(fileData);
        }
        catch (IOException ex3) {
            ex3.printStackTrace();
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "is.read failed--IOException--");
            this.sendBuffer.clear();
            this.receivedLen = 0;
            try {
                fileInputStream.close();
            }
            catch (IOException ex4) {
                ex4.printStackTrace();
            }
            new UnsFileReadFailedThread(this).start();
            return;
        }
        if (read != size) {
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "file size!=readLen,size=" + size + ",readLen=" + read);
            this.sendBuffer.clear();
            this.receivedLen = 0;
            try {
                fileInputStream.close();
            }
            catch (IOException ex5) {
                ex5.printStackTrace();
            }
            new UnsFileLengthMismatchThread(this).start();
            return;
        }
        // Too short to hold the 16-byte tag; checked only after the full read matched the size.
        if (read < 16) {
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "fileLen<16, no surport this file");
            this.sendBuffer.clear();
            this.receivedLen = 0;
            try {
                fileInputStream.close();
            }
            catch (IOException ex6) {
                ex6.printStackTrace();
            }
            new UnsFileTooShortThread(this).start();
            return;
        }
        try {
            fileInputStream.close();
        }
        catch (IOException ex7) {
            ex7.printStackTrace();
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "is.close() failed--IOException--11--");
            this.sendBuffer.clear();
            this.receivedLen = 0;
            new UnsFileCloseFailedThread(this).start();
            return;
        }
        final byte[] typeBytes = new byte[16];
        for (int j = 0; j < 16; ++j) {
            typeBytes[j] = fileData[j];
        }
        try {
            final String fileTypeString = new String(typeBytes, new String("UTF-8"));
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "fileTypeString=" + fileTypeString);
            if (fileTypeString.contains("LANDI-UNS")) {
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "file is UNS file");
            }
            else {
                BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "no surport type");
                this.sendBuffer.clear();
                this.receivedLen = 0;
                new NotUnsFileThread(this).start();
                return;
            }
        }
        catch (UnsupportedEncodingException ex8) {
            ex8.printStackTrace();
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "UnsupportedEncodingException");
        }
        // Only during downLoadClear: two bytes, 48 and 67, go out and the reply must start with 48
        // and 5. Every failure here also clears the flag.
        if (this.clearBufferFlag) {
            BluetoothLog.debug("download", String.valueOf(LogUtils.prefix()) + "clear device buffer");
            this.sendBuffer.clear();
            this.sendBuffer.add((byte)48);
            this.sendBuffer.add((byte)67);
            this.receivedLen = 0;
            for (int k = 0; k < this.receiveBuffer.length; ++k) {
                this.receiveBuffer[k] = 0;
            }
            communicationManagerBase.exchangeData(this.sendBuffer, 3000L, this);
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition block");
            final boolean block = this.sendOkCondition.block(3000L);
            this.sendOkCondition.close();
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition close");
            if (!block || this.sendFailed != 0) {
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "onSendOk not called, failed");
                this.sendBuffer.clear();
                this.receivedLen = 0;
                this.clearBufferFlag = false;
                new ClearBufferNotSentThread(this).start();
                return;
            }
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mDataReadCondition block");
            final boolean block2 = this.dataReadCondition.block(10000L);
            this.dataReadCondition.close();
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mDataReadCondition close");
            if (!block2) {
                BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "read data timeout");
                this.sendBuffer.clear();
                this.receivedLen = 0;
                this.clearBufferFlag = false;
                new ClearBufferTimeoutThread(this).start();
                return;
            }
            if (this.receiveBuffer[0] != 48 || this.receiveBuffer[1] != 5) {
                BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "clear device buf failed");
                this.sendBuffer.clear();
                this.receivedLen = 0;
                this.clearBufferFlag = false;
                new ClearBufferFailedThread(this).start();
                return;
            }
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "clear device buf successful");
        }
        // CRC of the whole file as read; the CRC stored at bytes 16 and 17 is not used on this
        // path.
        final short crc = new Crc16Calculator().calculate(fileData);
        final byte crcLow = (byte)(crc & 0xFF);
        final byte crcHi = (byte)(crc >> 8 & 0xFF);
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "cac_uns_CRC16_hi=" + (crcHi & 0xFF) + ",cac_uns_CRC16_low=" + (crcLow & 0xFF) + ",cac_uns_CRC16=" + (crc & 0xFFFF));
        final int totalFrame = (size + this.FRAME_SIZE - 1) / this.FRAME_SIZE;
        final byte[] header = new byte[20];
        // Header: 112, CRC high and low, then the size big endian; 7 of the 20 bytes are sent.
        header[0] = 112;
        header[1] = crcHi;
        header[2] = crcLow;
        header[3] = (byte)(size >> 24 & 0xFF);
        header[4] = (byte)(size >> 16 & 0xFF);
        header[5] = (byte)(size >> 8 & 0xFF);
        header[6] = (byte)(size & 0xFF);
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "size=" + size + ",data[3]=" + (header[3] & 0xFF) + ",data[4]=" + (header[4] & 0xFF) + ",data[5]=" + (header[5] & 0xFF) + ",data[6]=" + (header[6] & 0xFF));
        this.sendBuffer.clear();
        for (int l = 0; l < 7; ++l) {
            this.sendBuffer.add(header[l]);
        }
        this.receivedLen = 0;
        for (int n = 0; n < this.receiveBuffer.length; ++n) {
            this.receiveBuffer[n] = 0;
        }
        communicationManagerBase.exchangeData(this.sendBuffer, 3000L, this);
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition block");
        final boolean block3 = this.sendOkCondition.block(3000L);
        this.sendOkCondition.close();
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition close");
        if (!block3 || this.sendFailed != 0) {
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "onSendOk not called,failed");
            this.sendBuffer.clear();
            this.receivedLen = 0;
            new UnsHeaderNotSentThread(this).start();
            return;
        }
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mDataReadCondition block");
        final boolean block4 = this.dataReadCondition.block(10000L);
        this.dataReadCondition.close();
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mDataReadCondition close");
        if (!block4) {
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "read data timeout");
            this.sendBuffer.clear();
            this.receivedLen = 0;
            new UnsHeaderTimeoutThread(this).start();
            return;
        }
        // The reply must echo 112 and then carry the device's CRC and frame number, read as in
        // sendFileData.
        if (this.receiveBuffer[0] != 112) {
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "hand shake failed,tmprcv!=0x70");
            this.sendBuffer.clear();
            this.receivedLen = 0;
            new UnsHeaderHandshakeFailedThread(this).start();
            return;
        }
        final byte rcvCrcHi = this.receiveBuffer[1];
        final byte rcvCrcLow = this.receiveBuffer[2];
        int rcvFrameno = (this.receiveBuffer[3] * 256 & 0xFF00) + (this.receiveBuffer[4] & 0xFF);
        if (rcvFrameno == 65535) {
            rcvFrameno = 0;
        }
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + " rcv_CRC16_hi = " + rcvCrcHi + ",rcv_CRC16_low=" + rcvCrcLow + ",rcvFrameno=" + rcvFrameno);
        boolean crcDiffers;
        if (crcHi == rcvCrcHi && crcLow == rcvCrcLow) {
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + " receive crc==send crc");
            crcDiffers = false;
        }
        else {
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + " receive crc!=send crc");
            crcDiffers = true;
        }
        // Start command 6, 66; the reply must repeat both bytes before any data is sent.
        this.sendBuffer.clear();
        this.sendBuffer.add((byte)6);
        this.sendBuffer.add((byte)66);
        this.receivedLen = 0;
        for (int n = 0; n < this.receiveBuffer.length; ++n) {
            this.receiveBuffer[n] = 0;
        }
        communicationManagerBase.exchangeData(this.sendBuffer, 3000L, this);
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition block");
        final boolean block5 = this.sendOkCondition.block(3000L);
        this.sendOkCondition.close();
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition close");
        if (!block5 || this.sendFailed != 0) {
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "onSendOk not called, failed");
            this.sendBuffer.clear();
            this.receivedLen = 0;
            new UnsStartNotSentThread(this).start();
            return;
        }
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mDataReadCondition block");
        final boolean block6 = this.dataReadCondition.block(10000L);
        this.dataReadCondition.close();
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mDataReadCondition close");
        if (!block6) {
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "read data timeout");
            this.sendBuffer.clear();
            this.receivedLen = 0;
            new UnsStartTimeoutThread(this).start();
            return;
        }
        if (this.receiveBuffer[0] != 6 || this.receiveBuffer[1] != 66) {
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B");
            this.sendBuffer.clear();
            this.receivedLen = 0;
            new UnsStartHandshakeFailedThread(this).start();
            return;
        }
        try {
            Thread.sleep(100L);
        }
        catch (InterruptedException ex9) {
            ex9.printStackTrace();
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "downLoad IOException");
            this.sendBuffer.clear();
            this.receivedLen = 0;
            new UnsStartSleepInterruptedThread(this).start();
            return;
        }
        final byte[] dataBlock = new byte[1024];
        final byte[] packet = new byte[1028];
        int frame = 0;
        int sendLen = 0;
        int sendLeft = size;
        for (; frame < totalFrame; ++frame) {
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "totalFrame=" + totalFrame + ",rcvFrameno=" + rcvFrameno + ",i=" + frame);
            for (int offset = 0; offset < this.FRAME_SIZE; offset += this.BLOCK_SIZE) {
                // A suspend request is acted on at a block boundary: the suspend exchange runs,
                // its outcome starts one of two threads, the flag is cleared and the download ends
                // without the end marker.
                if (this.suspendFlag) {
                    if (this.downLoadSuspend(communicationManagerBase) == 0) {
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + " downLoadSuspend ok");
                        new SuspendOkThread(this).start();
                    }
                    else {
                        BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "downLoadSuspend failed");
                        new SuspendFailedThread(this).start();
                    }
                    this.sendBuffer.clear();
                    this.receivedLen = 0;
                    this.suspendFlag = false;
                    return;
                }
                int blockLen;
                if (sendLeft > this.BLOCK_SIZE) {
                    blockLen = this.BLOCK_SIZE;
                }
                else {
                    blockLen = sendLeft;
                }
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "h=" + 0 + ",sendLen=" + sendLen + ",sendLeft=" + sendLeft);
                int copied;
                for (copied = 0; copied < blockLen; ++copied) {
                    dataBlock[copied] = fileData[copied + sendLen];
                }
                sendLen += copied;
                sendLeft = size - sendLen;
                // With a matching CRC the device already holds the frames below rcvFrameno
                if (crcDiffers || frame >= rcvFrameno) {
                    packet[0] = (byte)(frame / 256);
                    packet[1] = (byte)(frame % 256);
                    // 0x80 marks the last block of a frame or of the file
                    if (offset != 3072 && copied >= this.BLOCK_SIZE) {
                        packet[2] = 0;
                    }
                    else {
                        packet[2] = Byte.MIN_VALUE;
                    }
                    packet[3] = 0;
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "sendData[2]=" + packet[2] + ",sendData[3]=" + packet[3] + ",realsize=" + copied);
                    System.arraycopy(dataBlock, 0, packet, 4, copied);
                    this.sendBuffer.clear();
                    for (int n = 0; n < copied + 4; ++n) {
                        this.sendBuffer.add(packet[n]);
                    }
                    communicationManagerBase.exchangeData(this.sendBuffer, (long)this.sendTimeout, this);
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition block");
                    final boolean block7 = this.sendOkCondition.block(this.sendTimeout);
                    this.sendOkCondition.close();
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition close");
                    if (!block7 || this.sendFailed != 0) {
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "onSendOk not called, failed");
                        this.sendBuffer.clear();
                        this.receivedLen = 0;
                        new UnsFrameNotSentThread(this).start();
                        return;
                    }
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mDownLoadCondition block");
                    // 30 ms pause after each sent packet; sendFileData sends its packets without a
                    // pause.
                    try {
                        Thread.sleep(30L);
                    }
                    catch (InterruptedException ex10) {
                        ex10.printStackTrace();
                        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "downLoad IOException");
                        this.sendBuffer.clear();
                        this.receivedLen = 0;
                        new UnsFrameSleepInterruptedThread(this).start();
                        return;
                    }
                }
            }
            // suspendTotal is the full frame count here, since this path has no package mode.
            if (crcDiffers || frame >= rcvFrameno) {
                this.suspendFrame = frame;
                this.suspendTotal = totalFrame;
                new UnsFrameProgressThread(this).start();
            }
        }
        if (frame == totalFrame) {
            this.sendBuffer.clear();
            for (int n = 0; n < this.idleMarker.length; ++n) {
                this.sendBuffer.add(this.idleMarker[n]);
            }
            this.receivedLen = 0;
            for (int n = 0; n < this.receiveBuffer.length; ++n) {
                this.receiveBuffer[n] = 0;
            }
            // The device checks the whole file before it answers, so the wait grows with the size
            final long timeout = (long)(size * 0.04) + 6000L;
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "size=" + size + ",timeout=" + timeout);
            communicationManagerBase.exchangeData(this.sendBuffer, 3000L, this);
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition block");
            final boolean block8 = this.sendOkCondition.block(3000L);
            this.sendOkCondition.close();
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition close");
            if (!block8 || this.sendFailed != 0) {
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "onSendOk not called, failed");
                this.sendBuffer.clear();
                this.receivedLen = 0;
                new UnsEndNotSentThread(this).start();
                return;
            }
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mDownLoadCondition block");
            // Waits timeout plus 5 ms: 100000 bytes give 4000 + 6000 = 10000 ms, so up to 10005
            // ms. A reply of 96 and 5 means success and leads to closeResource.
            final boolean block9 = this.dataReadCondition.block(timeout + 5L);
            this.dataReadCondition.close();
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mDownLoadCondition close");
            if (block9) {
                if (this.receiveBuffer[0] == 96 && this.receiveBuffer[1] == 5) {
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "Download successful");
                    this.sendBuffer.clear();
                    this.receivedLen = 0;
                    new UnsDownloadSuccessThread(this).start();
                    communicationManagerBase.closeResource();
                }
                else {
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05");
                    this.sendBuffer.clear();
                    this.receivedLen = 0;
                    new UnsDownloadFailedThread(this).start();
                }
            }
            else {
                BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "DOWNLOAD_TIMEOUT");
                this.sendBuffer.clear();
                this.receivedLen = 0;
                new UnsDownloadTimeoutThread(this).start();
            }
        }
        else {
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "Download failed--" + frame + " files downloaded");
            this.sendBuffer.clear();
            this.receivedLen = 0;
            new UnsFramesIncompleteThread(this).start();
        }
    }

    /**
     * Three-argument old path: reads the file, requires 16 bytes for the tag and passes it
     * unfiltered to handleFileBytes.
     */
    private void downloadWithOldProtocol(final CommunicationManagerBase communicationManagerBase, final String path, final DownloadCallback downloadCallback) {
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "filePath=" + path);
        this.newLandFlag = 0;
        this.downloadCallback = downloadCallback;
        if (path.endsWith("NLP") || path.endsWith("nlp")) {
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "newLand download--0");
            this.newLandFlag = 1;
        }
        final byte[] fileBytes = this.readFileBytes(path);
        final int length = fileBytes.length;
        if (length == 1) {
            BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "downLoad FileNotFoundException");
            if (fileBytes[0] == 1) {
                new FileNotFoundThread(this).start();
            }
            else if (fileBytes[0] == 2) {
                new FileReadFailedThread(this).start();
            }
        }
        else if (length < 16) {
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "fileLen<16, no surport this file");
            new FileTooShortThread(this).start();
        }
        else {
            this.handleFileBytes(communicationManagerBase, fileBytes, downloadCallback);
        }
    }

    /**
     * Only sets the flag; it takes effect solely in downloadWithNewProtocol, at its next block.
     */
    public void downloadSuspend() {
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "set bDownloadSuspend = true");
        this.suspendFlag = true;
    }

    /**
     * Runs a full three-argument download with clearBufferFlag set, then clears it. The flag
     * changes only downloadWithNewProtocol, so it has no effect when the old path is chosen.
     */
    public void downLoadClear(final CommunicationManagerBase communicationManagerBase, final String path, final DownloadCallback downloadCallback) {
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "set bDownloadClear = true");
        this.clearBufferFlag = true;
        this.downLoad(communicationManagerBase, path, downloadCallback);
        this.clearBufferFlag = false;
    }

    /**
     * Checks the connection and that getCommunicationMode() is 1, sets sendTimeout by channel,
     * resets sendFailed, creates fresh condition variables and starts the receive thread, then
     * downloads with hardware filtering and stops the thread. Failures before the thread exists
     * start a helper thread.
     */
    public void downLoad(final CommunicationManagerBase communicationManagerBase, final String path, final DownloadCallback downloadCallback, final String hardConfig) {
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "downLoad(mManager, path, dlCB, hardcfg) begin");
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "filePath=" + path + ",hardcfg=" + hardConfig);
        this.downloadCallback = downloadCallback;
        if (!communicationManagerBase.isConnected()) {
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "device is not open");
            new ConfigDeviceNotOpenThread(this).start();
        }
        else if (communicationManagerBase.getCommunicationMode() != 1) {
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "Communication Mode is not MODE_DUPLEX");
            new ConfigModeNotDuplexThread(this).start();
        }
        else {
            if (communicationManagerBase.getDeviceCommunicationChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
                this.sendTimeout = 25000;
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "sendTimeout=" + this.sendTimeout);
            }
            else {
                this.sendTimeout = 3000;
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "sendTimeout=" + this.sendTimeout);
            }
            // Cleared per download, since a failure left from an earlier download would fail every
            // send check.
            this.sendFailed = 0;
            this.dataReadCondition = new ConditionVariable();
            this.sendOkCondition = new ConditionVariable();
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "creat receiveDataThread");
            (this.receiveThread = new LooperThread(this)).start();
            // Blocks until the receive thread opens its ready condition, so no exchange starts
            // before it runs.
            this.receiveThread.ready.block();
            if (!this.bAbroadVersion) {
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "bAbroadVersion=false,old protocal");
                this.downloadByPath(communicationManagerBase, path, downloadCallback, hardConfig);
                this.stopReceiveThread();
            }
            else {
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "no support");
                this.stopReceiveThread();
            }
        }
    }

    /**
     * Same setup as the four-argument form, without filtering; with bAbroadVersion set it first
     * sends a one-byte probe to choose the protocol.
     */
    public void downLoad(final CommunicationManagerBase communicationManagerBase, final String path, final DownloadCallback downloadCallback) {
        BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "downLoad(mManager, path, dlCB) begin");
        this.downloadCallback = downloadCallback;
        if (!communicationManagerBase.isConnected()) {
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "device is not open");
            new DeviceNotOpenThread(this).start();
        }
        else if (communicationManagerBase.getCommunicationMode() != 1) {
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "Communication Mode is not MODE_DUPLEX");
            new ModeNotDuplexThread(this).start();
        }
        else {
            if (communicationManagerBase.getDeviceCommunicationChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
                this.sendTimeout = 25000;
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "sendTimeout=" + this.sendTimeout);
            }
            else {
                this.sendTimeout = 3000;
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "sendTimeout=" + this.sendTimeout);
            }
            this.sendFailed = 0;
            this.dataReadCondition = new ConditionVariable();
            this.sendOkCondition = new ConditionVariable();
            BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "creat receiveDataThread");
            (this.receiveThread = new LooperThread(this)).start();
            this.receiveThread.ready.block();
            if (!this.bAbroadVersion) {
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "bAbroadVersion=false,old protocal");
                this.downloadWithOldProtocol(communicationManagerBase, path, downloadCallback);
                this.stopReceiveThread();
            }
            else {
                // Probe whether the device speaks the new protocol
                this.sendBuffer.clear();
                // The probe is the single byte -128 (0x80).
                this.sendBuffer.add((byte)(-128));
                for (int i = 0; i < this.receiveBuffer.length; ++i) {
                    this.receiveBuffer[i] = 0;
                }
                this.receivedLen = 0;
                communicationManagerBase.exchangeData(this.sendBuffer, 3000L, this);
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition block");
                final boolean block = this.sendOkCondition.block(3000L);
                this.sendOkCondition.close();
                BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mSendOkCondition close");
                if (block && this.sendFailed == 0) {
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mDataReadCondition block");
                    final boolean block2 = this.dataReadCondition.block(3000L);
                    this.dataReadCondition.close();
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "mDataReadCondition close");
                    // No reply within 3000 ms means the device does not answer the probe, so the
                    // old protocol is used.
                    if (!block2) {
                        BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "old protocal");
                        this.downloadWithOldProtocol(communicationManagerBase, path, downloadCallback);
                        this.stopReceiveThread();
                    }
                    else if (this.receivedLen < 2) {
                        BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "downloadRcvLen<2");
                        this.stopReceiveThread();
                        new ProbeReplyTooShortThread(this).start();
                    }
                    else if ((this.receiveBuffer[0] != -128 && this.receiveBuffer[1] != 1)) {
                        BluetoothLog.error("download", String.valueOf(LogUtils.prefix()) + "(tmprcv1!=0x80)&&(tmprcv2!=0x01)");
                        this.stopReceiveThread();
                        new ProbeReplyInvalidThread(this).start();
                    }
                    else {
                        this.downloadWithNewProtocol(communicationManagerBase, path, downloadCallback);
                        this.stopReceiveThread();
                    }
                }
                else {
                    BluetoothLog.warn("download", String.valueOf(LogUtils.prefix()) + "onSendOk not called,failed...");
                    this.stopReceiveThread();
                    new ProbeNotSentThread(this).start();
                }
            }
        }
    }

    @Override
    public void onError(final int code, final String msg) {
        BluetoothLog.warn("download", "onError-code=" + code + ",msg=" + msg);
        // Only acts while handler exists; outside a download, errors are only logged.
        if (this.handler != null) {
            // Errors go through message code 3, which stores the code in sendFailed and wakes the
            // sender.
            this.handler.obtainMessage(3, code, -1, (Object)null).sendToTarget();
        }
    }

    /**
     * Ignored; only send confirmations, received data and errors drive the download.
     */
    @Override
    public void onProgress(final byte[] data) {
    }

    @Override
    public void onReceive(final byte[] data) {
        BluetoothLog.warn("download", "onReceive-data=" + LogUtils.toHex(data, true));
        // A private copy is posted under message code 2 with its length in arg1, so later changes
        // to data by the caller do not reach the handler.
        final byte[] copy = new byte[data.length];
        for (int i = 0; i < copy.length; ++i) {
            copy[i] = data[i];
        }
        if (this.handler != null) {
            this.handler.obtainMessage(2, copy.length, -1, (Object)copy).sendToTarget();
        }
    }

    @Override
    public void onSendOK() {
        BluetoothLog.warn("download", "onSendOK");
        if (this.handler != null) {
            // Send confirmations are posted as message code 1 with no payload; nothing is posted
            // when no download is running.
            this.handler.obtainMessage(1, -1, -1, (Object)null).sendToTarget();
        }
    }

    @Override
    public void onTimeout() {
        // Only logged; the download methods rely on their own block() timeouts instead.
        BluetoothLog.warn("download", "onTimeout");
    }
}

/*
 * Runs a decode loop that pulls audio sample blocks from a RecordThread, feeds them to a
 * WaveDecoder and puts each decoded byte package into a ReceiveBuffer for callers of readBuffer.
 * start() creates the recorder on first use and starts it before this thread. run() then holds
 * this object's monitor and loops until stopThread() sets the stopped flag. When the logger's
 * debug level has any bit of mask 6 set, sample blocks are kept in a queue and can be dumped to a
 * PCM file; otherwise the queue is emptied.
 */
package com.dorsaza.robert.comm.link;

import com.dorsaza.robert.comm.control.Logger;
import com.dorsaza.robert.comm.decode.WaveDecoder;
import com.dorsaza.robert.comm.setting.CommSetting;
import com.dorsaza.robert.comm.util.LogFile;
import com.dorsaza.robert.comm.util.StringUtil;

import java.util.LinkedList;
import java.util.Queue;

public class DecodeThread extends Thread {

    private static final String LOG_FILE_NAME = "I-DecodeThread.txt";

    private RecordThread recorder = null;
    private boolean stopped = false;
    private ReceiveBuffer buffer = new ReceiveBuffer();
    private WaveDecoder decoder = null;
    private CommSetting setting;
    /**
     * Raw-typed queue of short[] sample blocks, held only for debug dumps.
     */
    private Queue queue = new LinkedList<>();

    public DecodeThread(CommSetting setting) {
        this.setting = setting;
        this.decoder = setting.createDecoder();
    }

    public void prepare() {
        this.reset();
    }

    private void closeResources() {
        if (this.recorder != null)
            this.recorder.stopRecording();
        if (this.buffer != null)
            this.buffer.clear();
    }

    protected void dumpQueueToFile(Queue queue, String flag) {
        // Only the bits in mask 6 are tested; with neither set, nothing is written and the queue
        // is emptied.
        if ((Logger.shareInstance().getCurrentDebugLevel() & 6) == 0) {
            this.queue.clear();
            return;
        }
        String fileName = "DecodeThread_RecordFile_" + flag + "_" + System.currentTimeMillis() + ".pcm";
        // Drains the queue oldest first, appending every block to the same time-stamped file.
        while (queue.size() > 0) {
            short[] shortArray = (short[]) queue.poll();
            byte[] bytes = StringUtil.shortArrayToByteArray(shortArray);
            LogFile.writeLog(fileName, bytes);
        }
    }

    protected void enqueueSamples(short[] samples) {
        if ((Logger.shareInstance().getCurrentDebugLevel() & 6) != 0) {
            this.queue.offer(samples);
        } else {
            this.queue.clear();
        }
    }

    public byte[] readBuffer() {
        byte[] data = (byte[]) this.buffer.take();
        return data;
    }

    /**
     * The timeout is unboxed, so passing null throws NullPointerException.
     */
    public byte[] readBufferTimeout(Long timeout) {
        return (byte[]) this.buffer.take(timeout.longValue());
    }

    /**
     * Clears pending decoded packages and re-applies the setting to the decoder, so no partial
     * state carries into a new exchange.
     */
    public void reset() {
        if (this.recorder != null)
            this.recorder.resetRecording();
        if (this.buffer != null)
            this.buffer.clear();
        if (this.decoder != null)
            this.decoder.configure(this.setting);
    }

    public boolean resetIfFinished() {
        if (this.recorder != null && this.recorder.isFinished()) {
            this.reset();
            return true;
        }
        return false;
    }

    public boolean isRecording() {
        return this.recorder != null ? this.recorder.isRecording() : false;
    }

    /**
     * The flag ends the run loop at its next check, and interrupt() wakes the thread if it is
     * blocked.
     */
    public void stopThread() {
        if (this.recorder != null)
            this.recorder.stopRecording();
        this.stopped = true;
        this.interrupt();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void run() {
        // The monitor is held for the whole loop, so other synchronized methods on this object,
        // such as start(), wait until run() exits.
        synchronized (this) {
            super.run();
            try {
                this.prepare();
                byte[] packageArray = null;
                int polledLength = 0;
                while (!this.stopped) {
                    //receive voice data and decode data from receiver
                    short[] samples = this.recorder.readSamples();
                    // A null block is skipped, and the loop re-checks the stopped flag.
                    if (samples == null)
                        continue;
                    Logger.shareInstance().writeLog("DecodeThread_RecordFile.pcm", StringUtil.shortArrayToByteArray(samples));
                    // A positive count means at least one package may be ready, so the inner loop
                    // polls until the decoder returns null.
                    polledLength = this.decoder.decode(samples);
                    if (polledLength > 0) {
                        //receive data process
                        while ((packageArray = decoder.poll()) != null) {
                            //store decoded data
                            this.buffer.put(packageArray);
                            Logger.shareInstance().writeLog(LOG_FILE_NAME, "Decode complete,length:" + packageArray.length);
                            Logger.shareInstance().writeLog(LOG_FILE_NAME, "Decode Stream:" + StringUtil.byte2HexStr(packageArray, true));
                            dumpQueueToFile(queue, "SUCCESS");
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on normal exit and on exceptions, so the recorder is stopped and buffered
                // packages are dropped either way.
                this.closeResources();
            }
        }
    }

    @Override
    public synchronized void start() {
        // Cleared before starting so that a thread stopped earlier does not exit at once.
        stopped = false;
        //start thread
        if (this.recorder == null) {
            this.recorder = new RecordThread(this.setting);
            // As a daemon thread the recorder does not keep the JVM alive on its own.
            this.recorder.setDaemon(true);
        }
        this.recorder.start();
        super.start();
    }
}

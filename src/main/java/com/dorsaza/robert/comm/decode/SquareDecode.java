/*
 * Turns received audio samples into byte frames. decode passes the samples to the native Wave2Cmd,
 * which fills a command buffer with bit values, and decodeFrames checks each 11-entry group and
 * packs its data bits into a byte. Cleanly decoded commands are queued for poll. configure resets
 * the shared state, and the public methods synchronize on the instance because they all use that
 * state.
 */
package com.dorsaza.robert.comm.decode;

import com.dorsaza.robert.comm.setting.CommSetting;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SquareDecode extends WaveDecoder {
    /**
     * A load failure is only printed, so the class still initializes and the first Wave2Cmd call
     * then throws UnsatisfiedLinkError.
     */
    static
    {
        try
        {
            System.loadLibrary("landimposaudio");
        }
        catch (UnsatisfiedLinkError e)
        {
            e.printStackTrace();
        }
    }

    public final   static int    TRANS_OK                    = 0;
    /**
     * Status values from Wave2Cmd: decode throws on -4, -5 and -6, reads the command on TRANS_OK
     * and calls again on any other value.
     */
    protected final static int   STATUS_IDLE                 = 0;
    protected final static int   STATUS_NEED_MORE            = -1;
    protected final static int   STATUS_FRAME_END            = -2;
	protected final static int   STATUS_SYNC                 = -3;
	protected final static int   TRANS_ERROR_MALLOC_MEMORY   = -4;
    protected final static int   TRANS_ERROR_WAVDATA_EXCEED  = -5;
    protected final static int   STATUS_PARAMS_INVALID       = -6;

    /**
     * error codes of the frame decoding, returned by decodeFrames()
     */
    public final static int TRANS_ERROR_PARAMS_INVALID = -6; //error code equals with STATUS_PARAMS_INVALID
    public final static int TRANS_ERROR_PREAMBLE       = -7;
    public final static int TRANS_ERROR_START_BIT      = -8;
    public final static int TRANS_ERROR_PARITY         = -9;
    public final static int TRANS_ERROR_STOP_BIT       = -10;
    public final static int TRANS_ERROR_FRAME          = -11;

	/**
	 * Set to 1 by configure and cleared after each Wave2Cmd call, so only the first call after
	 * construction or configure receives 1.
	 */
	protected int syncPending = 1;
	protected int samplesPerBit = 0;

	protected native_WaveData waveData = null;
	/**
	 * Buffer the native decoder writes into; decodeFrames reads only its first command.mCmdLength
	 * entries.
	 */
	protected byte[] commandBuffer = new byte[10240];
	protected native_Command command = new native_Command(commandBuffer, commandBuffer.length);
    /**
     * Scratch bytes for one command; decode empties it after every TRANS_OK so a partly decoded
     * command never carries over.
     */
    protected List frameBytes = new ArrayList();
    protected Queue results = new LinkedList();

	protected class native_WaveData {
		public short[] mWaveData;
		public int mDataLength;
		public int mDataPos;

        public native_WaveData(short[] data, int length, int pos) {
			mWaveData = data;
			mDataLength = length;
			mDataPos = pos;
		}
	}

	protected class native_Command {
		public byte[] mCommand;
		public int mCmdLength;

		public native_Command(byte[] data, int length) {
			mCommand = data;
			mCmdLength = 0;
		}
	}

	private native int Wave2Cmd(native_WaveData waveData, int syncPending, native_Command command);

    /**
     * decodes 11-bit frames (start bit, 8 data bits LSB first, parity bit, stop bit)
     * and appends the decoded bytes to out.
     */

    public static int decodeFrames(byte[] data, int length, List out)
	{
        int status;
        byte[] frame = new byte[11];
        // Example: length 25 or 22 gives offset 22, so two frames are decoded.
        int offset = length - length % 11;

        /**
         * only the whole frames are decoded, and a trailing partial frame is dropped;
         * a length shorter than one frame is rejected with TRANS_ERROR_PARAMS_INVALID
         * */

        if (offset == 0 || offset % 11 != 0)
		{
            status = TRANS_ERROR_PARAMS_INVALID;
        }
		else
		{
			int pos = 0;
            int err = 0;
            int count1 = 0;

			while (pos < offset)
			{
				System.arraycopy(data, pos, frame, 0, frame.length);

                int index = 0;
                byte value = 0;
                count1 = 0;

                do
				{
					byte bit = frame[index];

                    if (index == 0 && bit != 0)
                    {
                        err = TRANS_ERROR_START_BIT;
                        break;
                    }
                    else if (index == 9)
					{
                        int parity = count1 % 2;

                        /** the parity bit must equal the count of 1 data bits modulo 2 */
                        if ((parity == 0 && bit != 0) || (parity == 1 && bit != 1))
                        {
                            err = TRANS_ERROR_PARITY;
                            break;
                        }
                    }
					else if (index == 10 && bit != 1)
					{
                        err = TRANS_ERROR_STOP_BIT;
                        break;
                    }
                    else if (bit == 1)
                    {
						++count1;
                        value |= 1 << (index - 1);
					}

                    ++index;

                } while (index < frame.length);

				// Bytes of earlier good frames stay in out; decode clears them after each call.
				if (err != 0)
				{
					break;
				}

				out.add(Byte.valueOf(value));

				pos += frame.length;
			}

			// An error in one of the first five frames (pos 0 to 44) returns TRANS_ERROR_FRAME,
			// while later errors keep their own code. For example, a parity error in the sixth
			// frame (pos 55) returns -9.
			status = err != 0 && pos < 50 ? TRANS_ERROR_FRAME : err;
		}

		return status;
	}

    /**
     * runs the native decoder over the samples and queues every frame that decodes cleanly;
     * returns the number of queued frames.
     */

    @Override
	public synchronized int decode(short[] samples)
	{
		native_WaveData wave = new native_WaveData(samples, samples.length, 0);
        // Frames not yet polled from an earlier call are discarded here.
        results.clear();

		while (wave.mDataPos < wave.mDataLength)
		{
			// The loop relies on Wave2Cmd moving wave.mDataPos forward toward mDataLength.
			int status = Wave2Cmd(wave, syncPending, command);
			syncPending = 0;

			if (status == TRANS_OK)
			{
				if (decodeFrames(command.mCommand, command.mCmdLength, frameBytes) == 0)
				{
					byte[] data = new byte[frameBytes.size()];
					Iterator iter = frameBytes.iterator();

					int pos = 0;
					while (iter.hasNext())
					{
						data[pos++] = (Byte) iter.next();
					}

                    results.offer(data);
                }

                frameBytes.clear();

			}
			else if (status == TRANS_ERROR_MALLOC_MEMORY)
			{
                throw new OutOfMemoryError("SquareDecode : TRANS_ERROR_MALLOC_MEMORY.");

            } else if (status == TRANS_ERROR_WAVDATA_EXCEED) {

                throw new IllegalArgumentException("SquareDecode : TRANS_ERROR_WAVDATA_EXCEED.");

			}
			else if (status == STATUS_PARAMS_INVALID)
			{
                throw new IllegalArgumentException("SquareDecode : TRANS_ERROR_PARAMS_INVALID.");
            }
		}

        return results.size();
	}

    /**
     * resets the decoder and calculates the number of samples in a bit from the receive settings.
     */

    @Override
	public synchronized void configure(CommSetting setting)
	{
        syncPending = 1;
		// Integer division, e.g. 44100 / 2000 gives 22; a receive baud rate of 0 throws
		// ArithmeticException.
		samplesPerBit = setting.getRecvSampleRate() / setting.getRecvBaudrate();
        frameBytes.clear();
        results.clear();
	}

    @Override
	public synchronized byte[] poll()
	{
		return (byte[])results.poll();
	}
}

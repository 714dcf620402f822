/*
 * Turns bytes into audio samples at moduleWidth = sampleRate / baudRate samples per bit. encode
 * writes 40 modules of 1, then the data bytes and ten checksum bytes of value 5 as 11-module
 * groups, then 6 modules of 0. Every module is copied from one of four tables filled by
 * buildTables, picked by the sign of the sample written just before it so the waveform keeps
 * alternating. The tables here are square, with a 1 as a full cycle and a 0 as a flat level;
 * subclasses override buildTables to change the shapes.
 */
package com.dorsaza.robert.comm.encode;

import com.dorsaza.robert.comm.setting.CommSetting;

public class SquareEncoder extends AudioEncoder
{
    public static final int CYCLE_ZERO = 0;
    public static final int CYCLE_ONE = 1;
    protected short[] wavePosStart;
    protected short[] waveNegStart;
    protected short[] zeroWaveA;
    protected short[] zeroWaveB;
    protected final int syncLength;
    protected final int checksumLength;
    protected byte[] checksum;
    protected int baudRate;
    protected int sampleRate;
    protected int moduleWidth;

    public SquareEncoder(CommSetting setting)
    {
        this.wavePosStart = null;
        this.waveNegStart = null;
        this.zeroWaveA = null;
        this.zeroWaveB = null;
        this.syncLength = 40;
        this.checksumLength = 6;
        this.checksum = new byte[10];
        this.baudRate = 0;
        this.sampleRate = 0;
        this.moduleWidth = 0;
        this.baudRate = setting.getSendBaudrate();
        this.sampleRate = setting.getSendSampleRate();
        // Integer division, e.g. 44100 / 9600 gives 4, the smallest width accepted. A send baud
        // rate of 0 throws ArithmeticException before this check.
        this.moduleWidth = (this.sampleRate / this.baudRate);

        if (this.moduleWidth < 4) {
            throw new IllegalArgumentException("SquareEncode Exception:NOT SUPPORT ARGUMENTS [moduleWidth = " + this.moduleWidth + "]");
        }
        for (int j = 0; j < this.checksum.length; j++)
        {
            this.checksum[j] = 5;
        }
        // The overridable table builder runs from this constructor, so an override executes before
        // any subclass field initializers and may use only fields declared here.
        buildTables(this.moduleWidth);
    }

    /**
     * writes one byte as start bit, 8 data bits (LSB first), even parity bit and stop bit
     */
    private int writeByte(short[] output, int offset, byte value)
    {
        // Writes eleven modules per byte. i counts data ones and the parity module is 1 when that
        // count is odd; e.g. 0x03 has two ones and gets parity 0, matching
        // SquareDecode.decodeFrames.
        if (output != null)
        {
            offset = writeCycle(output, offset, 0);
            int i = 0;
            for (int j = 0; j < 8; j++)
            {
                byte b = (byte)(value >> j & 0x1);
                offset = writeCycle(output, offset, b);
                i += b;
            }
            offset = writeCycle(output, offset, (i & 0x1) == 1 ? 1 : 0);
            offset = writeCycle(output, offset, 1);
        }
        return offset;
    }

    /**
     * writes count modules of the given bit, continuing the polarity of the previous sample
     */
    private int writeCycles(short[] output, int offset, int count, int bit)
    {
        // i is 1 after a positive sample. Zero modules alternate between the two zero tables,
        // starting with zeroWaveB after a positive sample. A one table is picked once and
        // repeated, which in the square tables still alternates because each ends with the sign
        // opposite its start.
        int i = (offset > 0) && (output[(offset - 1)] > 0) ? 1 : 0;
        int j;
        if (bit == 0)
        {
            for (j = 0; j < count; j++)
            {

                short[] table = (j & 0x1) == i ? this.zeroWaveA : this.zeroWaveB;
                System.arraycopy(table, 0, output, offset, table.length);
                offset += table.length;
            }
        }
        else if (bit == 1)
        {

            short[] table = i != 0 ? this.waveNegStart : this.wavePosStart;
            for (j = 0; j < count; j++)
            {
                System.arraycopy(table, 0, output, offset, table.length);
                offset += table.length;
            }
        }
        return offset;
    }

    private int writeWaveCycles(short[] output, int offset, int count)
    {
        return writeCycles(output, offset, count, 1);
    }

    /**
     * writes the first count bytes of data
     */

    private int writeBytes(short[] output, int offset, byte[] data, int count)
    {
        if (output != null)
        {
            // Reads data[0] to data[count - 1]; a count larger than data.length throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < count; i++) {
                offset = writeByte(output, offset, data[i]);
            }
        }
        return offset;
    }

    private int writeFrame(short[] output, int offset, byte[] data, int count)
    {
        if (output != null)
        {
            // Nothing is bounds-checked: output must have room from offset, sized for example with
            // estimateLength, or System.arraycopy throws IndexOutOfBoundsException.
            int i = writeWaveCycles(output, offset, this.syncLength);
            offset = writeBytes(output, i, data, count);
            offset = writeBytes(output, offset, this.checksum, this.checksum.length);
            offset = writeHalfCycles(output, offset, this.checksumLength);
        }
        return offset;
    }

    private int writeHalfCycles(short[] output, int offset, int count)
    {
        return writeCycles(output, offset, count, 0);
    }

    /**
     * writes one module of the given bit, continuing the polarity of the previous sample
     */

    private int writeCycle(short[] output, int offset, int bit)
    {
        short[] table;

        // After a positive sample the module starts negative; at offset 0 or after silence it
        // starts with the positive table.
        if (bit != 0)
        {

            table = this.wavePosStart;
            if ((offset > 0) && (output[(offset - 1)] > 0)) {
                table = this.waveNegStart;
            }
            System.arraycopy(table, 0, output, offset, table.length);
            offset += table.length;
        }
        else
        {
            table = this.zeroWaveA;
            if ((offset > 0) && (output[(offset - 1)] > 0)) {
                table = this.zeroWaveB;
            }
            System.arraycopy(table, 0, output, offset, table.length);
            offset += table.length;
        }
        return offset;
    }

    /**
     * writes length zero samples
     */

    private int writeSilence(short[] output, int offset, int length)
    {

        // A length of 0 or less writes nothing and returns offset unchanged.
        while (length > 0)
        {
            output[offset] = 0;
            length -= 1;
            offset++;
        }
        return offset;
    }

    @Override
    public int estimateLength(byte[] dataBytes)
    {
        // Counts moduleWidth samples per module: 40 sync modules, 11 per data byte, 11 for each of
        // the 10 checksum bytes and 6 trailing ones. With width 4 and 2 bytes this is 4 * (40 + 22
        // + 110 + 6) = 712. It uses dataBytes.length, while encode writes count bytes.
        return this.zeroWaveA.length * this.syncLength + this.zeroWaveA.length * 11 * dataBytes.length + this.zeroWaveA.length * 11 * this.checksum.length + this.zeroWaveA.length * this.checksumLength;
    }

    @Override
    public int fillSilence(short[] output, int offset, int length)
    {
        return writeSilence(output, offset, length);
    }

    @Override
    public int encode(short[] output, int offset, byte[] dataBytes, int count)
    {
        return writeFrame(output, offset, dataBytes, count);
    }

    /**
     * builds the one-module tables: a 1 bit is a full square cycle, a 0 bit a flat module;
     * the edges are lowered to 60% of full scale.
     */

    protected void buildTables(int moduleWidth)
    {
        // 0.6 * 32767 truncates to 19660, and 0.6 * -32768 truncates to -19660.
        short HIGHER = (short)(int)(0.6D * Short.MAX_VALUE);
        short LOWER = (short)(int)(0.6D * Short.MIN_VALUE);

        // For moduleWidth 4, i = 2 and the edge indexes 0, 1, 2 and 3 are all overwritten, so both
        // wave tables sit entirely at the 60% level. Widths of 4 or more keep the four edge
        // indexes distinct.
        int i = moduleWidth / 2;

        this.wavePosStart = new short[moduleWidth];
        this.waveNegStart = new short[moduleWidth];
        this.zeroWaveA = new short[moduleWidth];
        this.zeroWaveB = new short[moduleWidth];

        int j;
        for (j = 0; j < i; j++)
        {
            this.wavePosStart[j] = Short.MAX_VALUE;
            this.waveNegStart[j] = Short.MIN_VALUE;
            this.zeroWaveA[j] = Short.MAX_VALUE;
            this.zeroWaveB[j] = Short.MIN_VALUE;
        }
        for (j = i; j < moduleWidth; j++)
        {
            this.wavePosStart[j] = Short.MIN_VALUE;
            this.waveNegStart[j] = Short.MAX_VALUE;
            this.zeroWaveA[j] = Short.MAX_VALUE;
            this.zeroWaveB[j] = Short.MIN_VALUE;
        }
        this.wavePosStart[0] = HIGHER;
        this.wavePosStart[i] = LOWER;
        this.wavePosStart[(i - 1)] = HIGHER;
        this.wavePosStart[(moduleWidth - 1)] = LOWER;
        this.waveNegStart[0] = LOWER;
        this.waveNegStart[i] = HIGHER;
        this.waveNegStart[(i - 1)] = LOWER;
        this.waveNegStart[(moduleWidth - 1)] = HIGHER;
        this.zeroWaveA[0] = HIGHER;
        this.zeroWaveA[(moduleWidth - 1)] = HIGHER;
        this.zeroWaveB[0] = LOWER;
        this.zeroWaveB[(moduleWidth - 1)] = LOWER;
    }
}

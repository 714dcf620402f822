/*
 * Extends the square encoder with a fixed 13200-sample lead-in. The lead-in is written before the
 * frame, and counted in estimateLength, only when dataBytes has at least two bytes and
 * dataBytes[1] equals 80. Any other input is encoded exactly as by SquareEncoder.
 */
package com.dorsaza.robert.comm.encode;

import com.dorsaza.robert.comm.setting.CommSetting;

public class LeadInSquareEncoder extends SquareEncoder
{
    protected short[] leadInWave;
    protected final int leadInLength;

    public LeadInSquareEncoder(CommSetting setting)
    {
        super(setting);
        this.leadInWave = null;
        this.leadInLength = 13200;
        this.leadInWave = new short[this.leadInLength];
        // Repeats 0, 30000, 0, -30000, giving 3300 four-sample periods. The last sample is -30000,
        // so the frame's first module takes the positive-start table.
        for (int i = 0; i < this.leadInLength; i++)
        {
            int j = i % 4;
            if (j == 0)
            {
                this.leadInWave[i] = 0;
            }
            else if (j == 1)
            {
                this.leadInWave[i] = 30000;
            }
            else if (j == 2)
            {
                this.leadInWave[i] = 0;
            }
            else
            {
                this.leadInWave[i] = -30000;
            }
        }
    }

    @Override
    public int estimateLength(byte[] dataBytes)
    {
        return (dataBytes.length >= 2) && (dataBytes[1] == 80) ? this.leadInWave.length + super.estimateLength(dataBytes) : super.estimateLength(dataBytes);
    }

    @Override
    public int encode(short[] output, int offset, byte[] dataBytes, int count)
    {
        int i;
        if ((dataBytes.length >= 2) && (dataBytes[1] == 80)) {
            i = writeLeadIn(output, offset, count);
        } else {
            i = offset;
        }
        return super.encode(output, i, dataBytes, count);
    }

    /**
     * count is not used here; output must have 13200 free samples from offset.
     */
    protected int writeLeadIn(short[] output, int offset, int count)
    {
        System.arraycopy(this.leadInWave, 0, output, offset, this.leadInWave.length);
        offset += this.leadInWave.length;
        return offset;
    }
}

/*
 * Replaces the square module tables with sine shapes and keeps SquareEncoder's framing.
 */
package com.dorsaza.robert.comm.encode;

import com.dorsaza.robert.comm.setting.CommSetting;

public class SineEncoder extends SquareEncoder
{
    public SineEncoder(CommSetting setting)
    {
        super(setting);
    }

    @Override
    protected void buildTables(int moduleWidth)
    {
        this.wavePosStart = new short[moduleWidth];
        this.waveNegStart = new short[moduleWidth];
        this.zeroWaveA = new short[moduleWidth];
        this.zeroWaveB = new short[moduleWidth];
        for (int i = 0; i < moduleWidth; i++)
        {
            // For moduleWidth 4 this gives 0, 32767, 0, -32767, and the half-period table below
            // gives 0, 23169, 32767, 23169. Every table starts at 0, so the polarity check only
            // ever sees the last sample of the previous module.
            this.wavePosStart[i] = ((short)(int)(32767.0D * Math.sin(6.283185307179586D * ((double) i / moduleWidth))));
            this.waveNegStart[i] = ((short)-this.wavePosStart[i]);
        }
        for (int i = 0; i < moduleWidth; i++)
        {
            this.zeroWaveA[i] = ((short)(int)(32767.0D * Math.sin(3.141592653589793D * ((double) i / moduleWidth))));
            this.zeroWaveB[i] = ((short)-this.zeroWaveA[i]);
        }
    }
}

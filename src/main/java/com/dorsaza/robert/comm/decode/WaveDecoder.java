/*
 * Abstract decoder: configure from settings, decode samples into queued frames, poll them singly.
 */
package com.dorsaza.robert.comm.decode;

import com.dorsaza.robert.comm.setting.CommSetting;

public abstract class WaveDecoder
{
    public abstract int decode(short[] samples);

    public abstract void configure(CommSetting setting);

    public abstract byte[] poll();
}

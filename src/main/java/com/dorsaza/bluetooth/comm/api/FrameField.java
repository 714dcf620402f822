/*
 * Frame fields in order: STX, type, number and length high then low, data, LRC, ETX.
 */
package com.dorsaza.bluetooth.comm.api;

enum FrameField {
    STX,
    FRAMETYPE,
    FRAMENUMBER_HI,
    FRAMENUMBER_LO,
    FRAMELENGTH_HI,
    FRAMELENGTH_LO,
    FRAMEDATA,
    FRAMELRC,
    FRAMEETX;

    private FrameField() {
    }
}

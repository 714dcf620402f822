/*
 * Names the frame fields in wire order, the same order Packet.toBytes writes them.
 */
package com.dorsaza.tms_for_noack;

/**
 * 协议帧各字段
 */
enum FrameField {
	STX,

	FRAMETYPE,

	FRAMENUMBER_HI,

	FRAMENUMBER_LO,

	FRAMELENGTH_HI,

	FRAMELENGTH_LO,

	FRAMEDATA,

	FRAMELRC,

	FRAMEETX
}

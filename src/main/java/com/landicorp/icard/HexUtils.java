package com.landicorp.icard;

/**
 * Hex text of card frames: two upper-case digits per byte (the driver library's ByteUtils2).
 */
public class HexUtils extends com.chinaums.xgdswipe.util.ByteUtils2 {
}

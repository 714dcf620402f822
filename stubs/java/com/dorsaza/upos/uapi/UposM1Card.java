// Stand-in for the device-service app of a UPOS / Landi terminal: the M1 handler of its gas card (an S50 card of
// 16 sectors of 4 blocks; every sector opens with the transport key FFFFFFFFFFFF). A sector is read and written
// after it was authenticated with the card's serial number.
package com.dorsaza.upos.uapi;

import com.dorsaza.api.aidl.M1CardHandler;

import java.util.Arrays;

class UposM1Card extends M1CardHandler.Stub {

    /** Reader errors: authentication failed (卡片认证失败), not authenticated (卡片未认证), bad parameter. */
    static final int AUTH_FAILED = 4;
    static final int NOT_AUTHENTICATED = 8;
    static final int BAD_PARAMETER = 139;

    private static final byte[] SERIAL_NO = {0x5A, 0x31, 0x7C, 0x02};
    private static final byte[] TRANSPORT_KEY = {-1, -1, -1, -1, -1, -1};

    private final byte[][] blocks = new byte[64][16];
    private int sector = -1;

    byte[] serialNo() {
        return SERIAL_NO.clone();
    }

    @Override
    public synchronized int authority(int keyType, int sector, byte[] key, byte[] serialNo) {
        if (sector < 0 || sector >= 16) {
            return BAD_PARAMETER;
        }
        // Unlike a MIFARE Classic card, the key is always compared with the transport key,
        // whatever keyType is and whatever was written to block 3 of the sector, so writing a
        // sector trailer here never changes the keys.
        if (!Arrays.equals(key, TRANSPORT_KEY) || !Arrays.equals(serialNo, SERIAL_NO)) {
            this.sector = -1;
            return AUTH_FAILED;
        }
        this.sector = sector;
        return 0;
    }

    /** block is the block of the authenticated sector, 0 to 3. */
    @Override
    public synchronized int readBlock(int block, byte[] buffer) {
        int at = at(block);
        if (at < 0 || buffer == null) {
            return at == -1 ? NOT_AUTHENTICATED : BAD_PARAMETER;
        }
        System.arraycopy(blocks[at], 0, buffer, 0, Math.min(16, buffer.length));
        return 0;
    }

    @Override
    public synchronized int writeBlock(int block, byte[] buffer) {
        int at = at(block);
        if (at < 0 || buffer == null || buffer.length != 16) {
            return at == -1 ? NOT_AUTHENTICATED : BAD_PARAMETER;
        }
        blocks[at] = buffer.clone();
        return 0;
    }

    private int at(int block) {
        if (sector < 0) {
            return -1;
        }
        return block < 0 || block > 3 ? -2 : sector * 4 + block;
    }
}

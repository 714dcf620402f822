package com.newland.umsswipe.cardbin;

/**
 * 卡片交易属性（9F6C）：字节1位8要求联机PIN，字节2位8已执行CDCVM
 */
public class Cdvcm {

    private byte[] cdcvm;

    public Cdvcm(byte[] cdcvm) {
        this.cdcvm = cdcvm;
    }

    public boolean isNeedPin() {
        return cdcvm != null && cdcvm.length > 0 && (cdcvm[0] & 0x80) != 0;
    }

    public boolean isDocdcvm() {
        return cdcvm != null && cdcvm.length > 1 && (cdcvm[1] & 0x80) != 0;
    }
}

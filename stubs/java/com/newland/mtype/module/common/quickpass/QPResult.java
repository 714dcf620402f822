// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): a powered contactless card.
package com.newland.mtype.module.common.quickpass;

public class QPResult {

    private final byte[] cardSerialNo;

    public QPResult(byte[] cardSerialNo) {
        this.cardSerialNo = cardSerialNo;
    }

    public byte[] getCardSerialNo() {
        return cardSerialNo;
    }
}

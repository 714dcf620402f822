// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): the account read from a card.
package com.newland.mtype.module.common.swiper;

public class SwiperAccount {

    private final String acctNo;
    private final String acctHashId;

    public SwiperAccount(String acctNo, String acctHashId) {
        this.acctNo = acctNo;
        this.acctHashId = acctHashId;
    }

    public String getAcctNo() {
        return acctNo;
    }

    public String getAcctHashId() {
        return acctHashId;
    }
}

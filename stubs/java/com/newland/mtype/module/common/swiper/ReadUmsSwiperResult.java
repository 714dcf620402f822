// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): result of a stripe read.
package com.newland.mtype.module.common.swiper;

public class ReadUmsSwiperResult {

    private final SwipRespCode resultCode;
    private final SwiperAccount account;
    private final byte[] secondTrackValidAndSeriveCode;
    private final String ksn;
    private final byte[] secondTrackData;
    private final byte[] additionData;

    public ReadUmsSwiperResult(SwipRespCode resultCode, SwiperAccount account, byte[] secondTrackValidAndSeriveCode,
                               String ksn, byte[] secondTrackData, byte[] additionData) {
        this.resultCode = resultCode;
        this.account = account;
        this.secondTrackValidAndSeriveCode = secondTrackValidAndSeriveCode;
        this.ksn = ksn;
        this.secondTrackData = secondTrackData;
        this.additionData = additionData;
    }

    public SwipRespCode getResultCode() {
        return resultCode;
    }

    public SwiperAccount getAccount() {
        return account;
    }

    public byte[] getSecondTrackValidAndSeriveCode() {
        return secondTrackValidAndSeriveCode;
    }

    public String getKsn() {
        return ksn;
    }

    public byte[] getSecondTrackData() {
        return secondTrackData;
    }

    public byte[] getAdditionData() {
        return additionData;
    }
}

// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): identity and versions of a reader.
package com.newland.mtype.module.common.security;

public class GetDeviceInfo {

    private final String csn;
    private final String sn;
    private final String trackKsn;
    private final String pbocKsn;
    private final String pinKsn;
    private final String bootVersion;
    private final String firmwareVersion;
    private final String appVersion;
    private final Integer deviceState;
    private final byte[] manufacturerId;
    private final byte[] productId;

    public GetDeviceInfo(String csn, String sn, String trackKsn, String pbocKsn, String pinKsn, String bootVersion, String firmwareVersion, String appVersion, Integer deviceState, byte[] manufacturerId, byte[] productId) {
        this.csn = csn;
        this.sn = sn;
        this.trackKsn = trackKsn;
        this.pbocKsn = pbocKsn;
        this.pinKsn = pinKsn;
        this.bootVersion = bootVersion;
        this.firmwareVersion = firmwareVersion;
        this.appVersion = appVersion;
        this.deviceState = deviceState;
        this.manufacturerId = manufacturerId;
        this.productId = productId;
    }

    public String getCsn() {
        return csn;
    }

    public String getSn() {
        return sn;
    }

    public String getTrackKsn() {
        return trackKsn;
    }

    public String getPbocKsn() {
        return pbocKsn;
    }

    public String getPinKsn() {
        return pinKsn;
    }

    public String getBootVersion() {
        return bootVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public Integer getDeviceState() {
        return deviceState;
    }

    public byte[] getManufacturerId() {
        return manufacturerId;
    }

    public byte[] getProductId() {
        return productId;
    }
}

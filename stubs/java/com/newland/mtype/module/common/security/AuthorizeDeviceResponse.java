// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): answer to a device authentication.
package com.newland.mtype.module.common.security;

public class AuthorizeDeviceResponse {

    private final byte[] authOutputData;
    private final byte[] additionData;

    public AuthorizeDeviceResponse(byte[] authOutputData, byte[] additionData) {
        this.authOutputData = authOutputData;
        this.additionData = additionData;
    }

    public byte[] getAuthOutputData() {
        return authOutputData;
    }

    public byte[] getAdditionData() {
        return additionData;
    }
}

// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): the host answer handed back to the card.
package com.newland.mtype.module.common.emv;

public class SecondIssuanceRequest {

    private String authorisationResponseCode;
    private byte[] enIC55;
    private byte[] authorisationCode;
    private byte[] pbocKsn;

    public void setAuthorisationResponseCode(String authorisationResponseCode) {
        this.authorisationResponseCode = authorisationResponseCode;
    }

    public void setEnIC55(byte[] enIC55) {
        this.enIC55 = enIC55;
    }

    public void setAuthorisationCode(byte[] authorisationCode) {
        this.authorisationCode = authorisationCode;
    }

    public void setPbocKsn(byte[] pbocKsn) {
        this.pbocKsn = pbocKsn;
    }

    public String getAuthorisationResponseCode() {
        return authorisationResponseCode;
    }

    public byte[] getEnIC55() {
        return enIC55;
    }

    public byte[] getAuthorisationCode() {
        return authorisationCode;
    }

    public byte[] getPbocKsn() {
        return pbocKsn;
    }
}

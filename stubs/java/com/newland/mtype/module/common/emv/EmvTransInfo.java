// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): data of an EMV / qPBOC transaction.
package com.newland.mtype.module.common.emv;

public class EmvTransInfo {

    private int executeRslt;
    private String cardNo;
    private String cardSequenceNumber;
    private String cardExpirationDate;
    private String amountAuthorisedNumeric;
    private String pbocCardFunds;
    private String transactionDate;
    private String transaction_time;
    private byte[] ksn;
    private byte[] encript_ic55_data;
    private byte[] track_2_eqv_data;
    private byte[] pbocLog;
    private byte[] cdcvm;
    private byte[] cloadlimit;
    private byte[] singlelimit;
    private byte[] app_lab;
    private byte[] aid_terminal;
    private byte[] appCryptogram;
    private byte[] terminalVerificationResults;
    private byte[] TSI;
    private byte[] unpredictableNumber;
    private byte[] appTransactionCounter;
    private byte[] applicationInterchangeProfile;
    private byte[] cvmRslt;
    private byte[] terminal_capabilities;
    private byte[] issuerApplicationData;

    public int getExecuteRslt() {
        return executeRslt;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getCardSequenceNumber() {
        return cardSequenceNumber;
    }

    public String getCardExpirationDate() {
        return cardExpirationDate;
    }

    public String getAmountAuthorisedNumeric() {
        return amountAuthorisedNumeric;
    }

    public String getPbocCardFunds() {
        return pbocCardFunds;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getTransaction_time() {
        return transaction_time;
    }

    public byte[] getKsn() {
        return ksn;
    }

    public byte[] getEncript_ic55_data() {
        return encript_ic55_data;
    }

    public byte[] getTrack_2_eqv_data() {
        return track_2_eqv_data;
    }

    public byte[] getPbocLog() {
        return pbocLog;
    }

    public byte[] getCdcvm() {
        return cdcvm;
    }

    public byte[] getCloadlimit() {
        return cloadlimit;
    }

    public byte[] getSinglelimit() {
        return singlelimit;
    }

    public byte[] getApp_lab() {
        return app_lab;
    }

    public byte[] getAid_terminal() {
        return aid_terminal;
    }

    public byte[] getAppCryptogram() {
        return appCryptogram;
    }

    public byte[] getTerminalVerificationResults() {
        return terminalVerificationResults;
    }

    public byte[] getTSI() {
        return TSI;
    }

    public byte[] getUnpredictableNumber() {
        return unpredictableNumber;
    }

    public byte[] getAppTransactionCounter() {
        return appTransactionCounter;
    }

    public byte[] getApplicationInterchangeProfile() {
        return applicationInterchangeProfile;
    }

    public byte[] getCvmRslt() {
        return cvmRslt;
    }

    public byte[] getTerminal_capabilities() {
        return terminal_capabilities;
    }

    public byte[] getIssuerApplicationData() {
        return issuerApplicationData;
    }
}

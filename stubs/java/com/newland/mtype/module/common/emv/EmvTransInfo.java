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

    public void setExecuteRslt(int executeRslt) {
        this.executeRslt = executeRslt;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setCardSequenceNumber(String cardSequenceNumber) {
        this.cardSequenceNumber = cardSequenceNumber;
    }

    public void setCardExpirationDate(String cardExpirationDate) {
        this.cardExpirationDate = cardExpirationDate;
    }

    public void setAmountAuthorisedNumeric(String amountAuthorisedNumeric) {
        this.amountAuthorisedNumeric = amountAuthorisedNumeric;
    }

    public void setKsn(byte[] ksn) {
        this.ksn = ksn;
    }

    public void setEncript_ic55_data(byte[] encript_ic55_data) {
        this.encript_ic55_data = encript_ic55_data;
    }

    public void setTrack_2_eqv_data(byte[] track_2_eqv_data) {
        this.track_2_eqv_data = track_2_eqv_data;
    }

    public void setApp_lab(byte[] app_lab) {
        this.app_lab = app_lab;
    }

    public void setAid_terminal(byte[] aid_terminal) {
        this.aid_terminal = aid_terminal;
    }

    public void setAppCryptogram(byte[] appCryptogram) {
        this.appCryptogram = appCryptogram;
    }

    public void setTerminalVerificationResults(byte[] terminalVerificationResults) {
        this.terminalVerificationResults = terminalVerificationResults;
    }

    public void setTSI(byte[] TSI) {
        this.TSI = TSI;
    }

    public void setUnpredictableNumber(byte[] unpredictableNumber) {
        this.unpredictableNumber = unpredictableNumber;
    }

    public void setAppTransactionCounter(byte[] appTransactionCounter) {
        this.appTransactionCounter = appTransactionCounter;
    }

    public void setApplicationInterchangeProfile(byte[] applicationInterchangeProfile) {
        this.applicationInterchangeProfile = applicationInterchangeProfile;
    }

    public void setCvmRslt(byte[] cvmRslt) {
        this.cvmRslt = cvmRslt;
    }

    public void setTerminal_capabilities(byte[] terminal_capabilities) {
        this.terminal_capabilities = terminal_capabilities;
    }

    public void setIssuerApplicationData(byte[] issuerApplicationData) {
        this.issuerApplicationData = issuerApplicationData;
    }

    public void setCdcvm(byte[] cdcvm) {
        this.cdcvm = cdcvm;
    }
}

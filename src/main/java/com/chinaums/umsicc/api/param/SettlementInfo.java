/*
 * Public-field holder with no methods; the three code fields are text and every count and amount
 * is an int, which starts at 0 until it is filled.
 */
package com.chinaums.umsicc.api.param;

/**
 * The settlement totals the reader keeps: message id, processing code and transaction type,
 * then counts and amounts of debits, credits, offline transactions, sales and all transactions.
 */
public class SettlementInfo {

	public String szMsgID;
	public String szProcCode;
	public String szTransType;
	public int szDebitNum;
	/**
	 * Amounts are ints, so no single total can exceed 2147483647 in whatever unit the reader
	 * reports.
	 */
	public int szDebitAmt;
	public int szCreditNum;
	public int szCreditAmt;
	public int offTransNum;
	public int offTransAmt;
	public int saleNum;
	public int saleAmt;
	public int transNum;
	public int transAmt;
}

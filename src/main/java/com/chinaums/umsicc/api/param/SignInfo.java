/*
 * Public-field holder; assigning signFlowData stores the array reference, so later changes to that
 * array show through this record.
 */
package com.chinaums.umsicc.api.param;

/**
 * A cardholder signature the reader keeps: its id (6 digits), the process flag and the
 * signature data.
 */
public class SignInfo {

	public String id;
	public String processFlag;
	public byte[] signFlowData;
}

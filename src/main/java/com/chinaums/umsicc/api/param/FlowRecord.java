/*
 * One public field and no methods; callers fill and read sysTraceAuditNum directly.
 */
package com.chinaums.umsicc.api.param;

/**
 * A transaction record the reader keeps, found by its system trace audit number (6 digits).
 */
public class FlowRecord {

	public String sysTraceAuditNum;
}

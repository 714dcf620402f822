/*
 * Each setter takes a DolType, so contact and contactless lists are kept apart and must be set
 * separately. Results are reported to a PbocParamSetListener.
 */
package com.chinaums.umsicc.api.emvl2;

import com.chinaums.umsicc.api.listener.PbocParamSetListener;

/**
 * Sets the data object lists the reader puts in the online request and in the answer, for
 * contact (PBOC) or contactless (QPBOC) transactions.
 */
public interface ReaderDolManager {

	enum DolType {
		PBOC,
		QPBOC
	}

	/** The tags (hex) of the online request's data. */
	void setOnlineDol(DolType dolType, String dol, PbocParamSetListener listener);

	/** The tags (hex) of the data returned at the end of the transaction. */
	void setResponseDol(DolType dolType, String dol, PbocParamSetListener listener);
}

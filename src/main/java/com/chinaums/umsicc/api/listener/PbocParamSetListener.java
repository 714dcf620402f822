/*
 * Acknowledgements of the EMV parameter commands; none carries a payload, and a failure arrives
 * through the inherited onError.
 */
package com.chinaums.umsicc.api.listener;

/**
 * Told when the reader took the EMV parameters: AIDs and DOLs.
 */
public interface PbocParamSetListener extends BaseListener {

	void onAddAidParamSucc();

	void onClearAidParamSucc();

	void onSetOnlineDolSucc();

	void onSetResponeDolSucc();
}

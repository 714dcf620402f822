/*
 * Holds the running tally of one parameter trial, which the tester resets, fills and snapshots
 * with copy; passRate is stored as given and never computed here. For example, 3 passes of 4
 * exchanges with passRate 0.75 prints as "passed 3 of 4 (0.75)".
 */
package com.dorsaza.robert.comm.adapter;

import com.dorsaza.robert.comm.setting.AudioCommParam;

/**
 * Counts of one parameter test: the parameters tried, the exchanges done and passed, and the pass
 * rate.
 */
public class ExchangeTestState {

	final AudioCommAdapter adapter;
	public AudioCommParam testParam;
	public int successCount;
	public int testCount;
	public double passRate;

	public ExchangeTestState(AudioCommAdapter adapter) {
		this.adapter = adapter;
	}

	public void reset() {
		successCount = 0;
		testCount = 0;
		passRate = 0;
	}

	/**
	 * Gives testParam its own copy, so later changes to this state's parameter do not reach the
	 * snapshot, while the adapter is shared. A null testParam stays null.
	 */
	public ExchangeTestState copy() {
		ExchangeTestState copy = new ExchangeTestState(adapter);
		copy.testParam = testParam == null ? null : testParam.copy();
		copy.successCount = successCount;
		copy.testCount = testCount;
		copy.passRate = passRate;
		return copy;
	}

	@Override
	public String toString() {
		return "passed " + successCount + " of " + testCount + " (" + passRate + ")";
	}
}

/*
 * Holds an InstructionAction fixed at construction, forwards execute to it, and leaves decoding
 * replies to subclasses through onResponse.
 */
package com.dorsaza.umsicc.driver.action;

import com.dorsaza.umsicc.driver.InstructionAction;

public abstract class BaseAction {

	protected final InstructionAction driver;

	public BaseAction(InstructionAction driver) {
		this.driver = driver;
	}

	public void execute() {
		driver.execute();
	}

	public abstract void onResponse(byte[] response);

}

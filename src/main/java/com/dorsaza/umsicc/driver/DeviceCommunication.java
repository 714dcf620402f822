/*
 * Contract through which actions hand an Instruction to the reader, with either the default
 * timeout or an explicit one in milliseconds.
 */
package com.dorsaza.umsicc.driver;

import com.dorsaza.umsicc.driver.mpos.Instruction;

/**
 * Sends the actions' instructions to the reader; the answer comes to the current action.
 */
public interface DeviceCommunication {

	/** With the default timeout. */
	void sendInstruction(Instruction instruction);

	void sendInstruction(Instruction instruction, int timeoutMs);

	void sendInstructionWithTimeout(Instruction instruction, int timeoutMs);
}

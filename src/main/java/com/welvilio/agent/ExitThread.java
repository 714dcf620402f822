/*
 * Thread run at exit to flush logs, then stop the agent.
 */
package com.welvilio.agent;

/**
 * =====================================================================<br>
 * 类 描 述：exit前处理 <br>
 * =====================================================================<br>
 */
final class ExitThread extends com.welvilio.common.util.NamedThread {

	final AgentCore agent;

	ExitThread(AgentCore agent, String name) {
		super(name);
		this.agent = agent;
	}

	@Override
	public final void run() {
		this.agent.logger.debug("Bye...");
		// Only with a log worker: a time-capped upload runs, then uploadAll.
		if (this.agent.logWorker != null) {
			// 最多等待3000毫秒
			(new com.welvilio.common.util.TimedTask(3000, new com.welvilio.agent.ExitUploadTask(this))).startAndWait();
			this.agent.uploader.uploadAll();
		}
		// shutdown runs whether or not uploads happened.
		this.agent.shutdown();
	}
}

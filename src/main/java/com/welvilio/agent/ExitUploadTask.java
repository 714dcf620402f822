/*
 * Task that ExitThread runs under a time limit.
 */
package com.welvilio.agent;

final class ExitUploadTask implements com.welvilio.common.util.Task {
	private ExitThread exitThread;

	ExitUploadTask(ExitThread logApplicationThread) {
		this.exitThread = logApplicationThread;
	}

	@Override
	public final Object call() {
		// Logger checks are separate, so the upload runs even with no logger.
		if (this.exitThread.agent.logger != null) {
			this.exitThread.agent.logger.info("JVM exit upload start:");
		}
		// 上传日志
		int result = this.exitThread.agent.uploader.upload(1);
		if (this.exitThread.agent.logger != null) {
			this.exitThread.agent.logger.info("JVM exit upload result: " + result);
		}
		return null;
	}
}

/*
 * Keeps one shared AgentImpl, reached through getInstance, which owns a named HandlerThread and
 * the Handler bound to it. The thread is created in the constructor but only started by the first
 * attachCore call, which also builds the handler on that thread's looper. Callers must attach a
 * core before getHandler can return a handler. stopThread ends the looper, and from then on
 * isReady is false.
 */
package com.welvilio.agent;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * =====================================================================<br>
 * 类 描 述：agent核心处理者	抓手类	单例模式<br>
 * =====================================================================<br>
 */
public final class AgentImpl {

	private static int codeStart = 1;
	private static int codeStop = 2;
	private static int codeCrash = 3;
	private static int codeAnr = 4;
	private static int codeLag = 8;
	private static int codeActivity = 10;
	private static int codeSession = 11;
	private static int timeoutMillis = 30000;

	com.welvilio.logging.EventRecorder eventRecorder;
	private boolean started;// Agent是否启动
	private static int sequence;
	private Handler handler;
	private HandlerThread thread;

	long startTime = 0;
	AgentCore agentCore;

	/**
	 * Package-private entry used by AgentImplHolder; the byte argument is ignored and the private
	 * constructor does the setup.
	 */
	AgentImpl(byte marker) {
		this();
	}

	private AgentImpl() {
		this.eventRecorder = com.welvilio.logging.AgentLogger.getRecorder();
		// The thread is only created here; attachCore starts it.
		this.thread = new com.welvilio.common.util.NamedHandlerThread("BRSDK-AgentImplHandler");
	}

	static AgentImpl getInstance() {
		return AgentImplHolder.instance;// 内部类,加载时才实例化
	}

	/**
	 * 	绑定组件，首次调用时启动处理线程
	 * attachCore
	 * @param agentCore
	 */
	final void attachCore(AgentCore agentCore) {
		this.agentCore = agentCore;

		// Because handler is set only once, later attachCore calls just replace agentCore and
		// never start the thread again, even after stopThread.
		if (this.handler == null) {
			try {
				this.thread.start();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// HandlerThread.getLooper waits until the started thread has prepared its looper, so
			// the handler's messages run on that thread.
			this.handler = new AgentImplHandler(this, this.getLooper());
		}
	}

	/**
	 * 未使用
	 * startThread
	 */
	private void startThread() {
		try {
			this.thread.start();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * stopThread
	 */
	final void stopThread() {
		if (this.thread != null) {
			this.thread.quit();
		}
	}

	/**
	 * getLooper
	 */
	private Looper getLooper() {
		return this.thread.getLooper();
	}

	/**
	 * getThread
	 */
	final HandlerThread getThread() {
		return this.thread;
	}

	/**
	 * getHandler
	 */
	final Handler getHandler() {
		// Returns null before the first attachCore and again once the thread has ended.
		return this.thread != null && this.thread.isAlive() ? this.handler : null;
	}

	/**
	 * isReady
	 */
	public final boolean isReady() {
		// Only true when every link is live: thread started and alive, handler built, and both
		// sides report a looper.
		return this.thread != null && this.handler != null && this.thread.isAlive() && this.handler.getLooper() != null && this.thread.getLooper() != null;
	}
}

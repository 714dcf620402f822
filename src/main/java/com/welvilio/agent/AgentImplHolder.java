package com.welvilio.agent;

/**
 * =====================================================================<br>
 * 类 描 述：agent核心处理者	抓手类	单例模式<br>
 * =====================================================================<br>
 */
final class AgentImplHolder {

	/**
	 * Created when this holder class is first loaded, so getInstance builds the agent lazily.
	 */
	static final AgentImpl instance = new AgentImpl((byte) 0);

	private AgentImplHolder() {
	}

}

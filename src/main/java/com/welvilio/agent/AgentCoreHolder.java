/*
 * Holds the single AgentCore, created with its byte-marker constructor when this holder class is
 * first used.
 */
package com.welvilio.agent;

/**
 * =====================================================================<br>
 * 类 描 述：agent初始化抓手类		单例模式<br>
 * =====================================================================<br>
 */
final class AgentCoreHolder {

	static final AgentCore instance = new AgentCore((byte) 0);

	private AgentCoreHolder() {
	}

}

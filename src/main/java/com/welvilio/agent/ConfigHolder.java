/*
 * Holds the single SdkConfig, created with its byte-marker constructor when this holder is first
 * used.
 */
package com.welvilio.agent;

/**
 * =====================================================================<br>
 * 类 描 述：SDK配置抓手类	单例模式<br>
 * =====================================================================<br>
 */
final class ConfigHolder {

	static final SdkConfig instance = new SdkConfig((byte) 0);

	private ConfigHolder() {
	}

}

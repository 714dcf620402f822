/*
 * Publishes isCustomerBuild, set once at class initialization from whether Agent.CUSTOMER equals
 * one constant name; a null CUSTOMER gives false.
 */
package com.welvilio.common.util;

import com.welvilio.agent.android.Agent;

public final class CustomerFlags {
	private static boolean initialized = false;
	private static boolean enabled = false;
	public static final boolean isCustomerBuild = "bilibili".equals(Agent.CUSTOMER);
	
}

/*
 * Contract for a component exposing initialization, an Android Context, a name and a status.
 */
package com.welvilio.agent;

import android.content.Context;

public interface AgentContext {

	void initialize();

	Context getContext();

	String getName();

	int getStatus();
}

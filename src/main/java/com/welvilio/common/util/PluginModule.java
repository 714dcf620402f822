/*
 * Wraps a non-null target and builds a new FieldAccessor or MethodAccessor for it on each call, so
 * a target class set on one accessor does not carry over.
 */
package com.welvilio.common.util;

public final class PluginModule {
	public Object target;

	private PluginModule(Object target) {
		if (target == null) {
			throw new IllegalArgumentException("Object can not be null.");
		}
		this.target = target;
	}

	/**
	 * 获得字段访问工具.
	 * 
	 * @see #getMethod(String, Class[])
	 */
	public final FieldAccessor getField(String name) {
		return new FieldAccessor(this, target, name);
	}

	/**
	 * 获得方法访问工具.
	 */
	public final MethodAccessor getMethod(String name, Class... params) {
		return new MethodAccessor(this, target, name, params);
	}

}

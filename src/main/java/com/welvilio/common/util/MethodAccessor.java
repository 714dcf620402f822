/*
 * Invokes one named method on a target by reflection, matching the exact parameter types. Each
 * invoke looks the method up again, starting at targetClass and walking up the superclasses.
 * targetClass defaults to the target's runtime class and is kept once set, but Object itself is
 * never searched. A missing method, any thrown exception or a failed cast all end in null.
 */
package com.welvilio.common.util;

import java.lang.reflect.Method;

public final class MethodAccessor {

	private PluginModule thisPlugin;

	private Object target;
	private String methodName;
	private Class<?>[] parameterTypes;
	private Class<?> targetClass;

	public MethodAccessor(PluginModule plugin, Object target, String methodName, Class... parameterTypes) {
		super();
		this.target = target;
		this.methodName = methodName;
		this.parameterTypes = parameterTypes;
	}
	
	public final MethodAccessor setTargetClass(Class targetClass){
		this.targetClass = targetClass;
		return this;
	}

	/**
	 * 调用方法
	 */
	public final <T> T invoke(Class<T> expectedClazz, Object... parameterValues) {
		Method m = resolveMethod();
		if (m == null) {
			return null;
		}
		try {
			// With a null expectedClazz the method still runs, but its result is discarded and
			// null is returned.
			if (expectedClazz != null)
				return expectedClazz.cast(m.invoke(target, parameterValues));
			else
				m.invoke(target, parameterValues);
		} catch (Exception e) {
		}
		return null;
	}

	private Method resolveMethod() {
		if (null == targetClass) {
			targetClass = target.getClass();
		}

		Method m = null;
		Class clazz = targetClass;
		while (true) {
			if (clazz == Object.class) {
				return m;
			}
			try {
				m = clazz.getDeclaredMethod(methodName, parameterTypes);
				m.setAccessible(true);
				return m;
			} catch (Exception e) {
			}
			clazz = clazz.getSuperclass();
		}

	}
}

/*
 * Reads and writes one named field of a target object by reflection. Each getValue or setValue
 * call looks the field up again with getDeclaredField on targetClass, which defaults to the
 * target's runtime class. A field declared in a superclass is therefore found only after
 * setTargetClass names that class. Lookup and access failures are swallowed, so reads then yield
 * null and writes do nothing.
 */
package com.welvilio.common.util;

import java.lang.reflect.Field;

public final class FieldAccessor {

	private PluginModule thisPlugin;

	private Object target;
	private String fieldName;
	private Class<?> targetClass;

	public FieldAccessor(PluginModule plugin, Object target, String fieldName) {
		super();
		this.target = target;
		this.fieldName = fieldName;
	}

	/**
	 * 获取属性值
	 */
	public final <T> T getValue(Class<T> expectedClazz) {
		Field f = resolveField();
		Object value = readValue(f);
		// Class.cast passes null through but throws ClassCastException when the value is not an
		// expectedClazz.
		return expectedClazz.cast(value);
	}

	/**
	 * 设置属性值
	 */
	public final void setValue(Object value) {
		// A missing field leaves f null, so the write is skipped quietly.
		Field f = resolveField();
		if (f == null) {
			return;
		}
		try {
			f.set(target, value);
		} catch (IllegalArgumentException | IllegalAccessException e) {
		}
	}

	public final FieldAccessor setTargetClass(Class targetClass) {
		this.targetClass = targetClass;
		return this;
	}

	private Field resolveField() {
		if (null == targetClass) {
			// Cached once set; with no class set, a null target throws NullPointerException here.
			targetClass = target.getClass();
		}
		Field f = null;
		try {
			f = targetClass.getDeclaredField(fieldName);
			f.setAccessible(true);
		} catch (NoSuchFieldException e) {
		}
		return f;
	}

	private Object readValue(Field f) {
		if (f == null) {
			return null;
		}
		Object value = null;
		try {
			value = f.get(target);
		} catch (IllegalArgumentException | IllegalAccessException e) {
		}
		return value;
	}

}

/*
 * Null is matched as "", so it passes only when "" is among the allowed values.
 */
package com.chinaums.mposplugin;

import java.util.Arrays;

public class EnumValidator extends BaseValidationRule<String> {
	private String[] values;

	public EnumValidator(String[] values) {
		this.values = values;
		this.errorMessage = "取值必须为" + Arrays.toString(values) + "之一";
	}

	@Override
	public boolean validate(String t) {
		return Arrays.asList(values).contains(t == null ? "" : t);
	}
}

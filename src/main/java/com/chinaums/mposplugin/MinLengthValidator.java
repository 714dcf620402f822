/*
 * Passes a non-null string of at least min characters; null always fails, and with min 0 the empty
 * string passes.
 */
package com.chinaums.mposplugin;

public class MinLengthValidator extends BaseValidationRule<String> {
	private int min;

	public MinLengthValidator(int min) {
		this.min = min;
		this.errorMessage = "长度不能少于" + min + "位";
	}

	@Override
	public boolean validate(String t) {
		return t != null && t.length() >= min;
	}
}

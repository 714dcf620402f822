/*
 * Passes null or any string of at most max characters; with 10, "" passes and 11 characters fail.
 */
package com.chinaums.mposplugin;

public class MaxLengthValidator extends BaseValidationRule<String> {
	private int max;

	public MaxLengthValidator(int max) {
		this.max = max;
		this.errorMessage = "长度不能超过" + max + "位";
	}

	@Override
	public boolean validate(String t) {
		return t == null || t.length() <= max;
	}
}

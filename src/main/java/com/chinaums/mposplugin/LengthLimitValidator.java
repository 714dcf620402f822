/*
 * Passes only a non-null string whose length equals the given length, so with 6 both "12345" and
 * null fail.
 */
package com.chinaums.mposplugin;

public class LengthLimitValidator extends BaseValidationRule<String> {
	private int length;

	public LengthLimitValidator(int length) {
		this.length = length;
		this.errorMessage = "长度必须为" + length + "位";
	}

	@Override
	public boolean validate(String t) {
		return t != null && t.length() == length;
	}
}

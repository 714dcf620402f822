/*
 * Parses the text as a double and passes if at most max, so with 100 "100" passes, "100.01" fails;
 * null or non-numeric fails.
 */
package com.chinaums.mposplugin;

public class MaxValueValidator extends BaseValidationRule<String> {
	private long max;

	public MaxValueValidator(long max) {
		this.max = max;
		this.errorMessage = "不能大于" + max;
	}

	@Override
	public boolean validate(String t) {
		try {
			return Double.parseDouble(t) <= max;
		} catch (Exception e) {
			return false;
		}
	}
}

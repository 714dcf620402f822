/*
 * Passes null, empty, or a count from 1 to 99 with no leading zero, so "12" passes and "05" fails.
 */
package com.chinaums.mposplugin;

public class InstalmentValidator extends BaseValidationRule<String> {

	public InstalmentValidator() {
		this.errorMessage = "分期期数格式不正确";
	}

	@Override
	public boolean validate(String t) {
		return t == null || "".equals(t) || t.matches("[1-9][0-9]?");
	}
}

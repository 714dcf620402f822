/*
 * Passes any non-null string of length one or more, so whitespace such as " " also passes.
 */
package com.chinaums.mposplugin;

public class NotEmptyValidator extends BaseValidationRule<String> {

	public NotEmptyValidator() {
		this.errorMessage = "不能为空";
	}

	@Override
	public boolean validate(String t) {
		return t != null && t.length() > 0;
	}
}

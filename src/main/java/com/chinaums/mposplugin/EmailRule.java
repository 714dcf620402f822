/*
 * Null fails, and the domain must end with a dot followed by two or more letters.
 */
package com.chinaums.mposplugin;

public class EmailRule extends BaseValidationRule<String> {

	public EmailRule() {
		this.errorMessage = "邮箱格式不正确";
	}

	@Override
	public boolean validate(String t) {
		return t != null && t.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
	}
}

/*
 * Accepts unsigned decimals such as "12" or "12.5"; ".5", "12.", "-1" and null fail.
 */
package com.chinaums.mposplugin;

public class DecimalValidator extends BaseValidationRule<String> {

	public DecimalValidator() {
		this.errorMessage = "不是有效的数字";
	}

	@Override
	public boolean validate(String t) {
		return t != null && t.matches("[0-9]+(\\.[0-9]+)?");
	}
}

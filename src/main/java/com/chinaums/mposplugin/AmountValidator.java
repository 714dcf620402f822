/*
 * The regex runs before parseLong, so at most 12 digits are parsed and no overflow can occur;
 * "0100" passes as 100, while "000" matches yet fails the zero test.
 */
package com.chinaums.mposplugin;

/**
 * 金额（单位：分）：1至12位数字，且大于0
 */
public class AmountValidator extends BaseValidationRule<String> {

	public AmountValidator() {
		this.errorMessage = "金额格式不正确";
	}

	@Override
	public boolean validate(String t) {
		return t != null && t.matches("[0-9]{1,12}") && Long.parseLong(t) > 0;
	}
}

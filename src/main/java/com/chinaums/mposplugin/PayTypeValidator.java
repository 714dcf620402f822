/*
 * Passes exactly one of four payment types in any letter case, so "bankcard" passes; null and
 * empty text fail.
 */
package com.chinaums.mposplugin;

public class PayTypeValidator extends BaseValidationRule<String> {

	public PayTypeValidator() {
		this.errorMessage = "payType为非可选值";
	}

	@Override
	public boolean validate(String t) {
		return "BANKCARD".equalsIgnoreCase(t) || "POSMPAY".equalsIgnoreCase(t)
				|| "CSCANB".equalsIgnoreCase(t) || "PREPAIDCARD".equalsIgnoreCase(t);
	}
}

/*
 * Case-sensitive prefix check, so "UMS.pay" and null both fail.
 */
package com.chinaums.mposplugin;

public class FunctionTypeValidator extends BaseValidationRule<String> {

	public FunctionTypeValidator() {
		this.errorMessage = "无效接口";
	}

	@Override
	public boolean validate(String t) {
		return t != null && t.startsWith("ums.");
	}
}

/*
 * Passes when the text satisfies either PhoneRule or EmailRule; each rule is a new instance per
 * call.
 */
package com.chinaums.mposplugin;

/**
 * 手机号或邮箱，二者之一即可
 */
public class PhoneOrEmailValidator extends BaseValidationRule<String> {

	public PhoneOrEmailValidator() {
		this.errorMessage = "手机号或邮箱格式不正确";
	}

	@Override
	public boolean validate(String t) {
		return new PhoneRule().validate(t) || new EmailRule().validate(t);
	}
}

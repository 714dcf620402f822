/*
 * Accepts null, the empty string, "0", "1" or "2". Any other value fails and stores that value
 * plus a fixed suffix in errorMessage.
 */
package com.chinaums.mposplugin;

/**
 * 数字型可选值验证规则
 * 包括“0”、“1”、“2”、空串、null几种情况
 */
public class NumericOptionRule extends BaseValidationRule<String>{

	@Override
	public boolean validate(String t) {
		if("".equals(t) || t == null || "0".equalsIgnoreCase(t) || "1".equalsIgnoreCase(t) || "2".equalsIgnoreCase(t)){
			return true;
		}else{
			errorMessage = t + "\u4e3a\u975e\u53ef\u9009\u503c";
			return false;
		}
	}

}

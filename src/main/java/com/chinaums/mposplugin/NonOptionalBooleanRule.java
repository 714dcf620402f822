/*
 * Accepts null, the empty string, or true or false in any letter case. Any other value fails and
 * sets errorMessage to that value plus a fixed suffix.
 */
package com.chinaums.mposplugin;

/**
 * 布尔值可选值验证规则
 * 可以为空串、null、"true"或"false"（忽略大小写），其他非法
 */
public class NonOptionalBooleanRule extends BaseValidationRule<String>{

	@Override
	public boolean validate(String t) {
		if("".equals(t) || t == null || "true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)){
			return true;
		}else{
			errorMessage = t + "\u4e3a\u975e\u53ef\u9009\u503c";
			return false;
		}
	}

}

/*
 * Lets null through and tests other text with a fresh GBK encoder on each call.
 */
package com.chinaums.mposplugin;

import java.nio.charset.Charset;

/**
 * 字符须能以GBK编码（设备打印使用GBK）
 */
public class CharsetValidator extends BaseValidationRule<String> {

	public CharsetValidator() {
		this.errorMessage = "含有不支持的字符";
	}

	@Override
	public boolean validate(String t) {
		return t == null || Charset.forName("GBK").newEncoder().canEncode(t);
	}
}

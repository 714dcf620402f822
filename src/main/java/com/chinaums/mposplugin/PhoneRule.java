/*
 * Checks whole strings for 11-digit mobile numbers beginning 1 followed by 3 to 9, and finds such
 * numbers inside text.
 */
package com.chinaums.mposplugin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 手机号规则：11位，1开头
 */
public class PhoneRule extends BaseValidationRule<String> {
	/**
	 * The lookarounds reject a match inside a longer digit run, so twelve digits in a row yield no
	 * number.
	 */
	private static final Pattern PHONE = Pattern.compile("(?<![0-9])1[3-9][0-9]{9}(?![0-9])");

	public PhoneRule() {
		this.errorMessage = "手机号格式不正确";
	}

	@Override
	public boolean validate(String t) {
		// "13812345678" passes; "12812345678" fails on the second digit.
		return t != null && t.matches("1[3-9][0-9]{9}");
	}

	/**
	 * 在文本中查找第index个（从1开始）手机号，找不到时返回""
	 */
	public String find(String text, int index) {
		if (text == null) {
			return "";
		}
		Matcher matcher = PHONE.matcher(text);
		int count = 0;
		// Counts matches in order; an index below 1 never equals a count, so it returns "".
		while (matcher.find()) {
			if (++count == index) {
				return matcher.group();
			}
		}
		return "";
	}
}

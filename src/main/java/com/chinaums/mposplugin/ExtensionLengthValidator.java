/*
 * Values are measured through toString, so non-strings count too; a length equal to max passes,
 * e.g. max 3 accepts "abc".
 */
package com.chinaums.mposplugin;

import android.os.Bundle;

/**
 * 扩展字段中每个取值的长度上限
 */
public class ExtensionLengthValidator extends BaseValidationRule<Bundle> {
	private int max;

	public ExtensionLengthValidator(int max) {
		this.max = max;
		this.errorMessage = "取值长度不能超过" + max + "位";
	}

	@Override
	public boolean validate(Bundle t) {
		if (t != null) {
			for (String key : t.keySet()) {
				Object value = t.get(key);
				if (value != null && value.toString().length() > max) {
					return false;
				}
			}
		}
		return true;
	}
}

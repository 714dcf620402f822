/*
 * A null bundle and null values both pass; the first non-String value found fails the check.
 */
package com.chinaums.mposplugin;

import android.os.Bundle;

/**
 * 扩展字段只能是字符串键值对
 */
public class ExtensionBundleValidator extends BaseValidationRule<Bundle> {

	public ExtensionBundleValidator() {
		this.errorMessage = "取值必须为字符串";
	}

	@Override
	public boolean validate(Bundle t) {
		if (t != null) {
			for (String key : t.keySet()) {
				Object value = t.get(key);
				if (value != null && !(value instanceof String)) {
					return false;
				}
			}
		}
		return true;
	}
}

/*
 * Passes null, empty, or one of three slip types in any letter case, so "PAPERTYPE" passes and
 * "paper" fails.
 */
package com.chinaums.mposplugin;

public class SaleSlipFavoriteValidator extends BaseValidationRule<String> {

	public SaleSlipFavoriteValidator() {
		this.errorMessage = "saleSlipFavorite为非可选值";
	}

	@Override
	public boolean validate(String t) {
		return t == null || "".equals(t) || "paperType".equalsIgnoreCase(t)
				|| "electricType".equalsIgnoreCase(t) || "defaultType".equalsIgnoreCase(t);
	}
}

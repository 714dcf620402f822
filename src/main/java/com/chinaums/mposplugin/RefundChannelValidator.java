/*
 * Passes null, empty, or one of two refund channels in any letter case; the activity opens a
 * different refund page for "BSCANC".
 */
package com.chinaums.mposplugin;

public class RefundChannelValidator extends BaseValidationRule<String> {

	public RefundChannelValidator() {
		this.errorMessage = "refundChannel为非可选值";
	}

	@Override
	public boolean validate(String t) {
		return t == null || "".equals(t) || "BANKCARD".equalsIgnoreCase(t) || "BSCANC".equalsIgnoreCase(t);
	}
}

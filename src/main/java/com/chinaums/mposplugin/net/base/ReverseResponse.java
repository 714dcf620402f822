/*
 * A reversal answer that adds nothing; all of its fields come from BaseResponse.
 */
package com.chinaums.mposplugin.net.base;

public class ReverseResponse extends BaseResponse {
}

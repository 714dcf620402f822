/*
 * Adds no fields; it is the reply type for requests that return only errCode and errInfo.
 */
package com.chinaums.mposplugin.net.base;

public class NormalResponse extends BaseResponse {
}

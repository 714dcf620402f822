package com.chinaums.mposplugin.net.base;

/**
 * 标记：请求发送前须先取得位置
 */
public interface NeedLocation {
}

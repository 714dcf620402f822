package com.chinaums.mposplugin.model;

/**
 * Plain holder for one bound device; all fields are strings as received.
 */
public class DeviceInfo {
	public String deviceId; //设备号
	public String bindDate; //设备绑定时间
	public String state;	//设备状态
}

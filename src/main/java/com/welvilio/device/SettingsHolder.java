/*
 * Holds the DeviceMonitor singleton, which is created when this class is first initialized.
 */
package com.welvilio.device;

/**
 * 初始化成员变量持有类。
 */
final class SettingsHolder {

    final static DeviceMonitor instance = new DeviceMonitor((byte) 0);

    private SettingsHolder(){}

}

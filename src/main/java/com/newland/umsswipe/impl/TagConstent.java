package com.newland.umsswipe.impl;

public class TagConstent {

    /**
     * 设备连接状态
     */
    public enum BTDeviceInnerState {
        STATE_DISCONNECTED,
        STATE_CONNECTED
    }
}

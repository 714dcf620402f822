/*
 * Event payload: type selects one of the actions above, and num carries a string.
 */
package com.chinaums.dhjt.beans;

/**
 * EventBus消息：1 绑定推送别名，2 标记"我的"按钮，3 播报金额
 */
public class EventBean {
    public int type;
    public String num;
}

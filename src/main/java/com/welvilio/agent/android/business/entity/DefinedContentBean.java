/*
 * Plain holder wrapping a single custom business content string.
 */
package com.welvilio.agent.android.business.entity;

/**
 * One piece of custom business content.
 */
public class DefinedContentBean {

    public String mBusniessContent;
}

/*
 * Plain holder grouping custom content entries under one customer flag string.
 */
package com.welvilio.agent.android.business.entity;

import java.util.List;

/**
 * Custom business content kept under one customer flag.
 */
public class DefinedInfoBean {

    public String mCustomerUniqueFlag;
    public List<DefinedContentBean> mDefinedContentBeans;
}

/*
 * Holds the day's transaction records as HistoryBean entries.
 */
package com.chinaums.dhjt.beans;

import com.chinaums.commondhjt.bean.HistoryBean;

import java.util.ArrayList;

/**
 * 当日交易(P099)的应答
 */
public class StatodayBean {
    public ArrayList<HistoryBean> recordarray;
}

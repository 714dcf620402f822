/*
 * Groups two lists of name/value limit entries, one for credit cards and one for debit cards.
 */
package com.chinaums.mposplugin.model;

import java.util.List;

public class LimitAmountInfo {
    public List<CardLimitInfo> creditCard; //贷记卡
    public List<CardLimitInfo> debitCard;//借记卡
}

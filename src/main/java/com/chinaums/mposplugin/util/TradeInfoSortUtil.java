/*
 * Defines the trade fields shown or printed for a transaction, each paired with a type code and a
 * Chinese label, and a fixed list of those fields in display order. Callers get the order from
 * getTradeInfoList rather than from the enum's declaration order, which differs. isAlphabetic is a
 * standalone string check that the other members do not use.
 */
package com.chinaums.mposplugin.util;

import java.util.ArrayList;

/**
 * @ClassName: TradeInfoSortUtil
 * @Description: 交易信息的打印显示排序
 */
public class TradeInfoSortUtil {

    /**
     * getName returns the Chinese label, for example "商户名称", which differs from the built-in
     * Enum.name() that returns "TRADE_INFO_MERCHANT_NAME".
     */
    public enum TradeInfo {
        TRADE_INFO_CURRENTTIME(1, "当前时间"),
        TRADE_INFO_MERCHANT_NAME(1, "商户名称"),
        TRADE_INFO_MERCHANT_NUMBER(1, "商户编号"),
        TRADE_INFO_TERMINAL_NUMBER(1, "终端号"),
        TRADE_INFO_THE_OPERATOR(1, "操作员号"),
        TRADE_INFO_MERCHANT_ORDER_NUMBER(1, "商户订单号"),

        TRADE_INFO_CREDIT_CARD_NUMBERS(1, "银行卡号"),
        TRADE_INFO_VALIDITY(1, "有效期"),
        TRADE_INFO_ISSUING_BANK(1, "发卡行"),
        TRADE_INFO_RECEIVE_SPECIAL_NUMBER(1, "收单行号"),
        TRADE_INFO_THE_TYPE_OF_TRANSACTION(1, "交易类型"),
        TRADE_INFO_NUMBER_OF_INSTALMENT(1, "分期期数"),

        TRADE_INFO_NUMBER_OF_SUCCESSFUL_TRADING(1, "成功交易总笔数"),
        TRADE_INFO_AMOUNT_OF_SUCCESSFUL_TRADING(1, "成功交易总金额"),

        TRADE_INFO_NUMBER_OF_SUCCESSFUL_CANCELING(1, "撤销总笔数"),
        TRADE_INFO_NUMBER_OF_SUCCESSFUL_REFUNDING(1, "退货总笔数"),
        TRADE_INFO_NUMBER_OF_SUCCESSFUL_BANKCRAD(1, "银行卡总笔数"),
        TRADE_INFO_AMOUNT_OF_SUCCESSFUL_BANKCARD(1, "银行卡总金额"),
        TRADE_INFO_NUMBER_OF_SUCCESSFUL_PREAUTHING(1, "预授权总笔数"),
        TRADE_INFO_AMOUNT_OF_SUCCESSFUL_PREAUTHING(1, "预授权总金额"),
        TRADE_INFO_NUMBER_OF_SUCCESSFUL_PREAUTHCOMING(1, "预授权完成总笔数"),
        TRADE_INFO_AMOUNT_OF_SUCCESSFUL_PREAUTHCOMING(1, "预授权完成总金额"),
        TRADE_INFO_NUMBER_OF_SUCCESSFUL_POSMPAY(1, "扫码总笔数"),
        TRADE_INFO_AMOUNT_OF_SUCCESSFUL_POSMPAY(1, "扫码总金额"),

        TRADE_INFO_BATCH_NUMBER(1, "批次号"),
        TRADE_INFO_VOUCHER_NUMBER(1, "凭证号"),
        TRADE_INFO_REFERENCE_NUMBER(1, "参考号"),

        TRADE_INFO_TRADE_DATE(1, "交易日期"),
        TRADE_INFO_TRADING_HOUR(1, "交易时间"),
        TRADE_INFO_TRANSACTION_AMOUNT(1, "交易金额"),
        TRADE_INFO_SALES_DOCUMENT_NO(1, "销售单据号"),
        TRADE_INFO_CSN_NO(1, "设备CSN号"),
        /**
         * REMARK is the only constant with type 2, and getTradeInfoList leaves it out, so the list
         * holds 32 of the 33 constants.
         */
        TRADE_INFO_REMARK(2, "备注");
        private int type;
        private String name;

        private TradeInfo(int type, String name) {
            this.type = type;
            this.name = name;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * 功能描述：判断name是否由英文字母组成
     *
     * @param name （String）
     * @return makeSureTemp （boolean）
     */
    public static boolean isAlphabetic(String name) {
        // String.matches must match the whole string, so "abc" gives true, while "ab1" and "中文"
        // give false. The empty string gives false because + needs at least one letter, and a null
        // name throws NullPointerException.
        boolean makeSureTemp = name.matches("^[a-zA-Z]+");// 正则表达式
        return makeSureTemp;
    }

    //返回排序后的列表
    public static ArrayList<TradeInfo> getTradeInfoList() {
        // Each call builds a new list, so a caller that reorders or trims it does not change what
        // other callers get.
        ArrayList<TradeInfo> mTradeInfo = new ArrayList<TradeInfo>();
        mTradeInfo.add(TradeInfo.TRADE_INFO_CURRENTTIME);
        mTradeInfo.add(TradeInfo.TRADE_INFO_MERCHANT_NAME);
        mTradeInfo.add(TradeInfo.TRADE_INFO_MERCHANT_NUMBER);
        mTradeInfo.add(TradeInfo.TRADE_INFO_TERMINAL_NUMBER);
        mTradeInfo.add(TradeInfo.TRADE_INFO_THE_OPERATOR);
        mTradeInfo.add(TradeInfo.TRADE_INFO_MERCHANT_ORDER_NUMBER);
        mTradeInfo.add(TradeInfo.TRADE_INFO_CREDIT_CARD_NUMBERS);
        mTradeInfo.add(TradeInfo.TRADE_INFO_VALIDITY);
        mTradeInfo.add(TradeInfo.TRADE_INFO_ISSUING_BANK);
        mTradeInfo.add(TradeInfo.TRADE_INFO_RECEIVE_SPECIAL_NUMBER);
        mTradeInfo.add(TradeInfo.TRADE_INFO_THE_TYPE_OF_TRANSACTION);
        mTradeInfo.add(TradeInfo.TRADE_INFO_NUMBER_OF_INSTALMENT);
        mTradeInfo.add(TradeInfo.TRADE_INFO_NUMBER_OF_SUCCESSFUL_TRADING);
        mTradeInfo.add(TradeInfo.TRADE_INFO_AMOUNT_OF_SUCCESSFUL_TRADING);
        // From here the order departs from the enum, because batch, voucher, reference, date,
        // time, amount, sales document and CSN come before the cancel, refund and other totals.
        // Ordinal order therefore cannot replace this list.
        mTradeInfo.add(TradeInfo.TRADE_INFO_BATCH_NUMBER);
        mTradeInfo.add(TradeInfo.TRADE_INFO_VOUCHER_NUMBER);
        mTradeInfo.add(TradeInfo.TRADE_INFO_REFERENCE_NUMBER);
        mTradeInfo.add(TradeInfo.TRADE_INFO_TRADE_DATE);
        mTradeInfo.add(TradeInfo.TRADE_INFO_TRADING_HOUR);
        mTradeInfo.add(TradeInfo.TRADE_INFO_TRANSACTION_AMOUNT);
        mTradeInfo.add(TradeInfo.TRADE_INFO_SALES_DOCUMENT_NO);
        mTradeInfo.add(TradeInfo.TRADE_INFO_CSN_NO);

        // The cancel and refund counts and the per-channel totals go last, in count-then-amount
        // pairs for each channel.
        mTradeInfo.add(TradeInfo.TRADE_INFO_NUMBER_OF_SUCCESSFUL_CANCELING);
        mTradeInfo.add(TradeInfo.TRADE_INFO_NUMBER_OF_SUCCESSFUL_REFUNDING);
        mTradeInfo.add(TradeInfo.TRADE_INFO_NUMBER_OF_SUCCESSFUL_BANKCRAD);
        mTradeInfo.add(TradeInfo.TRADE_INFO_AMOUNT_OF_SUCCESSFUL_BANKCARD);
        mTradeInfo.add(TradeInfo.TRADE_INFO_NUMBER_OF_SUCCESSFUL_PREAUTHING);
        mTradeInfo.add(TradeInfo.TRADE_INFO_AMOUNT_OF_SUCCESSFUL_PREAUTHING);
        mTradeInfo.add(TradeInfo.TRADE_INFO_NUMBER_OF_SUCCESSFUL_PREAUTHCOMING);
        mTradeInfo.add(TradeInfo.TRADE_INFO_AMOUNT_OF_SUCCESSFUL_PREAUTHCOMING);
        mTradeInfo.add(TradeInfo.TRADE_INFO_NUMBER_OF_SUCCESSFUL_POSMPAY);
        mTradeInfo.add(TradeInfo.TRADE_INFO_AMOUNT_OF_SUCCESSFUL_POSMPAY);

        return mTradeInfo;
    }
}

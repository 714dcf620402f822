/*
 * Maps one history record's pay_info list; every field of a payment line, amount included, is held
 * as a String, so callers must parse numbers themselves.
 */
package com.chinaums.dhjt.beans;

import java.util.List;

/**
 * 历史交易(P097)的一条记录：一个运单及其支付明细
 */
public class HistoryAreaBean {
    public List<PayInfoBean> pay_info;

    public static class PayInfoBean {
        public String subitemid;
        public String amount;
        public String term_id;
        public String pay_type;
        public String ref_no;
        public String vouch_no;
        public String card_no;
        public String smemo;
        public String trans_time;
        public String transtypeno;
        public String billtype;
        public String seqno;
        public String umsorderid;
    }
}

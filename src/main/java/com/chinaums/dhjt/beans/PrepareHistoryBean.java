/*
 * Plain record of one prepayment search.
 */
package com.chinaums.dhjt.beans;

/**
 * 代付查询记录，按单号判断是否相同
 */
public class PrepareHistoryBean {
    public String name;
    public String money;
    public String itemid;
    public String cardNo;
    public String bankName;

    /**
     * Only itemid is compared, so two records for the same waybill match under List.contains or
     * remove even when name or money differ; two null itemids also match.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PrepareHistoryBean)) {
            return false;
        }
        String other = ((PrepareHistoryBean) o).itemid;
        return itemid == null ? other == null : itemid.equals(other);
    }
}

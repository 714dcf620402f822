/*
 * Extends PayResponse, so it inherits every payment field and the JSON-based parcelling, and adds
 * only four slip fields.
 */
package com.chinaums.mposplugin.net.base;

import java.util.List;

/**
 * 支付应答中带回的签购单明细：签购单状态、是否已有签名、纸质签购单文本
 */
public class QuerySalesSlipDetailResponse extends PayResponse {
    public String state;
    public String totalAmount;
    public String hasSignPic;
    public List<String> paperSalesSlipDetails;
}

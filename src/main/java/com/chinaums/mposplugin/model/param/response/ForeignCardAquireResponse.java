/*
 * Fills responseParam.data from a foreign-card acquiring reply. Unlike its sibling handlers, it
 * copies most PayResponse fields as they are, without nullToEmpty, so a null in the reply stays
 * null in the result. Only the card and phone numbers pass through the PluginUtils masking
 * helpers, and the voucher address is assembled from the session trade number and three reply
 * fields.
 */
package com.chinaums.mposplugin.model.param.response;

import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.model.param.IResponse;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.base.PayResponse;

public class ForeignCardAquireResponse implements IResponse<PayResponse> {

    @Override
    public ResponseParam setResponseParam(PayResponse response, ResponseParam responseParam) {
        // A null reply leaves responseParam untouched and returns it as given.
        if (response == null) {
            return responseParam;
        }
        responseParam.data.billsMID = response.billsMID;// 商户编号
        responseParam.data.billsMercName = response.billsMercName;// 商户名称
        responseParam.data.billsMercBranchName = response.billsMercBranchName;// 分店名称
        responseParam.data.billsTID = response.billsTID;// 终端编号
        // The device id is a fixed text literal here, not read from the reply or from ScreenUtil
        // as in the other handlers.
        responseParam.data.deviceId = "暂时未添加";// 设置设备号
        responseParam.data.orderId = response.orderId;// 订单号
        responseParam.data.merOrderId = response.merOrderId;// 商户订单号
        responseParam.data.amount = response.amount;// 交易金额
        responseParam.data.currencyCode = response.currencyCode;// 货币代码
        responseParam.data.operator = response.operator;// 操作员
        responseParam.data.cardType = response.cardType;// 卡类型
        responseParam.data.orgId = response.orgId;// 机构号
        responseParam.data.authNo = response.authNo;//授权码
        responseParam.data.acqNo = response.acqNo;// 收单行编号
        responseParam.data.issNo = response.issNo;// 发卡行编号
        responseParam.data.pAccount = PluginUtils.maskCardNumber(response.pAccount);// 卡号
        responseParam.data.cardOrgCode = response.cardOrgCode;// 卡组织代码
        responseParam.data.issBankName = response.issBankName;// 发卡行名称
        responseParam.data.processCode = response.processCode;// 处理码
        responseParam.data.voucherNo = response.voucherNo;// 凭证号
        responseParam.data.voucherDate = response.voucherDate;// 凭证日期
        responseParam.data.voucherTime = response.voucherTime;// 凭证时间
        responseParam.data.liqDate = response.liqDate;// 清算日期
        responseParam.data.serviceCode = response.serviceCode;// 服务码
        responseParam.data.refId = response.refId;// 参考号
        responseParam.data.merchantId = response.merchantId;// 商户号
        responseParam.data.termId = response.termId;// 终端号
        // refersystemid and respCode are copied only by this handler among those in this package.
        responseParam.data.refersystemid = response.refersystemid;// 查询流水号
        responseParam.data.batchNo = response.batchNo;// 批次号
        responseParam.data.respCode = response.respCode;// 响应码
        responseParam.data.dealDate = response.dealDate;// 交易日期
        responseParam.data.phoneNumber = PluginUtils.maskPhoneNumber(response.phoneNumber);//手机号
        // Built by plain concatenation: trade number, then refId, then the voucherNo and
        // settlementDate parts, so "T", "R1", "V2", "L3" give
        // "TR1&voucherNo=V2&settlementDate=L3". Only the reply parts go through nullToEmpty; the
        // trade number is used as returned.
        responseParam.data.elcvoucherPictureUrl = SessionStore.getTradeNo() + PluginUtils.nullToEmpty(response.refId) + "&voucherNo=" + PluginUtils.nullToEmpty(response.voucherNo) + "&settlementDate=" + PluginUtils.nullToEmpty(response.liqDate);//电子签购单地址

        return responseParam;
    }
}

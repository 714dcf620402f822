/*
 * Serializable record of an electronic-signature upload job. It holds the transaction type, upload
 * mode, signature file and order data, retry counters and remarks. The two constructors derive the
 * retry delay from the upload mode.
 */
package com.chinaums.mposplugin.model;

import java.io.Serializable;
import java.util.List;

public class UploadEleSignInfo implements Serializable{
    //交易类型 1-消费  2-预授权  3-授权完成  17-磁条卡消费  30-余额查询  21-订单查询  27-认证交易  28-合作伙伴验证接口  25-静默签到
    public int transactionType;
    public int type = 0; // 交易成功后，自动上传随机数，并进行签名比较：0。  自动上传电子签名：1。手动上传电子签名：2.  静默上传电子签名：3

    public boolean hasSignPic;
    public String signFile;
    public String orderId;
    public String orderState;
    public String verifySignNumber;
    public String phoneNumber;
    public String salesSlip;
    public String signData;
    public String signAndRandomNumMD5Data;

    public boolean isDisable;
    public String needSendSms;
    public String notUpdateSignState;
    public int requestCount;
    /**
     * The 1L initializer survives only when the int constructor gets a mode other than 0 or 2.
     * Both constructors overwrite it in every other case.
     */
    public long retryDelay = 1L;
    public List<SignRemarkInfo> remarks;

    //操作类型: 0.退货, 1.正常上传都不传  此标识不同于操作员是否退货
    public String operationType;

    public UploadEleSignInfo() {
        type = 0;
        // The no-argument constructor always means mode 0 and sets a delay of 10 * 1000 = 10000.
        retryDelay = 10 * 1000L;
    }

    /**
     * For example, new UploadEleSignInfo(2) sets retryDelay to 5 * 1000 = 5000, mode 0 gives
     * 10000, and modes 1 or 3 keep the initial 1.
     */
    public UploadEleSignInfo(int uploadType) {
        type = uploadType;

        if (type == 2) {
            retryDelay = 5 * 1000L;
        } else if (type == 0) {
            retryDelay = 10 * 1000L;
        }
    }
}

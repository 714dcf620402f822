/*
 * Holds a merchant's profile, limits, verification elements and payment options as public fields
 * with no behaviour. Several fields start with defaults that hold until a caller overwrites them:
 * a PIN is needed, signature-less support and amount are "0", the QPS limit is 0, and the ids are
 * empty.
 */
package com.chinaums.mposplugin.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MerchantInfo {
    public String merchantType;//1普通商户,9行员商户,8高级行员商户
    public String subInst;
    public String merAuditStatus;
    public String merAuditResult;
    public String merchantState; //商户等级 0：注册用户 1：触屏版商户 2：普通商户’
    public String merchantLevel; //触屏版 触屏版(非标准) 标准触屏版 普通商户
    public String deviceCount; //设备数量
    public String secuityCode = ""; //保密码

    public String protocolId;

    public LimitAmountInfo limitAmountList;

    public List<AvsMerchantInfo> avsMerchantList;
    public List<VerifyElements> verifyElementsList;
    /**
     * Starts as an empty HashMap, so lookups work before any data is filled in, whereas
     * verifyElementsList and avsMerchantList start out null.
     */
    public Map<String, String> verifyElementsMap = new HashMap<>();

    public String isSupportSignatureLess = "0"; //是否支持免签 0:否  1:是
    public String supportSignatureLessAmount = "0"; // 免签金额 默认0

    public String paperSign;
    public boolean isNeedPIN = true; //密码类型  ：false：无密码　　　true：联机密码

    public boolean isUseBINA = false;
    public boolean isUseBINB = false;
    public boolean isUseCDCVM = false;
    public int qpsLimit = 0;  //QPS次数控制
    public String merchantId="";
    public String termId="";

    public String merchantName="";


}

/*
 * Holds a large set of transaction fields and moves them through an Android Parcel as a
 * Parcelable. writeToParcel flattens every field into the parcel, and CREATOR.createFromParcel
 * builds a default instance and reads the values back one by one. The two methods share nothing
 * but the Parcel, so they only work as a pair: each value must be read in exactly the order and
 * with exactly the type it was written. Primitive flags travel as the strings "true" or "false",
 * amount travels as a long, payResponse as a nested Parcelable and paperSalesSlipDetails as a
 * list. Every other field travels as a String.
 */
package com.chinaums.mposplugin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.chinaums.mposplugin.net.base.PayResponse;

import java.util.List;

public class TransactionInfo implements Parcelable {

    /**
     * Defaults to 1 for an instance built by the no-argument constructor. It is the only field
     * sent with writeInt and read with readInt, and it comes first in the parcel.
     */
    public int transactionType = 1;
    public String msgType;
    public String operator;
    public String memo;
    public String orgCode;

    public String orderId;
    public String orderState;
    public String merOrderId;

    /**
     * Kept as a long and sent with writeLong and readLong. Other number-like values here, such as
     * balance and the statistics totals, are Strings.
     */
    public long amount;
    public String isNeedSign;
    /**
     * These empty-string defaults hold only for instances built directly. After a parcel round
     * trip, each field gets whatever the sender wrote, which is null if the sender held null.
     */
    public String title = "";
    public String siginTitle = "";
    public String hint = "";
    public String authNo = "";
    public String saleSlipFavorite = "";
    public String paperSign = "";
    public boolean isShowEVoucherPage = true;

    public String cardNo = "";   //查询余额  获取交易信息
    public String balance = "";
    public String resultDesc;
    public String merOrderDesc = "";
    public String saleType = "";
    public String isSupportDebitCard = "";
    public String unsupportedCardType;
    public String hasSignPic = "";
    public String signFile;
    public String signMobileNo;
    public String signEmailNo;
    public String paySN;
    public boolean supportICCard = false;
    public boolean supportQpass = true;
    public boolean supportReversal = false;
    public boolean isReprint = false;
    public boolean isRevocation = false;
    /**
     * Sent with writeParcelable, so its type must implement Parcelable. A null value survives the
     * round trip as null.
     */
    public PayResponse payResponse;
    /**
     * Written with writeList and read with readArrayList, so the receiver always gets an ArrayList
     * whatever list type the sender used.
     */
    public List<String> paperSalesSlipDetails;
    public String onlineOfflineFlag = "";
    public boolean supportOffline = false;
    public boolean supportSaleSlip = false;
    public String verifySignNumber;
    public String signAndRandomNumMD5Data;
    public String resultFeatures;
    public boolean isShowPosRefundCode = false;
    public boolean isiStore = false;
    public boolean isShowSignPage = true;
    public boolean isShowPrintButton = true;
    public boolean isAutoFillEmailOrPhone = true;
    public boolean isShowQueryPrint = true;

    //统计相关参数保存
    public String totalCount; //员工当天交易总笔数
    public String totalAmount; //员工当天交易总金额
    public String totalCountSuccessForCardAcquire; // 广义金融消费成功笔数
    public String totalAmountSuccessForCardAcquire; // 广义金融消费成功金额 
    public String totalCountSuccessForPosTongAcquire; // pos通消费成功笔数
    public String totalAmountSuccessForPosTongAcquire; // pos通消费成功金额 
    public String totalCountSuccessForPreAuth; // 预授权成功笔数
    public String totalAmountSuccessForPreAuth; // 预授权成功金额
    public String totalCountSuccessForPreAuthComplete; // 预授权完成成功笔数
    public String totalAmountSuccessForPreAuthComplete; // 预授权完成成功金额 

    //分期
    public String instalmentNum;
    public boolean isInstalment = false;

//    ~~~~~~~~~~ 非本人交易参数 ~~~~~~~~~~
    public boolean ciphertextFlag = false;
    public String acctNameCiphertext;
    public String acctNoCiphertext;
    public String certNoCiphertext;
    public String phoneCiphertext;

    //~~~~~~ 和包商户号 TID ~~~~~~~~~~
    public String billsMercName;
    public String billsMID;
    public String billsTID;

    //POS机商家扫描二维码支付结果参数
    public String payState;
    public String pAccount;
    public String paySerialNum;
    public String payType;
    public String payTime;
    public String refId;
    /**
     * A boxed Boolean, unlike the other flags, which are primitives. It must not be null when the
     * object is written, because writeToParcel unboxes it.
     */
    public Boolean fromPosMPayResult = false; // POS商家扫码支付结果数据标记
    public String errorCode;

    public String acqNo; // 收单机构代码
    public String issNo; // 发卡行机构代码
    public String cardOrgCode;
    public String processCode;   //         交易处理码
    public String voucherDate;   //         凭证日期
    public String voucherTime;   //         凭证时间
    public String liqDate;
    public String serviceCode;
    public String batchNo;   //             批次号
    public String refersystemid;
    public String bankCardId;
    public String issBankName;
    public String deviceId;
    public String currencyCode;
    public String cardType;
    public boolean isUseSZHB = false;
    public boolean checkCardFlag = false;  //是否使用磁条卡

    /**
     * Leaves every field at its declared default. createFromParcel relies on this and then assigns
     * each value it reads from the parcel.
     */
    public TransactionInfo() {
        super();
    }

    /**
     * Android finds this public static final field named CREATOR by reflection when rebuilding
     * instances from a Parcel. The reads in createFromParcel mirror writeToParcel step for step.
     */
    public static final Creator<TransactionInfo> CREATOR = new Creator<TransactionInfo>() {

        @Override
        public TransactionInfo createFromParcel(Parcel source) {
            // Starts from a default instance, so each field is set only by the matching read
            // below.
            TransactionInfo transactionInfo = new TransactionInfo();
            // Must consume the int that writeToParcel writes first. Reading a String here instead
            // would misalign every later value.
            transactionInfo.transactionType = source.readInt();
            transactionInfo.msgType = source.readString();
            transactionInfo.operator = source.readString();
            transactionInfo.memo = source.readString();
            transactionInfo.orgCode = source.readString();

            transactionInfo.orderId = source.readString();
            transactionInfo.orderState = source.readString();
            transactionInfo.merOrderId = source.readString();

            // readLong matches the writeLong of amount. Reading an int here would leave part of
            // the long in the stream and shift every read after it.
            transactionInfo.amount = source.readLong();
            transactionInfo.isNeedSign = source.readString();
            transactionInfo.title = source.readString();
            transactionInfo.siginTitle = source.readString();
            transactionInfo.hint = source.readString();
            transactionInfo.authNo = source.readString();
            // Flags arrive as text. Boolean.valueOf(String) yields true only for "true" in any
            // letter case, so null or any other text becomes false before unboxing into the
            // primitive field. For example, a sender holding supportICCard true writes "true", and
            // this line restores true.
            transactionInfo.supportICCard = Boolean.valueOf(source.readString());
            transactionInfo.supportQpass = Boolean.valueOf(source.readString());
            transactionInfo.supportReversal = Boolean.valueOf(source.readString());
            transactionInfo.isReprint = Boolean.valueOf(source.readString());
            transactionInfo.isRevocation = Boolean.valueOf(source.readString());
            // Uses the class loader of the anonymous Creator class to find the concrete Parcelable
            // class recorded in the stream and its CREATOR.
            transactionInfo.payResponse = source.readParcelable(CREATOR.getClass().getClassLoader());
            transactionInfo.balance = source.readString();

            transactionInfo.merOrderDesc = source.readString();
            transactionInfo.saleType = source.readString();
            transactionInfo.isSupportDebitCard = source.readString();
            transactionInfo.hasSignPic = source.readString();
            transactionInfo.cardNo = source.readString();
            transactionInfo.resultDesc = source.readString();
            transactionInfo.unsupportedCardType = source.readString();

            transactionInfo.signFile = source.readString();
            transactionInfo.signMobileNo = source.readString();
            transactionInfo.signEmailNo = source.readString();
            transactionInfo.paySN = source.readString();
            transactionInfo.saleSlipFavorite = source.readString();
            transactionInfo.paperSign = source.readString();
            transactionInfo.isShowEVoucherPage = Boolean.valueOf(source.readString());
            // The list holds Strings, which Parcel restores without needing a class loader, so the
            // system loader passed here is not used to find their class.
            transactionInfo.paperSalesSlipDetails = source.readArrayList(ClassLoader.getSystemClassLoader());
            transactionInfo.onlineOfflineFlag = source.readString();
            transactionInfo.supportOffline = Boolean.valueOf(source.readString());
            transactionInfo.supportSaleSlip = Boolean.valueOf(source.readString());
            transactionInfo.verifySignNumber = source.readString();
            transactionInfo.signAndRandomNumMD5Data = source.readString();

            transactionInfo.resultFeatures = source.readString();
            transactionInfo.isShowPosRefundCode = Boolean.valueOf(source.readString());
            // These reads belong to fields declared below CREATOR. They sit here in the middle of
            // the stream because writeToParcel writes them at this same point.
            transactionInfo.voucherNo = source.readString();
            transactionInfo.cancelCode = source.readString();
            transactionInfo.isiStore = Boolean.valueOf(source.readString());
            transactionInfo.goodsTradeNo = source.readString();
            transactionInfo.storeId = source.readString();
            transactionInfo.storeGuideId = source.readString();
            transactionInfo.isShowSignPage = Boolean.valueOf(source.readString());
            transactionInfo.isShowPrintButton = Boolean.valueOf(source.readString());
            transactionInfo.isAutoFillEmailOrPhone = Boolean.valueOf(source.readString());
            transactionInfo.isShowQueryPrint = Boolean.valueOf(source.readString());

            //统计
            transactionInfo.totalCount = source.readString();
            transactionInfo.totalAmount = source.readString();
            transactionInfo.totalCountSuccessForCardAcquire = source.readString();
            transactionInfo.totalAmountSuccessForCardAcquire = source.readString();
            transactionInfo.totalCountSuccessForPosTongAcquire = source.readString();
            transactionInfo.totalAmountSuccessForPosTongAcquire = source.readString();
            transactionInfo.totalCountSuccessForPreAuth = source.readString();
            transactionInfo.totalAmountSuccessForPreAuth = source.readString();
            transactionInfo.totalCountSuccessForPreAuthComplete = source.readString();
            transactionInfo.totalAmountSuccessForPreAuthComplete = source.readString();
            transactionInfo.instalmentNum = source.readString();
            transactionInfo.isInstalment = Boolean.valueOf(source.readString());


            // The ciphertext group comes after the instalment pair and before the bills fields,
            // matching its position on the write side.
            transactionInfo.ciphertextFlag = Boolean.valueOf(source.readString());
            transactionInfo.acctNameCiphertext = source.readString();
            transactionInfo.acctNoCiphertext = source.readString();
            transactionInfo.certNoCiphertext = source.readString();
            transactionInfo.phoneCiphertext = source.readString();


            transactionInfo.billsMercName = source.readString();
            transactionInfo.billsMID = source.readString();
            transactionInfo.billsTID = source.readString();

            //POS机商家扫描二维码支付结果参数
            transactionInfo.payState = source.readString();
            transactionInfo.pAccount = source.readString();
            transactionInfo.paySerialNum = source.readString();
            transactionInfo.payType = source.readString();
            transactionInfo.payTime = source.readString();
            transactionInfo.refId = source.readString();
            // fromPosMPayResult is a Boolean, so the object returned by valueOf is stored
            // unboxed-free. After a read it is never null, even if the text was missing.
            transactionInfo.fromPosMPayResult = Boolean.valueOf(source.readString());
            transactionInfo.errorCode = source.readString();

            transactionInfo.acqNo = source.readString();
            transactionInfo.issNo = source.readString();
            transactionInfo.cardOrgCode = source.readString();
            transactionInfo.processCode = source.readString();
            transactionInfo.voucherDate = source.readString();
            transactionInfo.voucherTime = source.readString();
            transactionInfo.liqDate = source.readString();
            transactionInfo.serviceCode = source.readString();
            transactionInfo.batchNo = source.readString();
            transactionInfo.refersystemid = source.readString();
            transactionInfo.bankCardId = source.readString();
            transactionInfo.issBankName = source.readString();
            transactionInfo.deviceId = source.readString();

            transactionInfo.currencyCode = source.readString();
            transactionInfo.cardType = source.readString();

            // These final two reads match the final two writes. A new field added to both methods
            // at the same position keeps the stream aligned.
            transactionInfo.isUseSZHB = Boolean.valueOf(source.readString());
            transactionInfo.checkCardFlag = Boolean.valueOf(source.readString());


            return transactionInfo;
        }

        @Override
        public TransactionInfo[] newArray(int size) {
            // Returns an array of the requested size filled with nulls, as the Parcelable.Creator
            // contract expects for typed array reads.
            return new TransactionInfo[size];
        }
    };

    /**
     * Declared after CREATOR but still parcelled. Both methods handle these fields between
     * isShowPosRefundCode and isShowSignPage, with isiStore placed among them.
     */
    public String cancelCode;
    public String voucherNo;
    public String goodsTradeNo;
    public String storeId;

    public String storeGuideId;

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content-description bitmask is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the wire format. createFromParcel reads the same fields with the same
        // types in this sequence, so moving a single line here corrupts every value read after it.
        dest.writeInt(transactionType);
        dest.writeString(msgType);
        dest.writeString(operator);
        dest.writeString(memo);
        dest.writeString(orgCode);

        dest.writeString(orderId);
        dest.writeString(orderState);
        dest.writeString(merOrderId);

        // Written as a long, which is 8 bytes in the stream. The matching readLong must keep the
        // same slot on the read side.
        dest.writeLong(amount);
        dest.writeString(isNeedSign);
        dest.writeString(title);
        dest.writeString(siginTitle);
        dest.writeString(hint);
        dest.writeString(authNo);
        // Each primitive flag is written as text, so false becomes "false" and true becomes
        // "true". The read side parses it back with Boolean.valueOf.
        dest.writeString(Boolean.toString(supportICCard));
        dest.writeString(Boolean.toString(supportQpass));
        dest.writeString(Boolean.toString(supportReversal));
        dest.writeString(Boolean.toString(isReprint));
        dest.writeString(Boolean.toString(isRevocation));
        // Passes flags through to the nested object's own writeToParcel. A null payResponse is
        // written as a null marker, which readParcelable turns back into null.
        dest.writeParcelable(payResponse, flags);
        dest.writeString(balance);
        dest.writeString(merOrderDesc);
        dest.writeString(saleType);
        dest.writeString(isSupportDebitCard);
        dest.writeString(hasSignPic);
        dest.writeString(cardNo);
        dest.writeString(resultDesc);
        dest.writeString(unsupportedCardType);
        dest.writeString(signFile);
        dest.writeString(signMobileNo);
        dest.writeString(signEmailNo);
        dest.writeString(paySN);
        dest.writeString(saleSlipFavorite);
        dest.writeString(paperSign);
        dest.writeString(Boolean.toString(isShowEVoucherPage));
        // A null list is written with length -1 and read back as null. Otherwise each element is
        // stored with a type tag that readArrayList uses to restore it.
        dest.writeList(paperSalesSlipDetails);
        dest.writeString(onlineOfflineFlag);
        dest.writeString(Boolean.toString(supportOffline));
        dest.writeString(Boolean.toString(supportSaleSlip));
        dest.writeString(verifySignNumber);
        dest.writeString(signAndRandomNumMD5Data);
        dest.writeString(resultFeatures);
        dest.writeString(Boolean.toString(isShowPosRefundCode));
        // voucherNo and cancelCode sit between isShowPosRefundCode and isiStore here, exactly
        // where createFromParcel expects them.
        dest.writeString(voucherNo);
        dest.writeString(cancelCode);
        dest.writeString(Boolean.toString(isiStore));
        dest.writeString(goodsTradeNo);
        dest.writeString(storeId);
        dest.writeString(storeGuideId);
        dest.writeString(Boolean.toString(isShowSignPage));
        dest.writeString(Boolean.toString(isShowPrintButton));
        dest.writeString(Boolean.toString(isAutoFillEmailOrPhone));
        dest.writeString(Boolean.toString(isShowQueryPrint));


        //统计
        dest.writeString(totalCount); //员工当天交易总笔数
        dest.writeString(totalAmount); //员工当天交易总金额
        dest.writeString(totalCountSuccessForCardAcquire); // 广义金融消费成功笔数
        dest.writeString(totalAmountSuccessForCardAcquire); // 广义金融消费成功金额
        dest.writeString(totalCountSuccessForPosTongAcquire); // pos通消费成功笔数
        dest.writeString(totalAmountSuccessForPosTongAcquire); // pos通消费成功金额
        dest.writeString(totalCountSuccessForPreAuth); // 预授权成功笔数
        dest.writeString(totalAmountSuccessForPreAuth); // 预授权成功金额
        dest.writeString(totalCountSuccessForPreAuthComplete); // 预授权完成成功笔数
        dest.writeString(totalAmountSuccessForPreAuthComplete); // 预授权完成成功金额
        dest.writeString(instalmentNum);
        dest.writeString(Boolean.toString(isInstalment));

        dest.writeString(Boolean.toString(ciphertextFlag));
        dest.writeString(acctNameCiphertext);
        dest.writeString(acctNoCiphertext);
        dest.writeString(certNoCiphertext);
        dest.writeString(phoneCiphertext);

        dest.writeString(billsMercName);
        dest.writeString(billsMID);
        dest.writeString(billsTID);

        //POS机商家扫描二维码支付结果参数
        dest.writeString(payState);
        dest.writeString(pAccount);
        dest.writeString(paySerialNum);
        dest.writeString(payType);
        dest.writeString(payTime);
        dest.writeString(refId);
        // Boolean.toString(boolean) unboxes fromPosMPayResult here. A null value throws a
        // NullPointerException at this point, after all earlier fields have already been written.
        dest.writeString(Boolean.toString(fromPosMPayResult));
        dest.writeString(errorCode);

        dest.writeString(acqNo);
        dest.writeString(issNo);
        dest.writeString(cardOrgCode);
        dest.writeString(processCode);
        dest.writeString(voucherDate);
        dest.writeString(voucherTime);
        dest.writeString(liqDate);
        dest.writeString(serviceCode);
        dest.writeString(batchNo);
        dest.writeString(refersystemid);
        dest.writeString(bankCardId);
        dest.writeString(issBankName);
        dest.writeString(deviceId);
        // currencyCode and cardType go out as plain strings, just before the last two flags, to
        // match the read order.
        dest.writeString(currencyCode);
        dest.writeString(cardType);

        dest.writeString(Boolean.toString(isUseSZHB));
        dest.writeString(Boolean.toString(checkCardFlag));

    }

}

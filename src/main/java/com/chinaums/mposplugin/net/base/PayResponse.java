/*
 * Holds a payment answer as public string fields, plus sign remarks and an embedded sales slip
 * detail, and lets it cross Android component boundaries as a Parcelable. The fields are not
 * written one by one: the whole object goes to a single JSON string through Gson, and CREATOR
 * rebuilds it from that string. New fields therefore travel without any change to the parcel code,
 * but writing and reading must stay symmetric, with exactly one string each way.
 */
package com.chinaums.mposplugin.net.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.google.gson.GsonBuilder;

import java.util.List;

/**
 * 支付类应答；随TransactionInfo以JSON形式写入Parcel
 */
public class PayResponse extends BaseResponse implements Parcelable {
    public String acqNo;
    public String amount;
    public String authNo;
    public String balance;
    public String batchNo;
    public String billsMID;
    public String billsMercBranchName;
    public String billsMercName;
    public String billsTID;
    public String cardOrgCode;
    public String cardType;
    public String currencyCode;
    public String dealDate;
    public String elcvoucherPictureUrl;
    public String emailNumber;
    public String expireDate;
    public String fullPAccount;
    public String icCardData;
    public String icCardDataKsn;
    public String isNeedSign;
    public String issBankName;
    public String issNo;
    public String liqDate;
    public String merOrderId;
    public String mchntOrderId;
    public String merchantId;
    public String operator;
    public String orderId;
    public String orgId;
    public String pAccount;
    public String packetNo;
    public String paySerialNum;
    public String phoneNumber;
    public String processCode;
    public String refId;
    public String refersystemid;
    public List<SignRemarkInfo> remarks;
    public String respCode;
    public String respInfo;
    public String resultFeatures;
    public String salesSlip;
    public String serviceCode;
    public String targetSys;
    public String termId;
    public String totalMoney;
    public String transType;
    public String transactionCode;
    public String txnType;
    public String verifySignNumber;
    public String voucherDate;
    public String voucherNo;
    public String voucherTime;
    public QuerySalesSlipDetailResponse QuerySalesSlipDetailResponse;

    @Override
    public int describeContents() {
        // No file descriptors are parcelled, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Gson writes every non-transient field, including the nested QuerySalesSlipDetailResponse
        // and the remarks list; flags are ignored because the parcel always carries exactly one
        // string.
        dest.writeString(new GsonBuilder().create().toJson(this));
    }

    public static final Creator<PayResponse> CREATOR = new Creator<PayResponse>() {
        @Override
        public PayResponse createFromParcel(Parcel source) {
            // Reads back the single string that writeToParcel wrote and hands it to fromJsonString
            // with the target class, so the reads match the writes in order and count.
            return fromJsonString(source.readString(), PayResponse.class);
        }

        @Override
        public PayResponse[] newArray(int size) {
            return new PayResponse[size];
        }
    };
}

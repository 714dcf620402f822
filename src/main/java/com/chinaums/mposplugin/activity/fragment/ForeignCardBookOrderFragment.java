/*
 * Places a foreign-card order as soon as the activity is created, without showing any form. It
 * copies order fields from the arguments into a ForeignCardBookOrderAction request and sends it
 * behind a loading dialog. On success it writes the returned orderId and orderTime back into the
 * arguments. It then uses the merchant's verify elements to decide whether authentication is
 * needed, and opens one of three pages with a bundle holding a new TransactionInfo. On failure or
 * timeout the fragment finishes with a result bundle that carries the error text.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.EmailRule;
import com.chinaums.mposplugin.PhoneRule;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.RuleChain;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.MerchantInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.VerifyElements;
import com.chinaums.mposplugin.net.action.ForeignCardBookOrderAction;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.util.MySlf4jLog;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 外卡下订单
 */
public class ForeignCardBookOrderFragment extends BaseFragment {

    protected static final Logger log = LoggerFactory.getLogger(ForeignCardBookOrderFragment.class);

    @Override
    protected void initView(View contentView) {
    }

    @Override
    protected String getTitle() {
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Uses a plain layout because this page binds no views; initView is empty.
        return inflater.inflate(R.layout.umsmpospi_fragment_default,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request is sent immediately, so the arguments must already hold the order fields.
        placeOrder();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is always consumed while the order is in progress.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 下订单
     */
    private void placeOrder() {
        MySlf4jLog.debug(log, "交易信息->开始下单");
        final ForeignCardBookOrderAction.Request request = new ForeignCardBookOrderAction.Request();
        request.merOrderId = arguments.getString("merOrderId");//商户订单号
        request.merOrderDesc = arguments.getString("merOrderDesc");//订单描述
        request.billsMID = arguments.getString("billsMID");//商户号
        request.billsTID = arguments.getString("billsTID");//终端号
        request.operator = arguments.getString("operator");//操作员

        // The consumerPhone argument is checked against both the phone rule and the email rule. A
        // single value can therefore fill phoneNumber, email, both or neither.
        RuleChain phoneRuleChain = new RuleChain<String>("consumerPhone").add(new PhoneRule());
        RuleChain emailRuleChain = new RuleChain<String>("consumerPhone").add(new EmailRule());
        if (phoneRuleChain.validate(arguments.getString("consumerPhone"))) {
            MySlf4jLog.debug(log, "交易信息->手机号校验通过");
            request.phoneNumber = arguments.getString("consumerPhone");//手机号
        }
        if (emailRuleChain.validate(arguments.getString("consumerPhone"))) {
            MySlf4jLog.debug(log, "交易信息->邮箱校验通过");
            request.email = arguments.getString("consumerPhone");//邮箱
        }
        request.remark = arguments.getString("memo");//备注
        request.amount = arguments.getString("amount");//金额

        // Records merOrderId in ScreenUtil before the request goes out.
        ScreenUtil.setMerOrderId(request.merOrderId);
        showLoading(MyApplication.getAppString(R.string.umsmpospi_connectInternet), false, "page_book_order");

        sendRequest(request, NetManager.TIMEOUT.NORMAL,
                ForeignCardBookOrderAction.Response.class, false, new DefaultNetworkCallback() {
                    @Override
                    public void onSuccess(Context context, BaseResponse response) {
                        ForeignCardBookOrderAction.Response bookOrderResponse = (ForeignCardBookOrderAction.Response)
                                response;
                        // Writing orderId into the arguments is what lets buildOrderBundle read it
                        // later.
                        arguments.putString("orderId", bookOrderResponse.orderId);
                        arguments.putString("orderTime", bookOrderResponse.orderTime);
                        MySlf4jLog.debug(log, "交易信息->下单成功 orderId=" + bookOrderResponse.orderId +
                                " orderTime=" + bookOrderResponse.orderTime);

                        MerchantInfo merchantInfo = SessionStore.getMerchantInfo();
                        DialogUtils.dismissLoading();

                        //是否存在卡号以外的有效验证要素
                        boolean isPasswordBoardVisable = false;

                        List<VerifyElements> elements = merchantInfo.verifyElementsList;
                        if (elements != null) {
                            for (VerifyElements item : elements) {
                                if ("1".equals(item.isVaild) && "acctNo".equals(item.name)) {
                                    merchantInfo.verifyElementsMap.put(item.name, item.isVaild);
                                }
                                if ("1".equals(item.isVaild)
                                        && !"acctNo".equals(item.name)) {
                                    isPasswordBoardVisable = true;
                                }
                            }
                        } else {
                            isPasswordBoardVisable = false;
                        }

                        // Routing order: isShowOrderInfo goes to order confirm first. Otherwise,
                        // authentication is chosen when the flag is set and payType is neither
                        // POSMPAY (case-sensitive) nor PREPAIDCARD (case-insensitive). Anything
                        // else goes to swipe card.
                        if (arguments.getBoolean("isShowOrderInfo", false)) {
                            switchPage("page_order_confirm", buildOrderBundle(arguments), PageSwitcherConst.AnimType.NONE);
                        } else if (isPasswordBoardVisable && !arguments.getString("payType", "").equals("POSMPAY")
                                && !"PREPAIDCARD".equalsIgnoreCase(arguments.getString("payType"))) {
                            switchPage("page_authentication", buildOrderBundle(arguments), PageSwitcherConst.AnimType.NONE);
                        } else {
                            switchPage("page_swipe_card", buildOrderBundle(arguments), PageSwitcherConst.AnimType.NONE);
                        }
                    }

                    @Override
                    public void onFailure(Context context, String errorCode, String errorMessage, BaseResponse response) {
                        MySlf4jLog.debug(log, "交易信息->下单失败 errorMsg=" + errorMessage);
                        DialogUtils.dismissLoading();
                        // The error text has the form 下单失败 + message + (code).
                        showOrderError("下单失败" + errorMessage + "(" + errorCode + ")");
                    }

                    @Override
                    public void onTimeout(Context context) {
                        DialogUtils.dismissLoading();
                        MySlf4jLog.debug(log, "交易信息->下单超时");
                        showOrderError("下单超时");
                    }
                });
    }

    /**
     * Writes into, and returns, the same params Bundle, so the arguments themselves end up
     * carrying the new TransactionInfo.
     */
    private Bundle buildOrderBundle(Bundle params) {
        TransactionInfo transactionInfo = new TransactionInfo();
        transactionInfo.supportICCard = true;
        transactionInfo.supportReversal = false;
        transactionInfo.unsupportedCardType = params.getString("unsupportedCardType", "");
        transactionInfo.orderId = params.getString("orderId");
        // The foreign-card order always uses transaction type 17 and this fixed msgType.
        transactionInfo.transactionType = 17;
        transactionInfo.msgType = "51000542";
        transactionInfo.title = MyApplication.getAppString(R.string.umsmpospi_foreigncard_aquire);
        transactionInfo.siginTitle = MyApplication.getAppString(R.string.umsmpospi_electric_pay);
        transactionInfo.saleSlipFavorite = params.getString("saleSlipFavorite");
        // The display flags default to true when the caller leaves them out.
        transactionInfo.isShowEVoucherPage = params.getBoolean("isShowEVoucherPage", true);
        transactionInfo.merOrderId = params.getString("merOrderId");
        transactionInfo.hint = MyApplication.getAppString(R.string.umsmpospi_pay_with_ic_hint);
        transactionInfo.memo = params.getString("memo");
        // The amount string must be a plain integer; a missing or non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        transactionInfo.amount = Long.parseLong(this.arguments.getString("amount"));
        transactionInfo.orderState = this.arguments.getString("amount");
        // signMobileNo takes the raw consumerPhone, whether or not it passed either rule.
        transactionInfo.signMobileNo = params.getString("consumerPhone");
        transactionInfo.isShowPrintButton = params.getBoolean("isShowPrintButton", true);
        transactionInfo.isAutoFillEmailOrPhone = params.getBoolean("isAutoFillEmailOrPhone", true);

        Bundle bundle = params;
        bundle.putParcelable(TransactionInfo.class.getSimpleName(), transactionInfo);
        return bundle;
    }

    private void showOrderError(String errorDesc) {
        // Builds a minimal type-17 TransactionInfo that carries only the error description, and
        // finishes with the standard result bundle made from it.
        TransactionInfo transactionInfo = new TransactionInfo();
        transactionInfo.transactionType = 17;
        transactionInfo.resultDesc = errorDesc;
        Bundle bundle = TransactionResultBundles.createResultBundle(transactionInfo);
        finishWithResult(bundle);
    }
}

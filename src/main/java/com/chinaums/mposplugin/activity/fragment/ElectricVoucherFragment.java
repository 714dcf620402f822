/*
 * Shows the electronic sales slip for a finished card transaction and routes the user to the
 * signing or signature-result pages. onActivityCreated reads the TransactionInfo argument and may
 * jump straight to another page. Otherwise it renders from slip details already embedded in the
 * payment response (showSalesSlipDetail) or fetches them with an order inquiry (loadOrder). Both
 * paths feed applyRemarks and then showRemarks, which fill remarkList and draw the rows.
 * originalResponse keeps the payment response as first received, because payResponse is later
 * replaced by the slip or inquiry response. finishWithResult and cancelTransaction restore that
 * response and close the page with a result bundle carrying a JSON response.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.Base64Util;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.EnvironmentDetector;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.DensityUtil;
import com.chinaums.mposplugin.ImageStore;
import com.chinaums.mposplugin.Md5Util;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.OrderInquiryAction;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.net.base.PayResponse;
import com.chinaums.mposplugin.net.base.QuerySalesSlipDetailResponse;
import com.chinaums.mposplugin.ConfigManager;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.service.UploadEleSignatureService;
import com.chinaums.mposplugin.util.MySlf4jLog;
import com.chinaums.mposplugin.util.TradeInfoSortUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 电子签购单/拍照签名
 */
public class ElectricVoucherFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Shared by every instance; the callbacks and goToSignPage log through MySlf4jLog with it.
     */
    protected static final Logger logger = LoggerFactory.getLogger(ElectricVoucherFragment.class);

    private TextView amountText;
    private Button signButton;
    private TextView titleText;
    private TransactionInfo transactionInfo;
    private ImageView titleImage;
    private LinearLayout contentLayout;
    private LinearLayout basicDataLayout;
    /**
     * The payment response as received, kept only for non-reprints. Remarks patch its fields, and
     * it is restored into transactionInfo.payResponse before results are built or the sign page is
     * opened.
     */
    private PayResponse originalResponse;
    private TextView resultText;
    private LinearLayout resultLayout;

    private LinearLayout rootView;

    /**
     * Click debounce flag. onClick clears it and a timer task sets it back after 1500 ms.
     */
    private boolean canClick = true;

    /**
     * Set to true only for transaction type 3 in updateTitleByType. It is passed to updateTitleBar
     * on every title refresh.
     */
    private boolean hideResultFlag = false;

    /**
     * String resource for the first line of the load-failure and timeout dialogs.
     * updateTitleByType sets it before loadOrder can fail.
     */
    private int errorTitleRes;

    /**
     * True when the embedded slip details are used instead of a network inquiry. applyRemarks then
     * stops overwriting the merchant name.
     */
    boolean needQueryResult = false;
    /**
     * Remarks collected for display. Two entries or fewer are treated as an invalid order and end
     * the page.
     */
    private List<SignRemarkInfo> remarkList = new ArrayList<SignRemarkInfo>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.umsmpospi_fragment_electric_voucher, container, false);
    }

    @Override
    protected String getTitle() {

        return transactionInfo != null ? transactionInfo.title : "";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The "TransactionInfo" argument must be present, because it is dereferenced on the next
        // line without a null check.
        transactionInfo = (TransactionInfo) arguments.get("TransactionInfo");
        // 如果不是重打印交易号，则保留原始交易报文
        if (!transactionInfo.isReprint) {
            originalResponse = transactionInfo.payResponse;
            // Runs only when the slip details are usable. A "merchantName" remark always sets the
            // branch name, and sets the merchant name only when that name is the empty string; a
            // null name is left null.
            if (isSignTransactionType() && !hasNoSlipDetails()) {
                if (transactionInfo.payResponse.QuerySalesSlipDetailResponse != null
                        && transactionInfo.payResponse.QuerySalesSlipDetailResponse.remarks != null
                        && transactionInfo.payResponse.QuerySalesSlipDetailResponse.remarks.size() > 0) {
                    for (int i = 0; i < transactionInfo.payResponse.QuerySalesSlipDetailResponse.remarks.size(); i++) {
                        SignRemarkInfo info = transactionInfo.payResponse.QuerySalesSlipDetailResponse.remarks.get(i);

                        if (originalResponse != null && "merchantName".equals(info.id)) {

                            originalResponse.billsMercBranchName = info.value;
                            // 商户名称
                            if ("".equals(originalResponse.billsMercName)) {
                                originalResponse.billsMercName = info.value;
                            }
                        }
                    }
                }

            }
        }

        // Copied before payResponse is replaced further down, so the verification number and
        // features stay with the transaction.
        if (transactionInfo.payResponse != null) {
            transactionInfo.verifySignNumber = transactionInfo.payResponse.verifySignNumber;
            transactionInfo.resultFeatures = transactionInfo.payResponse.resultFeatures;
        }

        // Four early redirects are checked in order. The first that matches switches page and
        // returns, skipping all rendering. Here the page goes to the signature message page when
        // the voucher page is not requested, and either paper signing applies or no sign page is
        // shown, unless the type is 3.
        if (!transactionInfo.isShowEVoucherPage
                && (isPaperSign() || !transactionInfo.isShowSignPage)
                && transactionInfo.transactionType != 3) {
            Bundle bn = new Bundle();
            bn.putParcelable("TransactionInfo", transactionInfo);
            switchPage("page_electric_sign_msg", bn, PageSwitcherConst.AnimType.NONE, true);
            return;
        }

        LogUtil2.debug("transactionType = " + transactionInfo.transactionType + "---" + "isSupportSignatureLess() = " + isSignatureLessSupported());

        // When signature-less applies and the voucher page is not requested, this check and the
        // next one both go to the signature message page, whatever saleSlipFavorite holds.
        if ((isSignatureLessSupported())
                && !transactionInfo.isShowEVoucherPage
                && "defaultType".equalsIgnoreCase(transactionInfo.saleSlipFavorite)) {
            Bundle bn = new Bundle();
            bn.putParcelable("TransactionInfo", transactionInfo);
            switchPage("page_electric_sign_msg", bn, PageSwitcherConst.AnimType.NONE, true);
            return;
        }

        if ((isSignatureLessSupported())
                && !transactionInfo.isShowEVoucherPage
                && !"defaultType".equalsIgnoreCase(transactionInfo.saleSlipFavorite)) {
            Bundle bn = new Bundle();
            bn.putParcelable("TransactionInfo", transactionInfo);
            switchPage("page_electric_sign_msg", bn, PageSwitcherConst.AnimType.NONE, true);
            return;
        }

        // Card-read transaction types other than 3 go straight to the signing page when the
        // voucher page is not requested.
        if (!transactionInfo.isShowEVoucherPage
                && PluginUtils.isCardReadType(transactionInfo.transactionType)
                && transactionInfo.transactionType != 3) {
            Bundle bn = new Bundle();
            bn.putParcelable("TransactionInfo", transactionInfo);
            switchPage("page_electric_sign", bn, PageSwitcherConst.AnimType.NONE, true);
            return;
        }

        // Must run before loadOrder, because its failure dialogs read errorTitleRes.
        updateTitleByType();
        // The embedded slip response replaces payResponse. Its signature flags, state and paper
        // slip lines are copied into transactionInfo, as the inquiry success handler does.
        if (isSignTransactionType() && !hasNoSlipDetails()) {
            needQueryResult = true;

            QuerySalesSlipDetailResponse tmpQuerySalesDetailResponse = transactionInfo.payResponse.QuerySalesSlipDetailResponse;

            // The slip response is also dereferenced unguarded below, so this branch relies on
            // hasNoSlipDetails having confirmed that payResponse is non-null.
            if (transactionInfo.payResponse != null
                    && PluginUtils.isNotEmptyString(transactionInfo.payResponse.merOrderId)) {
                tmpQuerySalesDetailResponse.merOrderId = transactionInfo.payResponse.merOrderId;
            }

            transactionInfo.payResponse = tmpQuerySalesDetailResponse;

            transactionInfo.hasSignPic = tmpQuerySalesDetailResponse.hasSignPic;
            transactionInfo.isNeedSign = tmpQuerySalesDetailResponse.isNeedSign;
            transactionInfo.orderState = tmpQuerySalesDetailResponse.state;
            transactionInfo.paperSalesSlipDetails = tmpQuerySalesDetailResponse.paperSalesSlipDetails;

            // A reprint has no amount of its own, so it takes the slip's totalAmount.
            if (transactionInfo.isReprint) {
                transactionInfo.amount = PluginUtils.parseLongOrZero(tmpQuerySalesDetailResponse.totalAmount);
            }
        }

        // needQueryResult is true only when the embedded details were adopted. Otherwise the slip
        // is fetched by order id.
        if (needQueryResult) {

            showSalesSlipDetail();
        } else {
            loadOrder(transactionInfo.orderId);
        }


    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reapplies the title bar when the fragment becomes visible again, using the current
        // hideResultFlag.
        if (!hidden) {
            updateTitleBar(hideResultFlag, getPageName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        updateTitleBar(hideResultFlag, getPageName());

        // For a reprint without a voucher page, the root view is kept invisible. In that case both
        // rendering paths switch to a signing page instead of showing rows.
        if (!transactionInfo.isShowEVoucherPage && transactionInfo.isReprint) {
            rootView.setBackgroundResource(R.drawable.umsmpospi_transparent);
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Transaction type codes 1, 2, 3, 4, 10 and 22 count as sign types. They decide whether
     * embedded slip details are used, the inquiry msgType, and whether local remarks are added.
     */
    private boolean isSignTransactionType() {
        return transactionInfo.transactionType == 2
                || transactionInfo.transactionType == 1
                || transactionInfo.transactionType == 4
                || transactionInfo.transactionType == 10
                || transactionInfo.transactionType == 3
                || transactionInfo.transactionType == 22;
    }

    /**
     * Returns false only when the slip response exists, reports no error, and has at least one
     * paper slip line. For example, a response with an empty paperSalesSlipDetails list still
     * counts as having no details.
     */
    private boolean hasNoSlipDetails() {
        boolean noSlipDetails = true;
        if (transactionInfo.payResponse == null || transactionInfo.payResponse.QuerySalesSlipDetailResponse == null) {
            noSlipDetails = true;
        } else {
            QuerySalesSlipDetailResponse slipDetails = transactionInfo.payResponse.QuerySalesSlipDetailResponse;
            List<String> paperSlipDetails = slipDetails.paperSalesSlipDetails;

            if (slipDetails.hasError() || paperSlipDetails == null || paperSlipDetails.isEmpty()) {
                noSlipDetails = true;
            } else {
                noSlipDetails = false;
            }
        }

        return noSlipDetails;
    }

    private void showSalesSlipDetail() {
        try {
            // The cast holds because onActivityCreated has just put the slip response into
            // payResponse.
            QuerySalesSlipDetailResponse tmpReponse = (QuerySalesSlipDetailResponse) transactionInfo.payResponse;

            // Types 22 and 10 show the refund-success text in the result title.
            if (transactionInfo.transactionType == 22
                    || transactionInfo.transactionType == 10) {
                resultText.setText(R.string.umsmpospi_refund_success);
            }

            amountText.setText(PluginUtils.formatAmount(transactionInfo.amount + "",
                    1));

            // Fills remarkList and patches originalResponse before the size check below depends on
            // it.
            applyRemarks(transactionInfo.payResponse);

            // Fewer than three remarks, or state "0", ends the page with an error-order message.
            // For example, a slip with only two displayable remarks never renders.
            if (remarkList.size() <= 2 || "0".equals(tmpReponse.state)) {
                finishWithResult(new Bundle(),
                        MyApplication.getAppString(R.string.umsmpospi_error_order));
                return;
            }
            // transType is read from the replaced payResponse, that is, from the slip details.
            setSignTitle(transactionInfo.payResponse.transType);
            // Reprint without a voucher page: no rows are drawn; the page switches to a signing
            // page instead.
            if (!transactionInfo.isShowEVoucherPage && transactionInfo.isReprint) {
                Bundle bn = new Bundle();
                bn.putParcelable("TransactionInfo", transactionInfo);

                // No signature needed, or one already uploaded: the result page is shown directly.
                if ((Const.IsNeedSign.UNNEED_SIGN.getValue()).equals(tmpReponse.isNeedSign)
                        || (Const.HasSignPic.SIGNED.getValue()).equals(tmpReponse.hasSignPic)) {

                    switchPage("page_electric_sign_msg", bn, PageSwitcherConst.AnimType.NONE, true);
                } else {
                    // Looks for a locally stored signature file for this order and state. If one
                    // exists, the user goes to the result page instead of signing again.
                    String filePath = UploadEleSignatureService.getSignFilePath(tmpReponse.orderId,
                            tmpReponse.state);

                    if (filePath != null) {
                        transactionInfo.signFile = filePath;

                        // The check value is MD5 of (MD5 of the Base64 text of the PNG bytes)
                        // followed by verifySignNumber. It is computed only when a verification
                        // number came with the payment.
                        if (transactionInfo.verifySignNumber != null) {
                            byte[] fileBuff = loadSignPngBytes(filePath);

                            String bMD5 = Md5Util.md5(Base64Util.encode(fileBuff));

                            transactionInfo.signAndRandomNumMD5Data = Md5Util.md5(bMD5
                                    + transactionInfo.verifySignNumber);
                        }

                        bn.putParcelable("TransactionInfo", transactionInfo);
                        switchPage("page_electric_sign_msg", bn, PageSwitcherConst.AnimType.NONE, true);
                    } else {
                        // No local signature file, so the user must sign.
                        switchPage("page_electric_sign", bn, PageSwitcherConst.AnimType.NONE, true);
                    }

                }
                return;
            }
            // Normal path: shows the button and content, then draws the remark rows into
            // basicDataLayout.
            showContentView();
            basicDataLayout.setVisibility(View.VISIBLE);
            showRemarks(remarkList);
        } catch (Exception e2) {
            if (ConfigManager.isOnlineEnv()) {
                Toast.makeText(activity, "接收数据出现问题了吗!", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * 根据订单号获取小票数据签名
     *
     * @param orderId
     */
    private void loadOrder(String orderId) {
        // Only sign types set this msgType; other types send the request with the default.
        OrderInquiryAction.OrderInquiryRequest orderInquiryRequest = new OrderInquiryAction.OrderInquiryRequest();
        if (isSignTransactionType()) {
            orderInquiryRequest.msgType = "19902505";
        }
        orderInquiryRequest.orderId = orderId;

        // The html signFormat is requested only when EnvironmentDetector.isUposInstalled returns
        // true.
        if (EnvironmentDetector.isUposInstalled(MyApplication.getAppContext(), true)) {
            orderInquiryRequest.signFormat = "html";
        }
        // Session remarks go into a new list, so the request does not hold the session's list
        // object.
        List<SignRemarkInfo> localRemarks = new ArrayList<SignRemarkInfo>();
        localRemarks.addAll(SessionStore.getSignRemarks());
        orderInquiryRequest.remarks = localRemarks;

        // Uses the slow timeout. The callbacks below drive the rest of the page flow.
        sendRequest(orderInquiryRequest, NetManager.TIMEOUT.SLOW, OrderInquiryAction.OrderInquiryResponse.class, true,
                new DefaultNetworkCallback() {

                    @Override
                    public void onSuccess(Context context, BaseResponse response) {
                        MySlf4jLog.info(logger, "签购单加载成功");
                        OrderInquiryAction.OrderInquiryResponse tmpReponse = (OrderInquiryAction.OrderInquiryResponse) response;
                        try {

                            // The same flow as showSalesSlipDetail, but on the inquiry response.
                            // payType also comes from the response's txnType.
                            transactionInfo.payType = tmpReponse.txnType;
                            // Keeps the payment's merOrderId when the inquiry response replaces
                            // payResponse, so the id is not lost.
                            if (transactionInfo.payResponse != null
                                    && PluginUtils.isNotEmptyString(transactionInfo.payResponse.merOrderId)) {
                                tmpReponse.merOrderId = transactionInfo.payResponse.merOrderId;
                            }
                            transactionInfo.payResponse = tmpReponse;

                            transactionInfo.hasSignPic = tmpReponse.hasSignPic;
                            transactionInfo.isNeedSign = tmpReponse.isNeedSign;
                            transactionInfo.orderState = tmpReponse.state;
                            transactionInfo.paperSalesSlipDetails = tmpReponse.paperSalesSlipDetails;

                            // Reprints take their amount from the inquiry's totalAmount.
                            if (transactionInfo.isReprint) {
                                transactionInfo.amount = PluginUtils.parseLongOrZero(tmpReponse.totalAmount);
                            }

                            if (transactionInfo.transactionType == 22
                                    || transactionInfo.transactionType == 10) {
                                resultText.setText(R.string.umsmpospi_refund_success);
                            }
                            amountText.setText(PluginUtils.formatAmount(transactionInfo.amount + "",
                                    1));

                            applyRemarks(transactionInfo.payResponse);

                            // Same rule as the embedded path: two remarks or fewer, or state "0",
                            // finishes with the error-order message.
                            if (remarkList.size() <= 2 || "0".equals(tmpReponse.state)) {
                                finishWithResult(new Bundle(),
                                        MyApplication.getAppString(R.string.umsmpospi_error_order));
                                return;
                            }
                            setSignTitle(transactionInfo.payResponse.transType);
                            // Reprint without a voucher page goes to a signing page instead of
                            // rendering, exactly as in showSalesSlipDetail.
                            if (!transactionInfo.isShowEVoucherPage && transactionInfo.isReprint) {
                                Bundle bn = new Bundle();
                                bn.putParcelable("TransactionInfo", transactionInfo);

                                if ((Const.IsNeedSign.UNNEED_SIGN.getValue()).equals(tmpReponse.isNeedSign)
                                        || (Const.HasSignPic.SIGNED.getValue()).equals(tmpReponse.hasSignPic)) {

                                    switchPage("page_electric_sign_msg", bn,
                                            PageSwitcherConst.AnimType.NONE, true);
                                } else {
                                    String filePath = UploadEleSignatureService.getSignFilePath(
                                            tmpReponse.orderId, tmpReponse.state);

                                    if (filePath != null) {
                                        transactionInfo.signFile = filePath;

                                        // Same check value as the embedded path:
                                        // md5(md5(Base64(png)) + verifySignNumber).
                                        if (transactionInfo.verifySignNumber != null) {
                                            byte[] fileBuff = loadSignPngBytes(transactionInfo.signFile);

                                            String bMD5 = Md5Util.md5(Base64Util.encode(fileBuff));

                                            transactionInfo.signAndRandomNumMD5Data = Md5Util.md5(bMD5
                                                    + transactionInfo.verifySignNumber);
                                        }

                                        bn.putParcelable("TransactionInfo", transactionInfo);
                                        switchPage("page_electric_sign_msg", bn, PageSwitcherConst.AnimType.NONE,
                                                true);
                                    } else {
                                        switchPage("page_electric_sign", bn, PageSwitcherConst.AnimType.NONE, true);
                                    }

                                }
                                return;
                            }
                            showContentView();
                            basicDataLayout.setVisibility(View.VISIBLE);
                            showRemarks(remarkList);
                        } catch (Exception e2) {
                            if (ConfigManager.isOnlineEnv()) {
                                Toast.makeText(activity, "接收数据出现问题了吗!", Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Context context, String errorCode, String errorMsg,
                                          BaseResponse response) {
                        // Offers a retry that calls loadOrder again with the same order id.
                        // Retries can repeat until the user cancels, and cancelling finishes with
                        // the server's error message.
                        DialogUtils.dismissLoading();
                        MySlf4jLog.warn(logger, "签购单加载失败 errorMsg=" + errorMsg);
                        showConfirmDialog(MyApplication.getAppString(errorTitleRes) + "\n" + errorMsg,
                                MyApplication.getAppString(R.string.umsmpospi_ElectricVoucher_get),
                                MyApplication.getAppString(R.string.umsmpospi_ElectricVoucher_cancel),
                                new java.lang.Runnable() {

                                    @Override
                                    public void run() {
                                        loadOrder(transactionInfo.orderId);
                                    }
                                }, new java.lang.Runnable() {

                                    @Override
                                    public void run() {
                                        finishWithResult(new Bundle(), errorMsg);
                                    }
                                }, getPageName());

                    }

                    @Override
                    public void onTimeout(Context context) {
                        // Timeout is handled like failure: the user can retry, or cancel and
                        // finish with the timeout text as the result.
                        DialogUtils.dismissLoading();
                        MySlf4jLog.warn(logger, "签购单加载超时");
                        showConfirmDialog(MyApplication.getAppString(errorTitleRes) + "\n"
                                        + MyApplication.getAppString(R.string.umsmpospi_connect_timeout),
                                MyApplication.getAppString(R.string.umsmpospi_ElectricVoucher_get),
                                MyApplication.getAppString(R.string.umsmpospi_ElectricVoucher_cancel),
                                new java.lang.Runnable() {

                                    @Override
                                    public void run() {
                                        loadOrder(transactionInfo.orderId);
                                    }
                                }, new java.lang.Runnable() {

                                    @Override
                                    public void run() {
                                        finishWithResult(new Bundle(),
                                                MyApplication.getAppString(R.string.umsmpospi_connect_timeout));
                                    }
                                }, getPageName());
                    }
                });

    }

    /**
     * 是否支持免签名交易
     */
    private boolean isSignatureLessSupported() {
        // Returns true only when the merchant flag is "1", the amount is not above the merchant's
        // limit, and the type is 2 or 13. For example, with limit "300" an amount of 300 qualifies
        // and 301 does not. A missing merchant info or an unparsable limit throws and yields
        // false.
        boolean isSignatureLess = false;

        try {

            boolean isAllow = "1".equals(SessionStore.getMerchantInfo().isSupportSignatureLess);
            if (isAllow && transactionInfo.amount <= Double.parseDouble(SessionStore.getMerchantInfo().supportSignatureLessAmount)) {
                if (transactionInfo.transactionType == 2
                        || transactionInfo.transactionType == 13) {
                    isSignatureLess = true;
                }
            }
        } catch (Exception e) {
            isSignatureLess = false;
        }

        return isSignatureLess;
    }

    @Override
    protected void initView(View view) {
        titleText = (TextView) view.findViewById(R.id.voucher_title_text);
        titleImage = (ImageView) view.findViewById(R.id.voucher_title);
        signButton = (Button) view.findViewById(R.id.btn_singnature);
        signButton.setOnClickListener(this);
        amountText = (TextView) view.findViewById(R.id.yhksk_accout);
        resultText = (TextView) view.findViewById(R.id.voucher_title_text);
        resultLayout = (LinearLayout) getView().findViewById(R.id.transaction_result);
        contentLayout = (LinearLayout) view.findViewById(R.id.ll_content);
        basicDataLayout = (LinearLayout) view.findViewById(R.id.ll_basic_data);
        rootView = (LinearLayout) view.findViewById(R.id.root_view);
    }

    /**
     * 收集备注信息并同步到原始交易报文
     */
    private void applyRemarks(PayResponse payResponse) {
        // Keeps a remark only when its isMemoFlag is not "3" and its value is non-empty.
        // Field-copying remarks are still applied to originalResponse even when they are not kept
        // for display.
        if (payResponse.remarks != null && payResponse.remarks.size() > 0) {
            for (int i = 0; i < payResponse.remarks.size(); i++) {
                SignRemarkInfo info = payResponse.remarks.get(i);
                if (!"3".equals(info.isMemoFlag) && !TextUtils.isEmpty(info.value)) {
                    remarkList.add(info);
                }
                if (originalResponse != null) {
                    if ("dealDate".equals(info.id)) {
                        originalResponse.dealDate = info.value;
                    }

                    // 接收到的备注信息需要拼接
                    if ("dealTime".equals(info.id)) {
                        // Depends on remark order. With dealDate value D followed by dealTime
                        // value T, the field becomes "D T". If dealTime came first, the later
                        // dealDate assignment would replace the joined text.
                        originalResponse.dealDate += " " + info.value;
                    }

                    if ("expireDate20".equals(info.id)) {
                        originalResponse.expireDate = info.value;
                    }

                    if ("merOrderId".equals(info.id)) {
                        originalResponse.merOrderId = info.value;
                    }

                    if ("operator".equals(info.id)) {
                        originalResponse.operator = info.value;
                    }

                    // 商户名称
                    if ("merchantName".equals(info.id)) {
                        originalResponse.billsMercBranchName = info.value;

                        // The merchant name is overwritten only when it is the empty string and
                        // the embedded-details path is not in use.
                        if ("".equals(originalResponse.billsMercName) && !needQueryResult) {
                            originalResponse.billsMercName = info.value;
                        }
                    }

                    if ("paySerialNum".equals(info.id)) {
                        originalResponse.paySerialNum = info.value;
                    }
                }
            }
        }

        // Local session remarks are added only to sign types that are not reprints.
        if (isSignTransactionType() && !transactionInfo.isReprint) {
            addLocalRemarks();
        }
    }

    private void addLocalRemarks() {

        try {
			// The display name of the "TermCapa" entry is set to "TermCap" on the object returned
			// by SessionStore.
			List<SignRemarkInfo> localRemarks = SessionStore.getSignRemarks();
			for (int i = 0; i < localRemarks.size(); i++) {
				SignRemarkInfo info = localRemarks.get(i);
				if ("TermCapa".equals(info.id)) {
					info.name = "TermCap";
				}

				// Entries with empty values, or that remarkList.contains already reports, are
				// skipped.
				if (!TextUtils.isEmpty(info.value) && !remarkList.contains(info)) {
					remarkList.add(info);
				}
			}
		}catch(Exception e) {
			// An exception stops adding the remaining local remarks; those already added stay.
			e.printStackTrace();
		}
	}

    /**
     * Output order is: remarks with names listed by TradeInfoSortUtil, in that list's order; then
     * the other non-alphabetic remarks except the memo; then each memo section after a divider;
     * then alphabetic-named remarks sorted by name after a second divider.
     */
    private void showRemarks(List<SignRemarkInfo> remarks) {
        // 1. 获取排序信息列表
        ArrayList<TradeInfoSortUtil.TradeInfo> tradeInfoList = TradeInfoSortUtil.getTradeInfoList();

        // 2. 判断remark列表中是否为 自定义key，升序排序打印
        List<SignRemarkInfo> ableList = new ArrayList<SignRemarkInfo>();
        List<SignRemarkInfo> disableList = new ArrayList<SignRemarkInfo>();
        for (int j = 0; j < remarks.size(); j++) {
            // Names that TradeInfoSortUtil.isAlphabetic accepts are kept apart and sorted at the
            // end.
            if (TradeInfoSortUtil.isAlphabetic(remarks.get(j).name)) {
                ableList.add(remarks.get(j));
            } else {
                disableList.add(remarks.get(j));
            }
        }

        // 3. 过滤需要的key，已排序的按照输入排序输出
        List<SignRemarkInfo> tempList = new ArrayList<SignRemarkInfo>();
        List<SignRemarkInfo> restList = new ArrayList<SignRemarkInfo>();

        // Walks the sort list outermost, so tempList follows its order. Several remarks with the
        // same name are all kept.
        for (int i = 0; i < tradeInfoList.size(); i++) {
            String name = tradeInfoList.get(i).getName();
            for (int j = 0; j < disableList.size(); j++) {
                if (TextUtils.equals(name, disableList.get(j).name)) {
                    tempList.add(disableList.get(j));
                }
            }
        }
        // restList is what remains of disableList after removing those matched, with equality
        // decided by SignRemarkInfo.equals.
        restList.addAll(disableList);
        restList.removeAll(tempList);

        // 不打印 交易备注信息，单独打印
        for (Iterator<SignRemarkInfo> iterator = restList.iterator(); iterator.hasNext(); ) {
            if (iterator.next().name.equals(getString(R.string.umsmpospi_memo))) {
                iterator.remove();
            }
        }
        // 剩余的未排序备注添加到集合中
        tempList.addAll(restList);

        // Every remark named as TRADE_INFO_REMARK gets a "line1" divider marker. Key=value text
        // becomes a header row plus one row per pair. For example, "a=1&b=2" yields a header, then
        // ("a","1") and ("b","2"), and "k=v=w" splits at the first '=' into ("k","v=w").
        for (int i = 0; i < remarks.size(); i++) {
            if(remarks.get(i).name.equals(TradeInfoSortUtil.TradeInfo.TRADE_INFO_REMARK.getName())){
                tempList.add(new SignRemarkInfo("分隔线", "", "line1"));
                if(isKeyValueFormat(remarks.get(i).value)){
                    tempList.add(new SignRemarkInfo(remarks.get(i).name, ""));
                    String value = remarks.get(i).value;
                    String[] split = value.split("\\&");
                    for(int j=0; j<split.length; j++){
                        int index = split[j].indexOf("=");
                        tempList.add(new SignRemarkInfo(split[j].substring(0, index), split[j].substring(index+1))); // id=value
                    }
                } else {
                    tempList.add(remarks.get(i));
                }
            }
        }

        // String.compareTo orders by UTF-16 code unit, so upper-case names sort before lower-case
        // ones.
        Collections.sort(ableList, new Comparator<Object>() {
            @Override
            public int compare(Object o, Object t1) {
                return compareRemarks((SignRemarkInfo) o, (SignRemarkInfo) t1);
            }

            private int compareRemarks(SignRemarkInfo o, SignRemarkInfo t1) {
                return o.name.compareTo(t1.name);
            }
        });


        // The divider marker is added only when there is at least one sorted alphabetic remark.
        if (ableList.size() > 0) {
            ableList.add(0, new SignRemarkInfo("分隔线", "", "line2"));
        }
        // This local list hides the field of the same name; the field is not changed here.
        List<SignRemarkInfo> remarkList = new ArrayList<SignRemarkInfo>();
        remarkList.addAll(tempList);
        remarkList.addAll(ableList);
        for (int i = 0; i < remarkList.size(); i++) {
            SignRemarkInfo info = remarkList.get(i);
            addRemarkItem(basicDataLayout, info);
        }
    }

    /**
     * 是否是 key=value 格式
     */
    private boolean isKeyValueFormat(String v){
        // Rejects "&&" and a trailing '&'. Every '&' segment then needs a non-empty key and
        // non-empty text after the first '='. For example, "a=1&b=2" passes, while "a=", "=1" and
        // "&a=1" fail, because split drops trailing empty strings and a leading '&' gives an empty
        // first segment.
        if(v.indexOf("&&") == -1 && v.lastIndexOf("&")!= v.length()-1){
            // xx=xx&xx=xx
            String[] strs= v.split("\\&");
            for(int i=0; i<strs.length; i++){
                String[] temp = strs[i].split("=");
                if(temp.length < 2 || !PluginUtils.isNotEmptyString(temp[0])){
                    return false;
                } else{
                    String valueStr = strs[i].substring(strs[i].indexOf("=")+1, strs[i].length());
                    if(!PluginUtils.isNotEmptyString(valueStr)){
                        return false;
                    }
                }
            }
            return true;
        } else{
            return false;
        }
    }

    private void addRemarkItem(LinearLayout parent, SignRemarkInfo remarkInfo) {
        // Rows with empty values are skipped, except the memo header, which renders with an empty
        // value. A "分隔线" marker with an empty value draws a divider into basicDataLayout instead.
        if (!PluginUtils.isNotEmptyString(remarkInfo.value)
                && !TextUtils.equals(remarkInfo.name, TradeInfoSortUtil.TradeInfo.TRADE_INFO_REMARK.getName())) {
            if (TextUtils.equals(remarkInfo.name, "分隔线")) {
                addDivider(basicDataLayout);
            }
            return;
        }

        LinearLayout v = (LinearLayout) LayoutInflater.from(activity).inflate(
                R.layout.umsmpospi_electric_voucher_item, null);
        // The item layout's first two children are taken as the label and value text views.
        TextView tv1 = (TextView) v.getChildAt(0);
        tv1.setText(remarkInfo.name);
        TextView tv2 = (TextView) v.getChildAt(1);

        // FontStyle 中含 B: 字体加粗，含 H: 需要高亮显示
        if ((remarkInfo.fontStyle != null && remarkInfo.fontStyle.indexOf("B") != -1)) {
            tv2.getPaint().setFakeBoldText(true);
        }

        if ((remarkInfo.fontStyle != null && remarkInfo.fontStyle.indexOf("H") != -1)) {
            tv2.setTextColor(MyApplication.getAppContext().getResources()
                    .getColor(R.color.umsmpospi_revoking_transaction));
        }

        tv2.setText(remarkInfo.value);

        // 针对PAD文字适配
        if (AppConfig.isPad) {
            float paddingSize = MyApplication.getAppContext()
                    .getResources()
                    .getDimension(R.dimen.umsmpospi_pad_nomal_size);
            tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, paddingSize);
            tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, paddingSize);
        } else {
            float normalTextSize = MyApplication.getAppContext().getResources()
                    .getDimension(R.dimen.umsmpospi_normal_text_size);
            tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
            tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        }
        parent.addView(v);
    }

    private void addDivider(LinearLayout container) {
        // The line is 3 pixels high, full width, with an 8 dp bottom margin converted to pixels.
        View view = new View(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 3);
        lp.bottomMargin = DensityUtil.dip2px(getActivity(), 8.0F);

        view.setLayoutParams(lp);
        view.setBackgroundColor(getResources().getColor(R.color.umsmpospi_line_between_swipe));
        container.addView(view);
    }

    private void updateTitleByType() {
        // Every case sets errorTitleRes. Type 3 uses a differently cased error string, hides the
        // result layout and sets hideResultFlag; several other types also replace the title text.
        switch (transactionInfo.transactionType) {
            case 1:
            case 2:
            case 11:
                errorTitleRes = R.string.umsmpospi_ElectricVoucher_error;
                break;
            case 4:
                errorTitleRes = R.string.umsmpospi_ElectricVoucher_error;
                titleText.setText(R.string.umsmpospi_cancel_transaction_success);
                break;
            case 3:
                hideResultFlag = true;
                resultLayout.setVisibility(View.GONE);
                errorTitleRes = R.string.umsmpospi_electricVoucher_error;
                break;
            case 5:
                errorTitleRes = R.string.umsmpospi_ElectricVoucher_error;
                titleText.setText(R.string.umsmpospi_pre_auth_success);
                break;
            case 6:
                errorTitleRes = R.string.umsmpospi_ElectricVoucher_error;
                titleText.setText(R.string.umsmpospi_pre_auth_fin_success);
                break;
            case 7:
                errorTitleRes = R.string.umsmpospi_ElectricVoucher_error;
                titleText.setText(R.string.umsmpospi_pre_auth_cancel_success);
                break;
            case 8:
                errorTitleRes = R.string.umsmpospi_ElectricVoucher_error;
                titleText.setText(R.string.umsmpospi_pre_auth_fin_cancel_success);
                break;
            case 10:
                errorTitleRes = R.string.umsmpospi_ElectricVoucher_error;
                titleText.setText(R.string.umsmpospi_refund_transaction_success);
                break;
            default:
                errorTitleRes = R.string.umsmpospi_ElectricVoucher_error;
                break;

        }

        // Refreshes the title bar, so hideResultFlag takes effect right away.
        updateTitleBar(hideResultFlag, getPageName());
    }

    private void finishWithResult(Bundle toSecondPage, String resultInfo) {

        String umsResponse;
        // Fail status is filled first. Except for type 3, the success fill below is applied to the
        // same bundle and its returned bundle is kept.
        TransactionResultBundles.fillFailStatus(toSecondPage, transactionInfo.transactionType);
        ResponseParam param = new ResponseParam();
        param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();

        // Every type except 3 is reported as success. The sub code depends on signature-less
        // support, paper signing and the type.
        if (transactionInfo.transactionType != 3) {

            // For reprints originalResponse is null, so the response details are not filled.
            if (originalResponse != null) {
                transactionInfo.payResponse = originalResponse;
                toSecondPage = TransactionResultBundles.fillResponseDetails(toSecondPage, transactionInfo);
            }

            toSecondPage = TransactionResultBundles.fillSuccessStatusWithInfo(toSecondPage,
                    transactionInfo.transactionType, resultInfo);
            // N_N_N applies when signature-less holds and either no voucher page was shown, or it
            // was shown without paper signing. For example, signature-less with the voucher page
            // and paper signing falls through to U_U_U in the next branch.
            if ((isSignatureLessSupported() && !transactionInfo.isShowEVoucherPage) ||
                    (isSignatureLessSupported() && transactionInfo.isShowEVoucherPage && !isPaperSign())) {// 支持免签名

                // Type 16 never receives signatureStatus or printStatus in this bundle.
                if (transactionInfo.transactionType != 16) {
                    toSecondPage.putString("signatureStatus", "nrupload");
                }

                umsResponse = TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                        param, originalResponse,
                        Const.MAIN.SUCCESS.getCode(), Const.MAIN.SUCCESS.getMsg(),
                        Const.SUB.SUCCESS_N_N_N.getCode(),
                        Const.SUB.SUCCESS_N_N_N.getMsg());

            } else if (isSignatureLessSupported() || isPaperSign() || transactionInfo.transactionType == 8 || transactionInfo.transactionType == 7) {

                if (transactionInfo.transactionType != 16) {
                    toSecondPage.putString("signatureStatus", "nrupload");
                }

                umsResponse = TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                        param, originalResponse,
                        Const.MAIN.SUCCESS.getCode(), Const.MAIN.SUCCESS.getMsg(),
                        Const.SUB.SUCCESS_U_U_U.getCode(),
                        Const.SUB.SUCCESS_U_U_U.getMsg());

            } else {
                umsResponse = TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                        param, originalResponse,
                        Const.MAIN.SUCCESS.getCode(), Const.MAIN.SUCCESS.getMsg(),
                        Const.SUB.SUCCESS_U_U_N.getCode(),
                        Const.SUB.SUCCESS_U_U_N.getMsg());
            }

            if (transactionInfo.transactionType != 16) {
                toSecondPage.putString("printStatus", "unPrint");
            }

        } else {
            // Type 3 is reported as a business error, with resultInfo as the sub message.
            toSecondPage.putString("resultInfo", resultInfo);

            umsResponse = TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                    param, originalResponse,
                    Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                    Const.SUB.FAIL_N.getCode(), resultInfo);
        }

        toSecondPage.putString("deviceId", ScreenUtil.getDeviceId());
        toSecondPage.putString("ums_response", umsResponse);
        // Hands the finished bundle to the one-argument finishWithResult, which closes the page
        // with this result.
        finishWithResult(toSecondPage);
    }

    private void showContentView() {
        signButton.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.VISIBLE);

        // Also refreshes errorTitleRes and the title after the content becomes visible.
        updateTitleByType();
    }

    @Override
    public void onClick(View v) {
        // Taps in the 1500 ms after an accepted tap are ignored. For example, taps at 0 ms and 500
        // ms open the sign page once.
        if (!canClick) {
            return;
        } else {
            canClick = false;
            // A new Timer is created for each accepted tap.
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    canClick = true;
                }
            };
            timer.schedule(task, 1500L);
        }
        if (R.id.btn_singnature == v.getId()) {
            goToSignPage();
        } else {
            MySlf4jLog.warn(logger, "不存在此按钮 id=" + v.getId());
        }
    }

    private void goToSignPage() {
        Bundle bundle = new Bundle();
        String nextPageID;
        try {
            LogUtil2.debug("isSupportSignatureLess = " + isSignatureLessSupported() + "\n"
                    + "isPaperSign = " + isPaperSign() + "\n"
                    + "hasSignPic = " + transactionInfo.hasSignPic + "\n"
                    + "mTi.transactionType = " + transactionInfo.transactionType + "\n"
                    + "isNeedSign() = " + isNeedSignPic() + "\n"
                    + "isNeedSign = " + transactionInfo.isNeedSign);
            // 如果已签名则直接查看签名
            if (!Const.HasSignPic.SIGNED.getValue().equals(transactionInfo.hasSignPic)
                    && !isPaperSign() && transactionInfo.isShowSignPage) {
                // 默认前置拍照页面
                nextPageID = "page_electric_sign";
            } else {
                nextPageID = "page_electric_sign_msg";
            }

            // Reads isNeedSign from the current payResponse, before it is swapped back to
            // originalResponse further down.
            if ((Const.IsNeedSign.UNNEED_SIGN.getValue()).equals(transactionInfo.payResponse.isNeedSign)
                    && transactionInfo.isReprint) {
                nextPageID = "page_electric_sign_msg";
            }

            if (transactionInfo.transactionType == 7
                    || transactionInfo.transactionType == 8) {
                nextPageID = "page_electric_sign_msg";
            }

            // Type 6 with a zero or unparsable needSignPic argument goes to the result page,
            // passing the raw argument along.
            if (transactionInfo.transactionType == 6
                    && !isNeedSignPic()) {
                bundle.putString("needSignPic", arguments.getString("needSignPic"));
                nextPageID = "page_electric_sign_msg";
            }

            // Restores the original payment response but keeps the amount from the slip or inquiry
            // response.
            if (originalResponse != null) {
                originalResponse.amount = transactionInfo.payResponse.amount;
                transactionInfo.payResponse = originalResponse;
            }

            // 签名文件处理
            if (transactionInfo.isReprint
                    && !(Const.IsNeedSign.UNNEED_SIGN.getValue()).equals(transactionInfo.isNeedSign)
                    && !(Const.HasSignPic.SIGNED.getValue()).equals(transactionInfo.hasSignPic)) {

                String filePath = UploadEleSignatureService.getSignFilePath(transactionInfo.payResponse.orderId,
                        transactionInfo.orderState);

                if (filePath != null) {
                    transactionInfo.signFile = filePath;

                    // Same check value as in the loading paths: md5(md5(Base64(png)) +
                    // verifySignNumber).
                    if (transactionInfo.verifySignNumber != null) {
                        byte[] fileBuff = loadSignPngBytes(transactionInfo.signFile);

                        String bMD5 = Md5Util.md5(Base64Util.encode(fileBuff));

                        transactionInfo.signAndRandomNumMD5Data = Md5Util.md5(bMD5
                                + transactionInfo.verifySignNumber);
                    }

                    nextPageID = "page_electric_sign_msg";
                }
            }

            // 是否支持免签名
            if ((isSignatureLessSupported() && transactionInfo.isShowEVoucherPage)
                    && !isPaperSign()
                    && "defaultType".equalsIgnoreCase(transactionInfo.saleSlipFavorite)) {
                bundle.putParcelable("TransactionInfo", transactionInfo);
                switchPage("page_electric_sign_msg", bundle, PageSwitcherConst.AnimType.NONE, true);
            } else if ((isSignatureLessSupported() && transactionInfo.isShowEVoucherPage)
                    && !isPaperSign()
                    && !"defaultType".equalsIgnoreCase(transactionInfo.saleSlipFavorite)) {
                bundle.putParcelable("TransactionInfo", transactionInfo);
                switchPage("page_electric_sign_msg", bundle, PageSwitcherConst.AnimType.NONE, true);
            } else {
                bundle.putParcelable("TransactionInfo", transactionInfo);
                switchPage(nextPageID, bundle, PageSwitcherConst.AnimType.NONE, true);
            }
        } catch (Exception e) {
            // Any exception is only logged; the page does not switch.
            MySlf4jLog.error(logger, "签购单下一步出错：" + e.getLocalizedMessage());
        }

    }

    private boolean isNeedSignPic() {
        boolean needSignPic;
        try {
            // Any non-zero integer counts as true. For example, "2" gives true, "0" gives false,
            // and a missing or non-numeric value gives false.
            needSignPic = Integer.parseInt(arguments.getString("needSignPic")) != 0;
        } catch (Exception e) {
            needSignPic = false;
        }

        return needSignPic;
    }

    private boolean isPaperSign() {
        // Paper signing is on only when the merchant's paperSign is exactly "1".
        return "1".equals(SessionStore.getMerchantInfo().paperSign);
    }
    
    /**
     * 切换签购单标题
     */
    private void setSignTitle(String transTitle) {
        // A null or empty transTitle leaves siginTitle unchanged. The type-22 check is reached
        // only when no known title string matched.
        if (PluginUtils.isNotEmptyString(transTitle)) {
            if (transTitle.equals(MyApplication.getAppString(R.string.umsmpospi_consumption))) {
                transactionInfo.siginTitle = MyApplication.getAppString(R.string.umsmpospi_electric_pay);
            } else if (transTitle.equals(MyApplication.getAppString(R.string.umsmpospi_recovation))) {
                transactionInfo.siginTitle = MyApplication.getAppString(R.string.umsmpospi_recovation);
            } else if (transTitle.equals(MyApplication.getAppString(R.string.umsmpospi_refundTitle))) {
                transactionInfo.siginTitle = MyApplication.getAppString(R.string.umsmpospi_refund_success_);
            } else if (transTitle.equals(MyApplication.getAppString(R.string.umsmpospi_pre_auth))) {
                transactionInfo.siginTitle = MyApplication.getAppString(R.string.umsmpospi_pre_auth);
            } else if (transTitle.equals(MyApplication.getAppString(R.string.umsmpospi_pre_auth_complete))) {
                transactionInfo.siginTitle = MyApplication.getAppString(R.string.umsmpospi_pre_auth_complete);
            } else if (transactionInfo.transactionType == 22) {
                transactionInfo.siginTitle = MyApplication.getAppString(R.string.umsmpospi_refund_sign);
            } else {
                transactionInfo.siginTitle = MyApplication.getAppString(R.string.umsmpospi_electric_pay);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. Only a reprint reacts to it, by cancelling; otherwise the key
        // does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 重打印时返回键取消交易
            if (transactionInfo.isReprint) {
                cancelTransaction();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Same rule as onKeyDown: back is consumed, and only a reprint cancels.
        if (transactionInfo.isReprint) {
            cancelTransaction();
        }
        return true;
    }

    private void cancelTransaction() {
        Bundle toSecondPage = new Bundle();

        // Reports a user cancel with no print and no upload. No payment response is attached to
        // the JSON.
        toSecondPage.putString("printStatus", "unPrint");
        toSecondPage.putString("signatureStatus", "unUpload");
        toSecondPage.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_userCancel));

        ResponseParam param = new ResponseParam();
        param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
        String umsResponse;

        umsResponse = TransactionResultBundles.buildResponseJson(
                Const.Transaction.parseTransaction(transactionInfo.transactionType),
                param, null,
                Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                Const.SUB.CANCEL_BACK.getCode(),
                Const.SUB.CANCEL_BACK.getMsg());

        toSecondPage.putString("ums_response", umsResponse);
        finishWithResult(toSecondPage);
    }

    private byte[] loadSignPngBytes(String filePath) {
        // 读取用户签名图片并转为 PNG 字节
        Bitmap bitmap = ImageStore.getInstance().loadBitmap(filePath);
        // PNG is lossless, so the quality value 100 is ignored by Bitmap.compress.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        byte[] oSByte = os.toByteArray();

        try {
            // Closing a ByteArrayOutputStream has no effect, so the ignored exception does not
            // change the result.
            os.close();
        } catch (IOException e) {
        }
        return oSByte;
    }

}

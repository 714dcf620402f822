/*
 * Runs a pre-order step when the activity is created, then either passes the outcome to subclass
 * hooks or finishes with a failure bundle. For the POSMPAY pay type with isiStore set, it first
 * parses and checks a JSON goods list and several order fields from the fragment arguments and
 * uploads them with GetGoodsInfoAction. On success it stores the returned goods trade number in
 * the arguments before placing the order. Other pay types, except CSCANB, go straight to
 * submitBookOrder, which builds a ThirdPartyBookOrderAction request, lets the subclass add its own
 * fields and routes success, failure and timeout to the abstract hooks. The arguments bundle is
 * shared state: it is read for input and written with TransactionInfo, orderId and orderTime for
 * later steps.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.mposplugin.Const.MAIN;
import com.chinaums.mposplugin.Const.SUB;
import com.chinaums.mposplugin.Const.SUB_CODE_PLATFORM;
import com.chinaums.mposplugin.Const.Transaction;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.RuleChain;
import com.chinaums.mposplugin.DateTimeRule;
import com.chinaums.mposplugin.EmailRule;
import com.chinaums.mposplugin.MaxLengthValidator;
import com.chinaums.mposplugin.NotEmptyValidator;
import com.chinaums.mposplugin.PhoneRule;
import com.chinaums.mposplugin.AmountValidator;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager.TIMEOUT;
import com.chinaums.mposplugin.model.GoodsInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.GetGoodsInfoAction;
import com.chinaums.mposplugin.net.action.ThirdPartyBookOrderAction;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.chinaums.mposplugin.util.MySlf4jLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply only the order-specific request fields and the handling of each network
 * outcome. Validation, the goods upload, the common request fields and failure reporting stay in
 * this class.
 */
public abstract class AbstractBookAnOrderFragment extends BaseFragment {

    /**
     * Shared by both network flows to log start, success, failure and timeout together with the
     * elapsed time.
     */
    protected static final Logger logger              = LoggerFactory.getLogger(AbstractBookAnOrderFragment.class);


    @Override
    protected String getTitle() {
        return "";
    }

    /**
     * Inflates the plugin's default layout; the fragment binds no widgets of its own, because
     * initView is empty.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.umsmpospi_fragment_default, container, false);
    }
    /**
     * Holds the array parsed from the "goodsList" argument; its length is later compared with the
     * number of accepted items.
     */
    private JSONArray goodsList;
    /**
     * Reassigned to each array element in turn during validation, so after the loop it holds the
     * last item that was checked.
     */
    private JSONObject goodsItem = new JSONObject();
    @Override
    protected void initView(View view) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // payType is compared case-insensitively and defaults to an empty string. A missing
        // payType therefore falls to the final else and goes straight to submitBookOrder, while
        // CSCANB neither uploads goods nor submits an order in this method.
        if ("CSCANB".equalsIgnoreCase(arguments.getString("payType",""))){

        } else if ("POSMPAY".equalsIgnoreCase(arguments.getString("payType",""))){
            if (arguments.getBoolean("isiStore",false)){
                // Captured as final so the anonymous callback below can report how long the goods
                // upload took.
                final long startTime = System.currentTimeMillis();
                LogUtil2.info("%%%%%%%%%测试新接口%%%%%%%");
                GetGoodsInfoAction.Request     reqGoods = new GetGoodsInfoAction.Request();
                reqGoods.billsMID    = arguments.getString("billsMID");
                reqGoods.billsTID    = arguments.getString("billsTID");
                // The security code comes from the merchant info held in SessionStore, not from
                // the arguments, so that session data must be present before this branch runs.
                reqGoods.secuityCode = SessionStore.getMerchantInfo().secuityCode;
                //商家名称
                final RuleChain merNamerule = new RuleChain<String>("merName").add(new MaxLengthValidator(256));
                //会员ID
                final RuleChain memberIdrule = new RuleChain<String>("memberId").add(new MaxLengthValidator(32));
                //柜台号
                final RuleChain counterNorule = new RuleChain<String>("counterNo").add(new MaxLengthValidator(20));
                //有效期
                final RuleChain expireTimerule = new RuleChain<String>("expireTime").add(new DateTimeRule());

                //【必填】商品ID
                final RuleChain goodsIdRule = new RuleChain<String>("goodsId").add(new NotEmptyValidator()).add(new MaxLengthValidator(64));
                //【必填】商品名称
                final RuleChain goodsNameRule = new RuleChain<String>("goodsName").add(new NotEmptyValidator()).add(new MaxLengthValidator(256));

                //【必填】商品数量
                final RuleChain quantityRule  = new RuleChain<String>("quantity")
                                                        .add(new NotEmptyValidator())
                                                        .add(new AmountValidator())
                                                        .add(new MaxLengthValidator(20));
                //【必填】商品单价
                final RuleChain priceRule = new RuleChain<String>("price")
                                                    .add(new NotEmptyValidator())
                                                    .add(new AmountValidator())
                                                    .add(new MaxLengthValidator(20));
                //商品类别
                final RuleChain goodsCategoryRule = new RuleChain<String>("goodsCategory").add(new MaxLengthValidator(64));
                //商品单位
                final RuleChain unitRule = new RuleChain<String>("unit").add(new MaxLengthValidator(32));
                //折扣率
                final RuleChain discountRule =new RuleChain<String>("discount")
                                                        .add(new AmountValidator())
                                                        .add(new MaxLengthValidator(20));
                //商品描述
                final RuleChain bodyRule = new RuleChain<String>("body").add(new MaxLengthValidator(1024));
                //【必填】商家门店号
                final RuleChain storeIdRule = new RuleChain<String>("storeId").add(new NotEmptyValidator()).add(new MaxLengthValidator(32));
                //【必填】门店导购ID
                final RuleChain storeGuideIdRule = new RuleChain<String>("storeGuideId").add(new NotEmptyValidator()).add(new MaxLengthValidator(28));

                // The rule chains declared above run their validators in the order they were
                // added. Required fields start with NotEmptyValidator, and numeric fields add
                // AmountValidator before the length limit.
                try {
                    String goodsStr = arguments.getString("goodsList");
                    // A malformed goodsList string throws JSONException here and ends in the catch
                    // block with the generic goods-list parameter error.
                    goodsList = new JSONArray(goodsStr);
                    LogUtil2.info("*********goodsList:" + goodsList);
                    for (int i = 0;i < goodsList.length();i++){
                        goodsItem = goodsList.getJSONObject(i);

                        // getString on a missing required key also throws JSONException, so an
                        // absent goodsId, goodsName, quantity or price is reported by the catch
                        // block rather than by these field-specific messages. A failed rule
                        // reports the item's 1-based position, so the first element (i = 0) is
                        // reported as item 1.
                        if (!goodsIdRule.validate(goodsItem.getString("goodsId"))){
                            sendResult(SUB_CODE_PLATFORM.APP.getCode(), MAIN.PARAM_ERROR
                                            .getCode(), MAIN.PARAM_ERROR      .getMsg(), SUB.PARAM_ERROR_F.getCode(), "第" + (i+1) + "个商品的"
                                            + getResources().getString(R.string.umsmpospi_zhmd_goodsId));
                            // Only the first failing field of the first failing item is reported.
                            // The break leaves the loop before that item is added to the request.
                            break;
                        }
                        if (!goodsNameRule.validate(goodsItem.getString("goodsName"))){
                            sendResult(SUB_CODE_PLATFORM.APP.getCode(), MAIN.PARAM_ERROR
                                            .getCode(), MAIN.PARAM_ERROR      .getMsg(), SUB.PARAM_ERROR_F.getCode(), "第" + (i+1) + "个商品的"
                                            + getResources().getString(R.string.umsmpospi_zhmd_goodsName));
                            break;
                        }
                        if (!quantityRule.validate(goodsItem.getString("quantity"))){
                            sendResult(SUB_CODE_PLATFORM.APP.getCode(), MAIN.PARAM_ERROR
                                            .getCode(), MAIN.PARAM_ERROR      .getMsg(), SUB.PARAM_ERROR_F.getCode(), "第" + (i+1) + "个商品的"
                                            + getResources().getString(R.string.umsmpospi_zhmd_goodsQuantity));
                            break;
                        }
                        if (!priceRule.validate(goodsItem.getString("price"))){
                            sendResult(SUB_CODE_PLATFORM.APP.getCode(), MAIN.PARAM_ERROR
                                            .getCode(), MAIN.PARAM_ERROR      .getMsg(), SUB.PARAM_ERROR_F.getCode(), "第" + (i+1) + "个商品的"
                                            + getResources().getString(R.string.umsmpospi_zhmd_goodsPrice));
                            break;
                        }
                        // goodsCategory, unit and body are checked only when their key exists, so
                        // leaving them out never fails validation.
                        if (goodsItem.has("goodsCategory")){
                            if (!goodsCategoryRule.validate(goodsItem.getString("goodsCategory"))){
                                sendResult(SUB_CODE_PLATFORM.APP.getCode(), MAIN.PARAM_ERROR
                                                .getCode(), MAIN.PARAM_ERROR      .getMsg(), SUB.PARAM_ERROR_F.getCode(), "第" + (i+1) + "个商品的"
                                                + getResources().getString(R.string.umsmpospi_zhmd_goodsCategory));
                                break;
                            }

                        }
                        if (goodsItem.has("unit")){
                            if (!unitRule.validate(goodsItem.getString("unit"))){
                                sendResult(SUB_CODE_PLATFORM.APP.getCode(), MAIN.PARAM_ERROR
                                                .getCode(), MAIN.PARAM_ERROR      .getMsg(), SUB.PARAM_ERROR_F.getCode(), "第" + (i+1) + "个商品的"
                                                + getResources().getString(R.string.umsmpospi_zhmd_goodsUnit));
                                break;
                            }

                        }

                        // Unlike the other optional fields, discount is also skipped when it is
                        // present but empty, because AmountValidator would otherwise see an empty
                        // string.
                        if (goodsItem.has("discount")&&
                                goodsItem.getString("discount").length()>0){
                            if (!discountRule.validate(goodsItem.getString("discount"))){
                                sendResult(SUB_CODE_PLATFORM.APP.getCode(), MAIN.PARAM_ERROR
                                                .getCode(), MAIN.PARAM_ERROR      .getMsg(), SUB.PARAM_ERROR_F.getCode(), "第" + (i+1) + "个商品的"
                                                + getResources().getString(R.string.umsmpospi_zhmd_goodsDiscount));
                                break;
                            }
                        }
                        if (goodsItem.has("body")){
                            if (!bodyRule.validate(goodsItem.getString("body"))){
                                sendResult(SUB_CODE_PLATFORM.APP.getCode(), MAIN.PARAM_ERROR
                                                .getCode(), MAIN.PARAM_ERROR      .getMsg(), SUB.PARAM_ERROR_F.getCode(), "第" + (i+1) + "个商品的"
                                                + getResources().getString(R.string.umsmpospi_zhmd_goodsBody));
                                break;
                            }
                        }

                            // An item becomes a GoodsInfo only after every check above has passed.
                            // Optional fields are copied only when present and non-empty, so empty
                            // strings are never sent upstream.
                            GoodsInfo temp = new GoodsInfo();
                            temp.setGoodsId(goodsItem.getString("goodsId"));
                            temp.setGoodsName(goodsItem.getString("goodsName"));
                            temp.setQuantity(goodsItem.getString("quantity"));
                            temp.setPrice(goodsItem.getString("price"));
                            if (goodsItem.has("goodsCategory")&&!goodsItem.getString("goodsCategory").isEmpty()){
                                temp.setGoodsCategory(goodsItem.getString("goodsCategory"));
                            }
                            if (goodsItem.has("unit")&& !goodsItem.getString("unit").isEmpty()){
                                temp.setUnit(goodsItem.getString("unit"));
                            }
                            if (goodsItem.has("discount")&& !goodsItem.getString("discount").isEmpty()){
                                temp.setDiscount(goodsItem.getString("discount"));
                            }
                            if (goodsItem.has("body")&& !goodsItem.getString("body").isEmpty()){
                                temp.setBody(goodsItem.getString("body"));
                            }
                            reqGoods.goodsList.add(temp);

                    }
                    // Detects an early break. For example, with 3 items where the second fails,
                    // only 1 GoodsInfo was added, 1 < 3, and the method returns because sendResult
                    // has already finished with the error.
                    if (reqGoods.goodsList.size() < goodsList.length()) {
                        return;
                    }



                }catch (JSONException e) {
                    // Covers unparsable JSON and missing required item keys. Both report the same
                    // goods-list message with the PARAM_ERROR main code.
                    sendResult(SUB_CODE_PLATFORM.APP.getCode(), MAIN.PARAM_ERROR
                                    .getCode(), MAIN.PARAM_ERROR      .getMsg(), SUB.PARAM_ERROR_F.getCode(), getResources().getString(R.string.umsmpospi_zhmd_goodsList));
                    e.printStackTrace();
                    return;
                }


                // The else-if chain reports only the first failing field. merName, memberId,
                // counterNo and expireTime are checked only when their key exists, while storeId
                // and storeGuideId are always checked because their rules include
                // NotEmptyValidator.
                if (arguments.containsKey("merName") && !merNamerule.validate(arguments.getString("merName"))) {
                    sendResult(SUB_CODE_PLATFORM.APP.getCode(), MAIN.PARAM_ERROR
                                    .getCode(), MAIN.PARAM_ERROR      .getMsg(), SUB.PARAM_ERROR_F.getCode(), getResources().getString(R.string.umsmpospi_zhmd_goodsMerName));
                    return;
                }else if (arguments.containsKey("memberId") && !memberIdrule.validate(arguments.getString("memberId"))){
                    sendResult(SUB_CODE_PLATFORM.APP.getCode(), MAIN.PARAM_ERROR
                                    .getCode(), MAIN.PARAM_ERROR      .getMsg(), SUB.PARAM_ERROR_F.getCode(), getResources().getString(R.string.umsmpospi_zhmd_goodsMemberId));
                    return;
                }else if(arguments.containsKey("counterNo") && !counterNorule.validate(arguments.getString("counterNo"))){
                    sendResult(SUB_CODE_PLATFORM.APP.getCode(), MAIN.PARAM_ERROR
                                    .getCode(), MAIN.PARAM_ERROR      .getMsg(), SUB.PARAM_ERROR_F.getCode(), getResources().getString(R.string.umsmpospi_zhmd_goodsCounterNo));
                    return;
                }else if(arguments.containsKey("expireTime") && !expireTimerule.validate(arguments.getString("expireTime"))){
                    sendResult(SUB_CODE_PLATFORM.APP.getCode(), MAIN.PARAM_ERROR
                                    .getCode(), MAIN.PARAM_ERROR      .getMsg(), SUB.PARAM_ERROR_F.getCode(), getResources().getString(R.string.umsmpospi_zhmd_goodsExpireTime));
                    return;
                } else if (!storeIdRule.validate(arguments.getString("storeId"))){
                    sendResult(SUB_CODE_PLATFORM.APP.getCode(), MAIN.PARAM_ERROR
                                    .getCode(), MAIN.PARAM_ERROR      .getMsg(), SUB.PARAM_ERROR_F.getCode(), getResources().getString(R.string.umsmpospi_zhmd_storeId));
                    return;
                } else if (!storeGuideIdRule.validate(arguments.getString("storeGuideId"))){
                    sendResult(SUB_CODE_PLATFORM.APP.getCode(), MAIN.PARAM_ERROR
                                    .getCode(), MAIN.PARAM_ERROR      .getMsg(), SUB.PARAM_ERROR_F.getCode(), getResources().getString(R.string.umsmpospi_zhmd_storeGuideId));
                    return;
                } else {
                    // Reached only when every check passed. Each optional field is copied only
                    // when its key is in the arguments, so unset request fields keep their
                    // defaults.
                    if (arguments.containsKey("merName")) {
                        reqGoods.merName = arguments.getString("merName");
                    }if (arguments.containsKey("memberId")) {
                        reqGoods.memberId = arguments.getString("memberId");
                    } if (arguments.containsKey("counterNo")) {
                        reqGoods.counterNo = arguments.getString("counterNo");
                    } if (arguments.containsKey("expireTime")) {
                        reqGoods.expireTime = arguments.getString("expireTime");
                    }
                }
                // Uploads the validated goods. Each callback dismisses the loading dialog before
                // acting, so none of the three paths leaves it on screen.
                sendRequest(reqGoods, TIMEOUT.NORMAL, GetGoodsInfoAction.Response.class, true, new DefaultNetworkCallback() {
                    @Override
                    public void onSuccess(Context context, BaseResponse response) {
                        MySlf4jLog.debug(logger, "##B扫C->获取商品信息：成功。"
                                + PluginUtils.elapsedTimeMessage(startTime));
                        DialogUtils.dismissLoading();
                        GetGoodsInfoAction.Response resGoodInfo = (GetGoodsInfoAction.Response) response;

                        // The new TransactionInfo carries only goodsTradeNo. Storing it in the
                        // arguments before submitBookOrder lets later code and subclass hooks read
                        // it from the same bundle.
                        TransactionInfo ti = new TransactionInfo();
                        ti.goodsTradeNo = resGoodInfo.goodsTradeNo;
                        arguments.putParcelable("TransactionInfo", ti);
                        LogUtil2.info("上送商品信息成功后的商品交易号：" + ti.goodsTradeNo);
                        submitBookOrder();

                    }

                    @Override
                    public void onFailure(Context context, String errorCode, String desc, BaseResponse response) {
                        MySlf4jLog.debug(logger, "##B扫C->获取商品信息：失败。 errorCode=" + errorCode + " errorMsg=" + desc + PluginUtils.elapsedTimeMessage(startTime));
                        DialogUtils.dismissLoading();

                        // The server's error code and description are passed on as the sub code
                        // and description. BUSNESS_ERROR makes sendResult also fill the
                        // transaction result bundle.
                        sendResult(SUB_CODE_PLATFORM.APP.getCode(), MAIN.BUSNESS_ERROR.getCode(),
                                MAIN.BUSNESS_ERROR.getMsg(), errorCode, desc);
                    }

                    @Override
                    public void onTimeout(Context context) {
                        MySlf4jLog.debug(logger, "##B扫C->获取商品信息：超时。" + PluginUtils.elapsedTimeMessage(startTime));
                        DialogUtils.dismissLoading();

                        // A timeout is reported as a business failure with the FAIL_GOODS_UPLOAD
                        // sub code rather than as a network error, so sendResult does not fill a
                        // timeout status.
                        sendResult(SUB_CODE_PLATFORM.APP.getCode(), MAIN.BUSNESS_ERROR.getCode(),
                                MAIN.BUSNESS_ERROR.getMsg(), SUB.FAIL_GOODS_UPLOAD.getCode(), SUB.FAIL_GOODS_UPLOAD.getMsg());
                    }
                });
            }else{
                // POSMPAY without isiStore skips the goods upload and places the order directly.
                submitBookOrder();
            }





        } else {
            submitBookOrder();
        }
    }

    // 由子类填充请求中的特有参数
    protected abstract void prepareOrderRequest(ThirdPartyBookOrderAction.Request req, Bundle args);

    // 由子类处理响应中的特有参数
    protected abstract void handleOrderResponse(ThirdPartyBookOrderAction.Response rsp, Bundle args);

    // 由子类处理预下单失败的异常
    protected abstract void handleOrderFailure(BaseResponse rsp, String errCode, String errMsg, Bundle args);

    // 由子类处理预下单超时的情形
    protected abstract void handleOrderTimeout(Bundle args);

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;  // 屏蔽掉返回键
        // Keys other than back fall through to the base fragment's handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the pre-order request from the shared arguments and sends it. Its result is handed to
     * the subclass hooks, not to sendResult, except when the coupon check fails.
     */
    private void submitBookOrder() {
        MySlf4jLog.debug(logger, "##下单->下单：开始。");
        // 预下单请求
        ThirdPartyBookOrderAction.Request req = new ThirdPartyBookOrderAction.Request();
        req.merOrderId  = arguments.getString("merOrderId" );
        req.merOrderDesc= arguments.getString("merOrderDesc");
        req.billsMID    = arguments.getString("billsMID"   );
        req.billsTID    = arguments.getString("billsTID"   );
        req.operator    = arguments.getString("operator"   );


        // Each chain checks the format first and then non-emptiness. A missing or invalid phone or
        // email is quietly left off the request instead of failing the order.
        final RuleChain<String>  consumerPhoneRule = new RuleChain<String>("consumerPhone").add(new PhoneRule()).add(new NotEmptyValidator());
        final RuleChain<String>  consumerEmailRule = new RuleChain<String>("consumerEmail").add(new EmailRule()).add(new NotEmptyValidator());

        if (consumerPhoneRule.validate(arguments.getString("consumerPhone"))) {
            MySlf4jLog.debug(logger, "交易信息->手机号校验通过");
            req.phoneNumber = arguments.getString("consumerPhone");
        }


        if (consumerEmailRule.validate(arguments.getString("consumerEmail"))) {
            MySlf4jLog.debug(logger, "交易信息->邮箱校验通过");
            req.email = arguments.getString("consumerEmail");
        }

        req.remark      = arguments.getString("memo");
        req.couponType  = arguments.getString("couponType");
        String couponTyp =  arguments.getString("couponType");
        String couponNo = arguments.getString("couponNo");

        req.couponType = couponTyp;
        //增加券信息
        if (couponTyp!=null&&couponTyp.equals("2")){
            // Coupon type "2" requires a coupon number. A null or empty couponNo finishes with
            // PARAM_ERROR, and no request is sent.
            if (couponNo ==null||couponNo.length() == 0){
                sendResult(SUB_CODE_PLATFORM.APP.getCode(), MAIN.PARAM_ERROR
                         .getCode(), MAIN.PARAM_ERROR      .getMsg(), SUB.PARAM_ERROR_F.getCode(),getResources().getString(R.string.umsmpospi_couponNo_Empty));
                return;
            }else{
                req.couponNo    = arguments.getString("couponNo");
            }
        }
        // 分期：上送分期付款期数
        String instalmentNum = arguments.getString("instalmentNum");
        LogUtil2.log("分期期数--》" + instalmentNum);
        // The instalment count is sent whenever the argument exists, even if it is empty.
        if (instalmentNum!=null ){

            // The default "BANKCARD" makes a missing payType count as non-POSMPAY. For example,
            // instalmentNum "3" with no payType sets msgType to 61000620, while POSMPAY keeps the
            // request's own msgType.
            if (!"POSMPAY".equalsIgnoreCase(arguments.getString("payType","BANKCARD"))){
                req.msgType = "61000620";
            }
            req.instalmentNum = instalmentNum;
        }
        // Records the merchant order id before the request is sent, so it is set even if the call
        // fails or times out.
        ScreenUtil.setMerOrderId(req.merOrderId);
        // 填充请求中的特有参数
        prepareOrderRequest(req, arguments);

        // 发送请求
        this.showLoading(MyApplication.getAppString(R.string.umsmpospi_connectInternet), false, "page_book_order");
        final long startTime = System.currentTimeMillis();
        sendRequest(req, TIMEOUT.NORMAL, ThirdPartyBookOrderAction.Response.class, true, new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse response) {
                ThirdPartyBookOrderAction.Response rsp = (ThirdPartyBookOrderAction.Response) response;
                // orderId and orderTime are written into the arguments before handleOrderResponse
                // runs, so the subclass can read them from args as well as from rsp.
                arguments.putString("orderId",   rsp.orderId);
                arguments.putString("orderTime", rsp.orderTime);

                MySlf4jLog.debug(logger, "##下单->下单：成功。 orderId=" + rsp.orderId + " orderTime=" + rsp.orderTime
                        + PluginUtils.elapsedTimeMessage(startTime));
                DialogUtils.dismissLoading();

                // 处理响应中的特有参数
                handleOrderResponse(rsp, arguments);
            }
            @Override
            public void onFailure(Context context, String errCode, String errMsg, BaseResponse rsp) {
                MySlf4jLog.debug(logger,"##下单->下单：失败。 errorCode=" + errCode + " errorMsg=" + errMsg
                        + PluginUtils.elapsedTimeMessage(startTime));
                DialogUtils.dismissLoading();

                // 处理预下单失败的异常
                handleOrderFailure(rsp, errCode, errMsg, arguments);
            }
            @Override
            public void onTimeout(Context context) {
                DialogUtils.dismissLoading();
                MySlf4jLog.debug(logger,"##下单->下单：超时。" + PluginUtils.elapsedTimeMessage(startTime));

                // 处理预下单超时的情形
                handleOrderTimeout(arguments);
            }
        });
    }

    /**
     * 校验或请求失败后，以失败结果结束。
     */
    private void sendResult(String subCodePlatform, String resultCode, String mainMsg, String subCode, String resultDesc) {
        TransactionInfo tran = new TransactionInfo();
        // Type 2 is the value passed to Transaction.parseTransaction when the response JSON is
        // built and to the fill helpers below.
        tran.transactionType  = 2;
        tran.resultDesc       = resultDesc;

        Bundle bundle = new Bundle();
        ResponseParam rParam = new ResponseParam();
        // Only the platform sub code is set on the ResponseParam; the main code, messages and sub
        // code are passed to buildResponseJson separately.
        rParam.sub_code_platform = subCodePlatform;

        bundle.putString("ums_response", TransactionResultBundles.buildResponseJson(
            Transaction.parseTransaction(tran.transactionType), rParam, null, resultCode,
            mainMsg, subCode, resultDesc));

        // NETWORK_ERROR adds timeout status and BUSNESS_ERROR adds the transaction result fields.
        // Any other code, such as PARAM_ERROR from validation, leaves only the ums_response JSON
        // in the bundle.
        switch (MAIN.parseMAIN(resultCode)) {
            case NETWORK_ERROR:
                bundle = TransactionResultBundles.fillTimeoutStatusWithInfo(bundle, tran.transactionType, tran.resultDesc);
                break;
            case BUSNESS_ERROR: // 交易失败
                bundle = TransactionResultBundles.fillResultBundle(tran, bundle);
                break;
            default:
                break;
        }

        // Ends the fragment with the bundle. Because of this, callers return or break right after
        // sendResult and send no further requests.
        finishWithResult(bundle);
    }
}

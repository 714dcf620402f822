/*
 * Validates the Bundle of a plugin request and records the verdict in a caller-supplied result
 * Bundle, under "checkResultStatus" (a flag) and "checkResultInfo" (a message). validateRequest
 * first checks functionType and maps it to an integer code through resolveApiCode. It then builds
 * one set of RuleChain objects for the request, runs checkBills on billsMID and billsTID, and
 * switches on the code. Simple codes need only checkBills. Transaction codes hand the shared
 * chains to a dedicated check method, which walks an else-if ladder and reports the first failure
 * once through a ResultCallback. Passing is signalled by the flag being absent or true, because
 * the final read defaults to true.
 */
package com.chinaums.mposplugin;

import android.os.Bundle;

/**
 * 插件请求参数校验
 */

public class TradeRequestChecker {

    /**
     * 校验参数，如果返回false，表示校验不通过
     *
     * @param bundle       参数Bundle
     * @param resultBundle 写入校验结果的Bundle
     * @return 检验结果，如果返回false，表示校验不通过
     */
    public static boolean validateRequest(Bundle bundle, Bundle resultBundle) {

        // The request must name its function before any other field is looked at. If the chain
        // below rejects functionType, the method returns at once and no billsMID, billsTID or
        // field checks run.
        String functionType = bundle.getString("functionType");
        // A RuleChain is built with a field name and validators added in order, then run on the
        // value with validate. This chain exists only for this one test and is not reused later.
        if (!new RuleChain<String>("functionType").add(new FunctionTypeValidator()).validate(functionType)) {
            resultBundle.putBoolean("checkResultStatus", false);
            resultBundle.putString("checkResultInfo", "无效接口");
            // Reads back the flag written just above, so this early exit returns false. The normal
            // exit at the end of the method uses the same getBoolean read.
            return resultBundle.getBoolean("checkResultStatus", true);
        }

        // 根据functionType获取对应接口编号
        int apiCode = resolveApiCode(functionType);

        // 以下规则在多个校验方法中复用
        // region 构建参数校验规则链
        RuleChain<String> ruleOrderId = new RuleChain<String>("orderId").add(new NotEmptyValidator()).add(new LengthLimitValidator(18));
        // The merOrderId chain gets NotEmptyValidator, MinLengthValidator(11) and
        // MaxLengthValidator(64), in that order. The same three limits are repeated by hand in the
        // diagnostic blocks of cases 1003 and 1002 and of checkPreauthParams, so changing a limit
        // here means changing it there as well.
        RuleChain<String> ruleMerOrderId = new RuleChain<String>("merOrderId").add(new NotEmptyValidator()).add(new MinLengthValidator(11)).add(new MaxLengthValidator(64));
        // Amount must pass NotEmptyValidator and then AmountValidator. Every chain in this block
        // is built anew on each call of validateRequest, so anything added to it on the 1020 path
        // stays within that single request.
        RuleChain<String> ruleAmmount = new RuleChain<String>("amount").add(new NotEmptyValidator()).add(new AmountValidator());
        // memo has no NotEmptyValidator. Every check method runs it behind a containsKey guard, so
        // memo is optional everywhere and only its length and charset matter when it is sent.
        RuleChain<String> ruleMemo = new RuleChain<String>("memo").add(new MaxLengthValidator(256)).add(new CharsetValidator());
        // This chain is typed on Bundle, not String, and is always run on
        // bundle.getBundle("extension"). ExtensionLengthValidator receives 99 and
        // ExtensionBundleValidator follows it.
        RuleChain<Bundle> ruleExtension = new RuleChain<Bundle>("extension").add(new ExtensionLengthValidator(99)).add(new ExtensionBundleValidator());
        // originOrderId reuses the NotEmptyValidator plus LengthLimitValidator(18) pair of the
        // orderId chain. checkCancelParams and checkOriginOrderParams also run it to decide
        // whether originMerOrderId has to be reported.
        RuleChain<String> ruleOriginOrderId = new RuleChain<String>("originOrderId").add(new NotEmptyValidator()).add(new LengthLimitValidator(18));
        // consumerPhone is checked by PhoneRule alone. Every caller pairs a PhoneRule failure with
        // a ruleConsumerNull pass, so a value that the not-empty check rejects is never reported
        // as badly formatted.
        RuleChain<String> ruleConsumerPhoneNumber = new RuleChain<String>("consumerPhoneNumber").add(new PhoneRule());
        // EmailRule and the 128 cap come before NotEmptyValidator. Every use of this chain is also
        // gated on ruleConsumerNull accepting the same value, so an email the not-empty check
        // rejects never produces an error from this chain.
        RuleChain<String> ruleConsumerEmail = new RuleChain<String>("consumerEmail").add(new EmailRule()).add(new MaxLengthValidator(128)).add(new NotEmptyValidator());
        // ruleConsumerNull holds only NotEmptyValidator and is run on several different fields:
        // consumerPhone, consumerEmail, orgCode, originOrderId and originMerOrderId. Its own
        // getErrorMessage is never read. Failures it detects are reported with literal texts, or
        // through the chain of the field being tested.
        RuleChain<String> ruleConsumerNull = new RuleChain<String>("consumerNull").add(new NotEmptyValidator());
        // originMerOrderId gets the same 11 and 64 bounds as merOrderId, with the two length
        // validators added in the opposite order. It is consulted only by the preauthorization
        // cancel paths, as the alternative to originOrderId.
        RuleChain<String> ruleOriginMerOrderId = new RuleChain<String>("originMerOrderId").add(new NotEmptyValidator()).add(new MaxLengthValidator(64)).add(new MinLengthValidator(11));
        // originAuthNo is required wherever it appears. checkCancelParams,
        // checkPreauthCompleteParams and checkOriginOrderParams all run this chain without a
        // containsKey guard.
        RuleChain<String> ruleOriginAuthNo = new RuleChain<String>("originAuthNo").add(new NotEmptyValidator()).add(new MaxLengthValidator(200));
        // sign only has to pass NotEmptyValidator. Each transaction check method, and case 1020,
        // runs it without a containsKey guard, so sign is validated even when the key is missing
        // from the request.
        RuleChain<String> ruleSign = new RuleChain<String>("sign").add(new NotEmptyValidator());
        // EnumValidator receives its allowed values as an array that includes "". checkPayParams
        // reads unsupportedCardType with "" as the default, so a request without the key is
        // validated as that default rather than as null.
        RuleChain<String> ruleUnsupportedCardTypeRule = new RuleChain<String>("unsupportedCardType").add(new EnumValidator(new String[]{"", "0", "1", "2"}));
        // isSupportDebitCard, and needSignPic on the next line, accept a smaller set than
        // unsupportedCardType. Each is checked only when its key is present in the request.
        RuleChain<String> ruleIsSupportDebitCard = new RuleChain<String>("isSupportDebitCard").add(new EnumValidator(new String[]{"", "0", "1"}));
        RuleChain<String> ruleNeedSignPic = new RuleChain<String>("needSignPic").add(new EnumValidator(new String[]{"", "0", "1"}));
        // These four free-text chains use only MaxLengthValidator: 256 for merOrderDesc, 12 for
        // operator, 100 for serialNum and 40 for couponNo. Each one is run only behind a
        // containsKey guard, so an absent key always passes.
        RuleChain<String> ruleMerOrderDesc = new RuleChain<String>("merOrderDesc").add(new MaxLengthValidator(256));
        RuleChain<String> ruleOperator = new RuleChain<String>("operator").add(new MaxLengthValidator(12));
        RuleChain<String> ruleSerialNum = new RuleChain<String>("serialNum").add(new MaxLengthValidator(100));
        RuleChain<String> ruleCouponNo = new RuleChain<String>("couponNo").add(new MaxLengthValidator(40));
        // PayTypeValidator judges the payType value itself. Separately, checkPayParams compares
        // payType with "PREPAIDCARD" to decide whether orgCode becomes mandatory.
        RuleChain<String> rulePayType = new RuleChain<String>("payType").add(new PayTypeValidator());
        RuleChain<String> ruleCouponType = new RuleChain<String>("couponType").add(new NumericOptionRule());
        // The NonOptionalBooleanRule chains from here down differ only in their field name. Each
        // is run only when its own key is present, so they constrain the value of a flag but never
        // require it.
        RuleChain<String> ruleIsShowOrderInfo = new RuleChain<String>("isShowOrderInfo").add(new NonOptionalBooleanRule());
        // The chain is named "isShowPosRefundCode", which matches the key checkPayParams tests,
        // even though the variable name leaves out "Show".
        RuleChain<String> ruleIsPosRefundCode = new RuleChain<String>("isShowPosRefundCode").add(new NonOptionalBooleanRule());
        RuleChain<String> ruleIsShowEVoucherPage = new RuleChain<String>("isShowEVoucherPage").add(new NonOptionalBooleanRule());
        // Both the chain name and the Bundle key read by the check methods spell "isUseBankcard"
        // with a lowercase c. Renaming must keep the key spelling, or a present flag would
        // silently stop being checked.
        RuleChain<String> ruleIsUseBankCard = new RuleChain<String>("isUseBankcard").add(new NonOptionalBooleanRule());
        RuleChain<String> ruleIsShowSignPage = new RuleChain<String>("isShowSignPage").add(new NonOptionalBooleanRule());
        RuleChain<String> ruleIsShowPrintButton = new RuleChain<String>("isShowPrintButton").add(new NonOptionalBooleanRule());
        RuleChain<String> ruleIsAutoFillEmailOrPhone = new RuleChain<String>("isAutoFillEmailOrPhone").add(new NonOptionalBooleanRule());
        RuleChain<String> ruleSaleSlipFavorite = new RuleChain<String>("saleSlipFavorite").add(new SaleSlipFavoriteValidator());
        RuleChain<String> ruleRefundChannel = new RuleChain<String>("refundChannel").add(new RefundChannelValidator());
        RuleChain<String> ruleIsiStore = new RuleChain<String>("isiStore").add(new NonOptionalBooleanRule());
        // instalmentNum is checked only by checkPayParams. isInstalment, two lines down, is
        // checked only by checkPreauthParams and checkRefundParams.
        RuleChain<String> ruleInstalmentNum = new RuleChain<String>("instalmentNum").add(new InstalmentValidator());
        RuleChain<String> ruleIsInstalment = new RuleChain<String>("isInstalment").add(new NonOptionalBooleanRule());
        RuleChain<String> ruleCiphertextFlag = new RuleChain<String>("ciphertextFlag").add(new NonOptionalBooleanRule());
        RuleChain<String> ruleIsUseSZHB = new RuleChain<String>("isUseSZHB").add(new NonOptionalBooleanRule());
        // ciphertextFlag, isUseSZHB and checkCardFlag are handed only to checkPayParams, so they
        // are ignored for every other function.
        RuleChain<String> ruleCheckCardFlag = new RuleChain<String>("checkCardFlag").add(new NonOptionalBooleanRule());

        // endregion

        Bundle billsCheckResult = new Bundle();
        // checkBills runs for every request before the switch, including codes that never look at
        // its result, such as 1006 and the default branch. Its message goes into billsCheckResult,
        // a separate Bundle. It reaches resultBundle only in the branches that copy it.
        boolean checkBills = checkBills(bundle, billsCheckResult);
        // 校验参数
        switch (apiCode) {
            // Sales-slip reprint (1003). Once checkBills has passed, the optional display flags
            // and contact fields are checked in order, and then at least one of orderId and
            // merOrderId must be valid. Only the first failing test writes. Nothing is written on
            // success, so the default true applies.
            case 1003:
                // region 交易类接口：补打签购单
                if (checkBills) {
                    // Each flag test is guarded by containsKey, so an absent flag passes. A
                    // present flag must satisfy its chain, and the message quotes the raw value
                    // that was sent.
                    if (bundle.containsKey("isShowEVoucherPage") && !ruleIsShowEVoucherPage.validate(bundle.getString("isShowEVoucherPage"))) {
                        resultBundle.putBoolean("checkResultStatus", false);
                        resultBundle.putString("checkResultInfo", "isShowEVoucherPage:" + bundle.getString("isShowEVoucherPage") + "为非可选值");
                    } else if (bundle.containsKey("isShowPrintButton") && !ruleIsShowPrintButton.validate(bundle.getString("isShowPrintButton"))) {
                        resultBundle.putBoolean("checkResultStatus", false);
                        resultBundle.putString("checkResultInfo", "isShowPrintButton:" + bundle.getString("isShowPrintButton") + "为非可选值");
                    } else if (bundle.containsKey("isAutoFillEmailOrPhone") && !ruleIsAutoFillEmailOrPhone.validate(bundle.getString("isAutoFillEmailOrPhone"))) {
                        resultBundle.putBoolean("checkResultStatus", false);
                        resultBundle.putString("checkResultInfo", "isAutoFillEmailOrPhone:" + bundle.getString("isAutoFillEmailOrPhone") + "为非可选值");
                    } else if (bundle.containsKey("saleSlipFavorite") && !ruleSaleSlipFavorite.validate(bundle.getString("saleSlipFavorite"))) {
                        resultBundle.putBoolean("checkResultStatus", false);
                        resultBundle.putString("checkResultInfo", "saleSlipFavorite:" + bundle.getString("saleSlipFavorite") + "为非可选值");
                    } else if (bundle.containsKey("consumerPhone") && !ruleConsumerPhoneNumber.validate(bundle.getString("consumerPhone")) && ruleConsumerNull.validate(bundle.getString("consumerPhone"))) {
                        resultBundle.putBoolean("checkResultStatus", false);
                        resultBundle.putString("checkResultInfo", "consumerPhone:格式不正确");
                    } else if (bundle.containsKey("consumerEmail") && !ruleConsumerEmail.validate(bundle.getString("consumerEmail")) && ruleConsumerNull.validate(bundle.getString("consumerEmail"))) {
                        resultBundle.putBoolean("checkResultStatus", false);
                        resultBundle.putString("checkResultInfo", "consumerEmail:格式不正确");
                    } else if (!ruleOrderId.validate(bundle.getString("orderId")) && !ruleMerOrderId.validate(bundle.getString("merOrderId"))) {
                        // The status is set to false first. The block below only chooses the
                        // message that explains which field, and which limit, caused the failure.
                        resultBundle.putBoolean("checkResultStatus", false);
                        // Standalone validators are built with the chains' own limits: 18 for
                        // orderId, and 11 and 64 for merOrderId. Running them one at a time lets
                        // the message name both the field and the specific limit that failed.
                        LengthLimitValidator ruleOrderId1 = new LengthLimitValidator(18);
                        MinLengthValidator ruleMerOrderId1 = new MinLengthValidator(11);
                        MaxLengthValidator ruleMaxLength = new MaxLengthValidator(64);
                        NotEmptyValidator notEmptyValidator = new NotEmptyValidator();
                        // Each diagnostic test also requires the value to pass NotEmptyValidator,
                        // so an empty field is never blamed for its length. The final else is the
                        // fallback, and its text says that both identifiers are empty.
                        if (!ruleOrderId1.validate(bundle.getString("orderId")) && notEmptyValidator.validate(bundle.getString("orderId"))) {
                            resultBundle.putString("checkResultInfo", "orderId:" + ruleOrderId1.getErrorMessage());
                        } else if (!ruleMerOrderId1.validate(bundle.getString("merOrderId")) && notEmptyValidator.validate(bundle.getString("merOrderId"))) {
                            resultBundle.putString("checkResultInfo", "merOrderId:" + ruleMerOrderId1.getErrorMessage());
                        } else if (!ruleMaxLength.validate(bundle.getString("merOrderId")) && notEmptyValidator.validate(bundle.getString("merOrderId"))) {
                            resultBundle.putString("checkResultInfo", "merOrderId:" + ruleMaxLength.getErrorMessage());
                        } else {
                            resultBundle.putString("checkResultInfo", "orderId与merOrderId不能都为空");
                        }
                    }
                } else {
                    // Copies the checkBills message. The two-argument getString supplies "" if no
                    // message was stored, so resultBundle never receives a null string from this
                    // branch.
                    resultBundle.putBoolean("checkResultStatus", false);
                    resultBundle.putString("checkResultInfo", billsCheckResult.getString("checkResultInfo", ""));
                }
                // endregion 交易类接口
                break;
            // Order query (1002) applies only the orderId/merOrderId either-or rule after
            // checkBills. Its diagnostic block matches case 1003, so a change to one should be
            // mirrored in the other.
            case 1002:
                // region 交易类接口：订单查询
                if (checkBills) {
                    //订单查询的orderId或merOrderId必须输一个
                    if (!ruleOrderId.validate(bundle.getString("orderId")) && !ruleMerOrderId.validate(bundle.getString("merOrderId"))) {
                        resultBundle.putBoolean("checkResultStatus", false);
                        LengthLimitValidator ruleOrderId1 = new LengthLimitValidator(18);
                        MinLengthValidator ruleMerOrderId1 = new MinLengthValidator(11);
                        MaxLengthValidator ruleMaxLength = new MaxLengthValidator(64);
                        NotEmptyValidator notEmptyValidator = new NotEmptyValidator();
                        if (!ruleOrderId1.validate(bundle.getString("orderId")) && notEmptyValidator.validate(bundle.getString("orderId"))) {
                            resultBundle.putString("checkResultInfo", "orderId:" + ruleOrderId1.getErrorMessage());
                        } else if (!ruleMerOrderId1.validate(bundle.getString("merOrderId")) && notEmptyValidator.validate(bundle.getString("merOrderId"))) {
                            resultBundle.putString("checkResultInfo", "merOrderId:" + ruleMerOrderId1.getErrorMessage());
                        } else if (!ruleMaxLength.validate(bundle.getString("merOrderId")) && notEmptyValidator.validate(bundle.getString("merOrderId"))) {
                            resultBundle.putString("checkResultInfo", "merOrderId:" + ruleMaxLength.getErrorMessage());
                        } else {
                            resultBundle.putString("checkResultInfo", "orderId与merOrderId不能都为空");
                        }
                    }
                } else {
                    // Writes a LogUtil2 log line on the failing branch only. The checkBills
                    // message is then copied exactly as in the other cases.
                    LogUtil2.log("*******订单查询的商户号终端号校验开始*********");
                    resultBundle.putBoolean("checkResultStatus", false);
                    resultBundle.putString("checkResultInfo", billsCheckResult.getString("checkResultInfo", ""));
                }
                // endregion 交易类接口
                break;
            // 1012 and 1021 share checkPayParams. The anonymous ResultCallback writes straight
            // into resultBundle, which therefore must stay effectively final. checkPayParams calls
            // the callback synchronously and exactly once before returning, so the final read in
            // validateRequest sees its result. On success that result is true with an empty
            // message.
            case 1012:
            case 1021:
                // region 交易类接口：支付
                if (checkBills) {
                    // The chains are matched to parameters by position, and nearly all of them
                    // share the type RuleChain<String>. The compiler cannot catch two swapped
                    // arguments, so the call order must stay aligned with the parameter list of
                    // checkPayParams.
                    checkPayParams(new ResultCallback() {
                        @Override
                        public void onResult(boolean isAllSuccess, String result) {
                            resultBundle.putBoolean("checkResultStatus", isAllSuccess);
                            resultBundle.putString("checkResultInfo", result);
                        }
                    }, bundle, ruleMerOrderId, rulePayType, ruleCouponType, ruleIsShowOrderInfo, ruleIsPosRefundCode, ruleIsShowEVoucherPage, ruleSaleSlipFavorite, ruleMerOrderDesc, ruleOperator, ruleSerialNum, ruleCouponNo, ruleAmmount, ruleMemo, ruleConsumerPhoneNumber, ruleConsumerEmail,
                            ruleConsumerNull, ruleExtension, ruleSign, ruleUnsupportedCardTypeRule, ruleIsiStore, ruleIsShowSignPage, ruleIsShowPrintButton, ruleIsAutoFillEmailOrPhone, ruleInstalmentNum, ruleCiphertextFlag, ruleIsUseSZHB, ruleCheckCardFlag);
                } else {
                    resultBundle.putBoolean("checkResultStatus", false);
                    resultBundle.putString("checkResultInfo", billsCheckResult.getString("checkResultInfo", ""));
                }
                // endregion 交易类接口
                break;
            // Version check (1006) writes nothing in any case, not even on a failed checkBills.
            // The request therefore passes through the default true of the final read.
            case 1006: {


                break;
            }
            // Codes 1009, 1007, 1015, 1016, 1025, 1018 and 1019 check only billsMID and billsTID.
            // On failure they copy that message and nothing else about the request is inspected.
            case 1009:
                if (!checkBills) {
                    resultBundle.putBoolean("checkResultStatus", false);
                    resultBundle.putString("checkResultInfo", billsCheckResult.getString("checkResultInfo", ""));
                }
                break;
            case 1007:
                if (!checkBills) {
                    resultBundle.putBoolean("checkResultStatus", false);
                    resultBundle.putString("checkResultInfo", billsCheckResult.getString("checkResultInfo", ""));
                }
                break;
            case 1015:
                if (!checkBills) {
                    resultBundle.putBoolean("checkResultStatus", false);
                    resultBundle.putString("checkResultInfo", billsCheckResult.getString("checkResultInfo", ""));
                }
                break;
            // Cancel (1004) is checked by checkPreauthParams. That method applies the
            // orderId/merOrderId either-or rule, requires sign, and treats the display, contact
            // and payType fields as optional.
            case 1004:
                // region 交易类接口：撤销
                if (checkBills) {
                    checkPreauthParams(new ResultCallback() {
                        @Override
                        public void onResult(boolean isAllSuccess, String result) {
                            resultBundle.putBoolean("checkResultStatus", isAllSuccess);
                            resultBundle.putString("checkResultInfo", result);
                        }
                    }, bundle, ruleMemo, rulePayType, ruleIsShowEVoucherPage, ruleSaleSlipFavorite, ruleMerOrderDesc, ruleOperator, ruleOrderId, ruleMerOrderId, ruleConsumerPhoneNumber, ruleConsumerEmail,
                            ruleConsumerNull, ruleSign, ruleIsShowSignPage, ruleIsShowPrintButton, ruleIsAutoFillEmailOrPhone, ruleIsInstalment);
                } else {
                    resultBundle.putBoolean("checkResultStatus", false);
                    resultBundle.putString("checkResultInfo", billsCheckResult.getString("checkResultInfo", ""));
                }
                // endregion 交易类接口
                break;
            // Preauthorization completion (1011). ruleFinAmount is created only here and passed in
            // the ruleAmount slot of checkPreauthCompleteParams, where it is tried on finAmount
            // first and then on amount.
            case 1011:
                // region 交易类接口：预授权完成
                if (checkBills) {
                    // Built per request with the same validators as the amount chain but a
                    // different name, so its messages are labelled finAmount even when the amount
                    // run fails.
                    RuleChain<String> ruleFinAmount = new RuleChain<String>("finAmount").add(new NotEmptyValidator()).add(new AmountValidator());
                    checkPreauthCompleteParams(new ResultCallback() {
                        @Override
                        public void onResult(boolean isAllSuccess, String result) {
                            resultBundle.putBoolean("checkResultStatus", isAllSuccess);
                            resultBundle.putString("checkResultInfo", result);
                        }
                    }, bundle, ruleIsUseBankCard, ruleNeedSignPic, ruleMerOrderId, ruleMerOrderDesc, ruleOperator, ruleOriginOrderId, ruleOriginAuthNo, ruleFinAmount, ruleMemo, ruleConsumerPhoneNumber, ruleConsumerEmail,
                            ruleConsumerNull, ruleExtension, ruleSign, ruleIsShowSignPage, ruleIsShowPrintButton, ruleIsAutoFillEmailOrPhone);
                } else {
                    resultBundle.putBoolean("checkResultStatus", false);
                    resultBundle.putString("checkResultInfo", billsCheckResult.getString("checkResultInfo", ""));
                }
                // endregion 交易类接口
                break;
            // Preauthorization (1010) goes through checkBankcardParams. There merOrderId, amount
            // and sign are validated unconditionally, and every other field is optional.
            case 1010:
                // region 交易类接口：预授权
                if (checkBills) {
                    checkBankcardParams(new ResultCallback() {
                        @Override
                        public void onResult(boolean isAllSuccess, String result) {
                            resultBundle.putBoolean("checkResultStatus", isAllSuccess);
                            resultBundle.putString("checkResultInfo", result);
                        }
                    }, bundle, ruleIsSupportDebitCard, ruleMerOrderId, ruleMerOrderDesc, ruleOperator, ruleAmmount, ruleMemo, ruleConsumerPhoneNumber, ruleConsumerEmail,
                            ruleConsumerNull, ruleExtension, ruleSign, ruleIsShowSignPage, ruleIsShowPrintButton, ruleIsAutoFillEmailOrPhone);
                } else {
                    resultBundle.putBoolean("checkResultStatus", false);
                    resultBundle.putString("checkResultInfo", billsCheckResult.getString("checkResultInfo", ""));
                }
                // endregion 交易类接口
                break;
            // Print (1005) needs only a message value that passes NotEmptyValidator. On failure
            // the chain's own error message becomes checkResultInfo.
            case 1005:
                if (checkBills) {
                    RuleChain<String> ruleMessage = new RuleChain<String>("message").add(new NotEmptyValidator());
                    if (!ruleMessage.validate(bundle.getString("message"))) {
                        resultBundle.putBoolean("checkResultStatus", false);
                        resultBundle.putString("checkResultInfo", ruleMessage.getErrorMessage());
                    }
                } else {
                    resultBundle.putBoolean("checkResultStatus", false);
                    resultBundle.putString("checkResultInfo", billsCheckResult.getString("checkResultInfo", ""));
                }
                break;
            // Preauthorization cancel (1013) and completion cancel (1014, below) use separate
            // methods that test the same fields. memo is tested before the identifiers in
            // checkCancelParams and after originAuthNo in checkOriginOrderParams. This changes
            // which message is reported when several fields are bad.
            case 1013:
                // region 交易类接口：预授权撤销
                if (checkBills) {
                    checkCancelParams(new ResultCallback() {
                        @Override
                        public void onResult(boolean isAllSuccess, String result) {
                            resultBundle.putBoolean("checkResultStatus", isAllSuccess);
                            resultBundle.putString("checkResultInfo", result);
                        }
                    }, bundle, ruleIsUseBankCard, ruleMemo, ruleOperator, ruleOriginOrderId, ruleOriginMerOrderId, ruleOriginAuthNo, ruleConsumerPhoneNumber, ruleConsumerEmail,
                            ruleConsumerNull, ruleSign, ruleIsShowPrintButton, ruleIsAutoFillEmailOrPhone);
                } else {
                    resultBundle.putBoolean("checkResultStatus", false);
                    resultBundle.putString("checkResultInfo", billsCheckResult.getString("checkResultInfo", ""));
                }
                // endregion 交易类接口
                break;
            case 1014:
                // region 交易类接口：预授权完成撤销
                if (checkBills) {
                    checkOriginOrderParams(new ResultCallback() {
                        @Override
                        public void onResult(boolean isAllSuccess, String result) {
                            resultBundle.putBoolean("checkResultStatus", isAllSuccess);
                            resultBundle.putString("checkResultInfo", result);
                        }
                    }, bundle, ruleIsUseBankCard, ruleOperator, ruleOriginOrderId, ruleOriginMerOrderId, ruleOriginAuthNo, ruleMemo, ruleConsumerPhoneNumber, ruleConsumerEmail,
                            ruleConsumerNull, ruleSign, ruleIsShowPrintButton, ruleIsAutoFillEmailOrPhone);
                } else {
                    resultBundle.putBoolean("checkResultStatus", false);
                    resultBundle.putString("checkResultInfo", billsCheckResult.getString("checkResultInfo", ""));
                }
                // endregion 交易类接口
                break;
            case 1016:
                if (!checkBills) {
                    resultBundle.putBoolean("checkResultStatus", false);
                    resultBundle.putString("checkResultInfo", billsCheckResult.getString("checkResultInfo", ""));
                }
                break;
            case 1025:
                if (!checkBills) {
                    resultBundle.putBoolean("checkResultStatus", false);
                    resultBundle.putString("checkResultInfo", billsCheckResult.getString("checkResultInfo", ""));
                }
                break;

            case 1018:
                if (!checkBills) {
                    resultBundle.putBoolean("checkResultStatus", false);
                    resultBundle.putString("checkResultInfo", billsCheckResult.getString("checkResultInfo", ""));
                }
                break;

            case 1019:
                if (!checkBills) {
                    resultBundle.putBoolean("checkResultStatus", false);
                    resultBundle.putString("checkResultInfo", billsCheckResult.getString("checkResultInfo", ""));
                }
                break;

            // Withdrawal (1020) checks merOrderId, then amount, then sign, inline and in that
            // order. The first failure stops the chain of tests.
            case 1020:
                if (checkBills) {
                    if (!ruleMerOrderId.validate(bundle.getString("merOrderId"))) {
                        resultBundle.putBoolean("checkResultStatus", false);
                        resultBundle.putString("checkResultInfo", ruleMerOrderId.getErrorMessage());
                    } else {
                        // Only on this path is the amount rule extended, with DecimalValidator and
                        // a MaxValueValidator given 2000L, on top of NotEmptyValidator and
                        // AmountValidator. The failure text is then read from ruleAmmount.
                        DecimalValidator decimalValidator = new DecimalValidator();
                        MaxValueValidator maxValueValidator = new MaxValueValidator(2000L);
                        if (!ruleAmmount.add(decimalValidator).add(maxValueValidator).validate(bundle.getString("amount"))) {
                            resultBundle.putBoolean("checkResultStatus", false);
                            resultBundle.putString("checkResultInfo", ruleAmmount.getErrorMessage());
                        } else if (!ruleSign.validate(bundle.getString("sign"))) {
                            resultBundle.putBoolean("checkResultStatus", false);
                            resultBundle.putString("checkResultInfo", ruleSign.getErrorMessage());
                        }
                    }
                } else {
                    resultBundle.putBoolean("checkResultStatus", false);
                    resultBundle.putString("checkResultInfo", billsCheckResult.getString("checkResultInfo", ""));
                }
                break;

            // Refund (1017) and 1024 share checkRefundParams. There originOrderId, merOrderId,
            // amount and sign are validated without containsKey guards, so they are required.
            case 1017:
            case 1024:
                // region 交易类接口：退货
                if (checkBills) {
                    checkRefundParams(new ResultCallback() {
                        @Override
                        public void onResult(boolean isAllSuccess, String result) {
                            resultBundle.putBoolean("checkResultStatus", isAllSuccess);
                            resultBundle.putString("checkResultInfo", result);
                        }
                    }, bundle, ruleRefundChannel, ruleOriginOrderId, ruleMerOrderId, ruleMerOrderDesc, ruleOperator, ruleAmmount, ruleMemo, ruleConsumerPhoneNumber, ruleConsumerEmail,
                            ruleConsumerNull, ruleExtension, ruleIsShowSignPage, ruleIsShowPrintButton, ruleIsAutoFillEmailOrPhone, ruleSign, ruleIsInstalment);
                } else {
                    resultBundle.putBoolean("checkResultStatus", false);
                    resultBundle.putString("checkResultInfo", billsCheckResult.getString("checkResultInfo", ""));
                }
                // endregion 交易类接口
                break;

            // Any apiCode without a case ends here and is reported as an invalid interface. That
            // includes the Integer.MAX_VALUE that resolveApiCode returns for an unknown
            // functionType.
            default:
                resultBundle.putBoolean("checkResultStatus", false);
                resultBundle.putString("checkResultInfo", "无效接口");
                break;
        }

        // Success is the absence of a failure: branches write the flag only to fail, or through a
        // callback, and getBoolean defaults to true. The caller must pass a resultBundle without a
        // stale checkResultStatus, or a false left in it would be returned here.
        return resultBundle.getBoolean("checkResultStatus", true);

    }

    /**
     * 校验商户号、终端号
     *
     * @param pluginRequest     请求的Bundle对象
     * @param checkResultBundle 校验不通过时写入错误信息
     * @return true，校验通过；false，校验不通过
     */
    private static boolean checkBills(Bundle pluginRequest, Bundle checkResultBundle) {
        // Starts as false and becomes true only when both chains pass. MID is checked before TID,
        // so when both are bad only the MID message is written. Example: billsMID passes and
        // billsTID fails, so the TID chain's message is stored and false is returned.
        boolean isAllSuccess = false;
        // billsMID gets NotEmptyValidator and LengthLimitValidator(15), and billsTID gets the same
        // with 8. Both chains are rebuilt on every call, so the repeated calls from the check
        // methods share no chain objects with validateRequest's own call.
        RuleChain<String> ruleMID = new RuleChain<String>("billsMID").add(new NotEmptyValidator()).add(new LengthLimitValidator(15));
        RuleChain<String> ruleTID = new RuleChain<String>("billsTID").add(new NotEmptyValidator()).add(new LengthLimitValidator(8));
        if (!ruleMID.validate(pluginRequest.getString("billsMID"))) {
            // Only the message is written, never a status. On success nothing is stored at all,
            // which is why callers read it with a "" default.
            checkResultBundle.putString("checkResultInfo", ruleMID.getErrorMessage());
        } else if (!ruleTID.validate(pluginRequest.getString("billsTID"))) {
            checkResultBundle.putString("checkResultInfo", ruleTID.getErrorMessage());
        } else {
            isAllSuccess = true;
        }
        return isAllSuccess;
    }

    /**
     * Maps a functionType string to the code that validateRequest switches on. Matching is exact
     * and case-sensitive, and equals is called on each literal, so a null functionType matches
     * nothing and falls through to Integer.MAX_VALUE instead of throwing.
     */
    public static int resolveApiCode(String functionType) {
        int apiCode = Integer.MAX_VALUE;
        // This is an else-if ladder: the first literal equal to functionType decides the code, and
        // the tests below it are not evaluated.
        if ("ums.trade.pay.wo8y2lsu".equals(functionType)) // 刷卡
            apiCode = 1012;
        else if ("ums.trade.pay.cancel.3swpkouq".equals(functionType)) // 撤销
            apiCode = 1004;
        else if ("ums.trade.card.num.get.o5ha1e8n".equals(functionType)) // 获取卡号
            apiCode = 1016;
        else if ("ums.device.get.id.ounr0y6g".equals(functionType)) // 获取设备号
            apiCode = 1009;
        else if ("ums.util.current.env.check.qfk1ok98".equals(functionType)) // 环境检测
            apiCode = 1015;
        else if ("ums.trade.preauth.z1r1inf1".equals(functionType)) // 预授权
            apiCode = 1010;
        else if ("ums.trade.preauth.cancel.q4nro9ty".equals(functionType)) // 预授权撤销
            apiCode = 1013;
        else if ("ums.trade.preauth.complete.cancel.z2nhgt43".equals(functionType)) // 预授权完成撤销
            apiCode = 1014;
        else if ("ums.trade.preauth.complete.ogkg8cf2".equals(functionType)) // 预授权完成
            apiCode = 1011;
        else if ("ums.device.print.cpuhqbfa".equals(functionType)) // 打印
            apiCode = 1005;
        else if ("ums.trade.query.order.x4o1jmkb".equals(functionType)) // 订单查询
            apiCode = 1002;
        else if ("ums.trade.refund.9sgcd6zo".equals(functionType)) // 退货
            apiCode = 1017;
        else if ("ums.trade.resupply.voucher.57pxfv4r".equals(functionType)) // 补打签购单
            apiCode = 1003;
        else if ("ums.device.connect.iertsl9s".equals(functionType)) // 连接设备
            apiCode = 1007;
        else if ("ums.util.current.ver.check.lfgnek01".equals(functionType)) // 版本检测
            apiCode = 1006;
        else if ("ums.trade.query.balance.ow3rvadd3".equals(functionType)) // 余额查询
            apiCode = 1018;
        else if ("ums.device.query.print.cpuhqbfa".equals(functionType))// 打印状态检测
            apiCode = 1019;
        else if ("ums.trade.withdraw.ow3rvdfffd".equals(functionType))// 提现
            apiCode = 1020;
        else if ("ums.trade.foreign.card.acquire.wffbr8rg".equals(functionType))// 外卡受理
            apiCode = 1021;
        else if ("ums.trade.refund.9sgcd6zo".equals(functionType))
            apiCode = 1024;
        else if ("ums.trade.query.order.detial.1wefg5hn".equals(functionType))
            apiCode = 1025;

        // Integer.MAX_VALUE serves as the not-found value. No case label in validateRequest uses
        // it, so it lands in the default branch with the invalid-interface message.
        return apiCode;
    }


    // region 交易类接口：具体参数校验方法
    // region 支付

    /**
     * 支付参数校验
     *
     * @param callback                         校验结果回调
     * @param bundle                           功能类 API 入参
     * @param ruleMerOrderId                   商户订单号
     * @param rulePayType                      支付方式
     * @param ruleCouponType                   优惠券类型
     * @param isShowOrderInfo                  是否显示订单信息
     * @param ruleIsShowPosRefundCode          是否显示退货码
     * @param ruleIsShowEVoucherPage           是否显示电子签购单页面
     * @param ruleSaleSlipFavorite             签购顺序
     * @param ruleMerOrderDesc                 商品描述
     * @param ruleOperator                     操作员
     * @param ruleSerialNum                    流水号
     * @param ruleCouponNo                     优惠券券号
     * @param ruleAmount                       支付金额
     * @param ruleMemo                         备注
     * @param ruleConsumerPhoneNumber          用户手机号
     * @param ruleConsumerEmail                用户Email
     * @param ruleConsumerNull                 非空校验
     * @param ruleExtension                    扩展字段
     * @param ruleSign                         签名
     * @param ruleUnsupportedCardTypeRule      不允许的卡类型
     * @param ruleIsiStore                     是否显示iStore按钮
     * @param ruleIsShowSignPage               是否显示签名页面
     * @param ruleIsShowPrintButton            电子签购单是否显示“打印”按钮
     * @param ruleIsAutoFillEmailOrPhone       邮箱手机号是否自动填入
     * @param ruleInstalmentNum                分期期数
     * @param ruleCiphertextFlag               卡号和有效期是否密文传输
     * @param ruleIsUseSZHB                    是否使用深圳通积分
     * @param ruleCheckCardFlag                是否开启无卡验证服务
     */
    private static void checkPayParams(
            ResultCallback callback,
            Bundle bundle,
            RuleChain<String> ruleMerOrderId,
            RuleChain<String> rulePayType,
            RuleChain<String> ruleCouponType,
            RuleChain<String> isShowOrderInfo,
            RuleChain<String> ruleIsShowPosRefundCode,
            RuleChain<String> ruleIsShowEVoucherPage,
            RuleChain<String> ruleSaleSlipFavorite,
            RuleChain<String> ruleMerOrderDesc,
            RuleChain<String> ruleOperator,
            RuleChain<String> ruleSerialNum,
            RuleChain<String> ruleCouponNo,
            RuleChain<String> ruleAmount,
            RuleChain<String> ruleMemo,
            RuleChain<String> ruleConsumerPhoneNumber,
            RuleChain<String> ruleConsumerEmail,
            RuleChain<String> ruleConsumerNull,
            RuleChain<Bundle> ruleExtension,
            RuleChain<String> ruleSign,
            RuleChain<String> ruleUnsupportedCardTypeRule,
            RuleChain<String> ruleIsiStore,
            RuleChain<String> ruleIsShowSignPage,
            RuleChain<String> ruleIsShowPrintButton,
            RuleChain<String> ruleIsAutoFillEmailOrPhone,
            RuleChain<String> ruleInstalmentNum,
            RuleChain<String> ruleCiphertextFlag,
            RuleChain<String> ruleIsUseSZHB,
            RuleChain<String> ruleCheckCardFlag
    ) {
        // Calls callback exactly once. The first failing test sends false with the failing chain's
        // message, and a request that passes every test gets true with an empty message. billsMID
        // and billsTID are checked again here, although validateRequest calls this method only
        // after checkBills has passed. Tests guarded by containsKey are optional. merOrderId,
        // amount, sign and unsupportedCardType are checked even when absent.
        Bundle billsCheckResult = new Bundle();
        boolean checkBills = checkBills(bundle, billsCheckResult);
        if (!checkBills) {
            callback.onResult(false, billsCheckResult.getString("checkResultInfo", ""));
        } else if (!ruleMerOrderId.validate(bundle.getString("merOrderId"))) {
            callback.onResult(false, ruleMerOrderId.getErrorMessage());
        } else if (bundle.containsKey("payType") && !rulePayType.validate(bundle.getString("payType"))) {
            callback.onResult(false, rulePayType.getErrorMessage());
        } else if (bundle.containsKey("couponType") && !ruleCouponType.validate(bundle.getString("couponType"))) {
            callback.onResult(false, ruleCouponType.getErrorMessage());
        } else if (bundle.containsKey("isShowOrderInfo") && !isShowOrderInfo.validate(bundle.getString("isShowOrderInfo"))) {
            callback.onResult(false, isShowOrderInfo.getErrorMessage());
        } else if (bundle.containsKey("isShowPosRefundCode") && !ruleIsShowPosRefundCode.validate(bundle.getString("isShowPosRefundCode"))) {
            callback.onResult(false, ruleIsShowPosRefundCode.getErrorMessage());
        } else if (bundle.containsKey("isShowEVoucherPage") && !ruleIsShowEVoucherPage.validate(bundle.getString("isShowEVoucherPage"))) {
            callback.onResult(false, ruleIsShowEVoucherPage.getErrorMessage());
        } else if (bundle.containsKey("saleSlipFavorite") && !ruleSaleSlipFavorite.validate(bundle.getString("saleSlipFavorite"))) {
            callback.onResult(false, ruleSaleSlipFavorite.getErrorMessage());
        } else if (bundle.containsKey("merOrderDesc") && !ruleMerOrderDesc.validate(bundle.getString("merOrderDesc"))) {
            callback.onResult(false, ruleMerOrderDesc.getErrorMessage());
        } else if (bundle.containsKey("operator") && !ruleOperator.validate(bundle.getString("operator"))) {
            callback.onResult(false, ruleOperator.getErrorMessage());
        } else if (bundle.containsKey("serialNum") && !ruleSerialNum.validate(bundle.getString("serialNum"))) {
            callback.onResult(false, ruleSerialNum.getErrorMessage());
        } else if (bundle.containsKey("couponNo") && !ruleCouponNo.validate(bundle.getString("couponNo"))) {
            callback.onResult(false, ruleCouponNo.getErrorMessage());
        } else if (!ruleAmount.validate(bundle.getString("amount"))) {
            callback.onResult(false, ruleAmount.getErrorMessage());
        } else if (bundle.containsKey("memo") && !ruleMemo.validate(bundle.getString("memo"))) {
            callback.onResult(false, ruleMemo.getErrorMessage());
        } else if (bundle.containsKey("consumerPhone") && !ruleConsumerPhoneNumber.validate(bundle.getString("consumerPhone")) && ruleConsumerNull.validate(bundle.getString("consumerPhone"))) {
            callback.onResult(false, ruleConsumerPhoneNumber.getErrorMessage());
        } else if (bundle.containsKey("consumerEmail") && !ruleConsumerEmail.validate(bundle.getString("consumerEmail")) && ruleConsumerNull.validate(bundle.getString("consumerEmail"))) {
            callback.onResult(false, ruleConsumerEmail.getErrorMessage());
        } else if ("PREPAIDCARD".equalsIgnoreCase(bundle.getString("payType")) && !ruleConsumerNull.validate(bundle.getString("orgCode"))) {
            callback.onResult(false, "预付卡用户组织机构号不能为空");
        } else if (bundle.containsKey("extension") && !ruleExtension.validate(bundle.getBundle("extension"))) {
            callback.onResult(false, ruleExtension.getErrorMessage());
        } else if (!ruleSign.validate(bundle.getString("sign"))) {
            callback.onResult(false, ruleSign.getErrorMessage());
        } else if (!ruleUnsupportedCardTypeRule.validate(bundle.getString("unsupportedCardType", ""))) {
            callback.onResult(false, ruleUnsupportedCardTypeRule.getErrorMessage());
        } else if (bundle.containsKey("isiStore") && !ruleIsiStore.validate(bundle.getString("isiStore"))) {
            callback.onResult(false, ruleIsiStore.getErrorMessage());
        } else if (bundle.containsKey("isShowSignPage") && !ruleIsShowSignPage.validate(bundle.getString("isShowSignPage"))) {
            callback.onResult(false, ruleIsShowSignPage.getErrorMessage());
        } else if (bundle.containsKey("isShowPrintButton") && !ruleIsShowPrintButton.validate(bundle.getString("isShowPrintButton"))) {
            callback.onResult(false, ruleIsShowPrintButton.getErrorMessage());
        } else if (bundle.containsKey("isAutoFillEmailOrPhone") && !ruleIsAutoFillEmailOrPhone.validate(bundle.getString("isAutoFillEmailOrPhone"))) {
            callback.onResult(false, ruleIsAutoFillEmailOrPhone.getErrorMessage());
        } else if (bundle.containsKey("instalmentNum") && !ruleInstalmentNum.validate(bundle.getString("instalmentNum"))) {
            callback.onResult(false, ruleInstalmentNum.getErrorMessage());
        } else if (bundle.containsKey("ciphertextFlag") && !ruleCiphertextFlag.validate(bundle.getString("ciphertextFlag"))) {
            callback.onResult(false, ruleCiphertextFlag.getErrorMessage());
        } else if (bundle.containsKey("isUseSZHB") && !ruleIsUseSZHB.validate(bundle.getString("isUseSZHB"))) {
            callback.onResult(false, ruleIsUseSZHB.getErrorMessage());
        } else if (bundle.containsKey("checkCardFlag") && !ruleCheckCardFlag.validate(bundle.getString("checkCardFlag"))) {
            callback.onResult(false, ruleCheckCardFlag.getErrorMessage());
        } else {
            // Reached only when no earlier test failed. The empty message is what validateRequest
            // then stores as checkResultInfo on success.
            callback.onResult(true, "");
        }
    }
    // endregion 支付

    // region 撤销

    private static void checkPreauthParams(ResultCallback callback, Bundle bundle, RuleChain<String> ruleMemo, RuleChain<String> rulePayType, RuleChain<String> ruleIsShowEVoucherPage, RuleChain<String> ruleSaleSlipFavorite, RuleChain<String> ruleMerOrderDesc, RuleChain<String> ruleOperator, RuleChain<String> ruleOrderId, RuleChain<String> ruleMerOrderId, RuleChain<String> ruleConsumerPhoneNumber, RuleChain<String> ruleConsumerEmail, RuleChain<String> ruleConsumerNull, RuleChain<String> ruleSign, RuleChain<String> ruleIsShowSignPage, RuleChain<String> ruleIsShowPrintButton, RuleChain<String> ruleIsAutoFillEmailOrPhone, RuleChain<String> ruleIsInstalment) {
        // Checks a cancel request (case 1004). First come the optional memo, payType, display and
        // contact fields. Then the orderId/merOrderId either-or rule, a required sign, and the
        // remaining optional flags, including isInstalment. Each path calls callback exactly once.
        Bundle billsCheckResult = new Bundle();
        boolean checkBills = checkBills(bundle, billsCheckResult);
        if (!checkBills) {
            callback.onResult(false, billsCheckResult.getString("checkResultInfo", ""));
        } else if (bundle.containsKey("memo") && !ruleMemo.validate(bundle.getString("memo"))) {
            callback.onResult(false, ruleMemo.getErrorMessage());
        } else if (bundle.containsKey("payType") && !rulePayType.validate(bundle.getString("payType"))) {
            callback.onResult(false, rulePayType.getErrorMessage());
        } else if (bundle.containsKey("isShowEVoucherPage") && !ruleIsShowEVoucherPage.validate(bundle.getString("isShowEVoucherPage"))) {
            callback.onResult(false, ruleIsShowEVoucherPage.getErrorMessage());
        } else if (bundle.containsKey("saleSlipFavorite") && !ruleSaleSlipFavorite.validate(bundle.getString("saleSlipFavorite"))) {
            callback.onResult(false, ruleSaleSlipFavorite.getErrorMessage());
        } else if (bundle.containsKey("merOrderDesc") && !ruleMerOrderDesc.validate(bundle.getString("merOrderDesc"))) {
            callback.onResult(false, ruleMerOrderDesc.getErrorMessage());
        } else if (bundle.containsKey("operator") && !ruleOperator.validate(bundle.getString("operator"))) {
            callback.onResult(false, ruleOperator.getErrorMessage());
        } else if (bundle.containsKey("consumerPhone") && !ruleConsumerPhoneNumber.validate(bundle.getString("consumerPhone")) && ruleConsumerNull.validate(bundle.getString("consumerPhone"))) {
            callback.onResult(false, ruleConsumerPhoneNumber.getErrorMessage());
        } else if (bundle.containsKey("consumerEmail") && !ruleConsumerEmail.validate(bundle.getString("consumerEmail")) && ruleConsumerNull.validate(bundle.getString("consumerEmail"))) {
            callback.onResult(false, ruleConsumerEmail.getErrorMessage());
        } else if (!ruleOrderId.validate(bundle.getString("orderId")) && !ruleMerOrderId.validate(bundle.getString("merOrderId"))) {
            LengthLimitValidator ruleOrderId2 = new LengthLimitValidator(18);
            MinLengthValidator ruleMerOrderId2 = new MinLengthValidator(11);
            MaxLengthValidator ruleMaxLength = new MaxLengthValidator(64);
            NotEmptyValidator notEmptyValidator = new NotEmptyValidator();
            if (!ruleOrderId2.validate(bundle.getString("orderId")) && notEmptyValidator.validate(bundle.getString("orderId"))) {
                callback.onResult(false, "orderId:" + ruleOrderId2.getErrorMessage());
            } else if (!ruleMerOrderId2.validate(bundle.getString("merOrderId")) && notEmptyValidator.validate(bundle.getString("merOrderId"))) {
                callback.onResult(false, "merOrderId:" + ruleMerOrderId2.getErrorMessage());
            } else if (!ruleMaxLength.validate(bundle.getString("merOrderId")) && notEmptyValidator.validate(bundle.getString("merOrderId"))) {
                callback.onResult(false, "merOrderId:" + ruleMaxLength.getErrorMessage());
            } else {
                // Fallback when none of the three diagnostic tests matched. The text says both
                // identifiers are empty.
                callback.onResult(false, "orderId与merOrderId不能都为空");
            }
        } else if (!ruleSign.validate(bundle.getString("sign"))) {
            callback.onResult(false, ruleSign.getErrorMessage());
        } else if (bundle.containsKey("isShowSignPage") && !ruleIsShowSignPage.validate(bundle.getString("isShowSignPage"))) {
            callback.onResult(false, ruleIsShowSignPage.getErrorMessage());
        } else if (bundle.containsKey("isShowPrintButton") && !ruleIsShowPrintButton.validate(bundle.getString("isShowPrintButton"))) {
            callback.onResult(false, ruleIsShowPrintButton.getErrorMessage());
        } else if (bundle.containsKey("isAutoFillEmailOrPhone") && !ruleIsAutoFillEmailOrPhone.validate(bundle.getString("isAutoFillEmailOrPhone"))) {
            callback.onResult(false, ruleIsAutoFillEmailOrPhone.getErrorMessage());
        } else if (bundle.containsKey("isInstalment") && !ruleIsInstalment.validate(bundle.getString("isInstalment"))) {
            callback.onResult(false, ruleIsInstalment.getErrorMessage());
        } else {
            callback.onResult(true, "");
        }
    }

    // endregion 撤销

    // region 交易类接口：预授权

    private static void checkBankcardParams(ResultCallback callback, Bundle bundle, RuleChain<String> ruleIsSupportDebitCard, RuleChain<String> ruleMerOrderId, RuleChain<String> ruleMerOrderDesc, RuleChain<String> ruleOperator, RuleChain<String> ruleAmmount, RuleChain<String> ruleMemo, RuleChain<String> ruleConsumerPhoneNumber, RuleChain<String> ruleConsumerEmail, RuleChain<String> ruleConsumerNull, RuleChain<Bundle> ruleExtension, RuleChain<String> ruleSign, RuleChain<String> ruleIsShowSignPage, RuleChain<String> ruleIsShowPrintButton, RuleChain<String> ruleIsAutoFillEmailOrPhone) {
        // Checks a preauthorization request (case 1010). isSupportDebitCard is the first field
        // test and is optional. merOrderId, amount and sign have no containsKey guard, so they are
        // validated whether or not the keys exist, and the contact and display flags follow as
        // optional checks.
        Bundle billsCheckResult = new Bundle();
        boolean checkBills = checkBills(bundle, billsCheckResult);
        if (!checkBills) {
            callback.onResult(false, billsCheckResult.getString("checkResultInfo", ""));
        } else if (bundle.containsKey("isSupportDebitCard") && !ruleIsSupportDebitCard.validate(bundle.getString("isSupportDebitCard"))) {
            callback.onResult(false, ruleIsSupportDebitCard.getErrorMessage());
        } else if (!ruleMerOrderId.validate(bundle.getString("merOrderId"))) {
            callback.onResult(false, ruleMerOrderId.getErrorMessage());
        } else if (bundle.containsKey("merOrderDesc") && !ruleMerOrderDesc.validate(bundle.getString("merOrderDesc"))) {
            callback.onResult(false, ruleMerOrderDesc.getErrorMessage());
        } else if (bundle.containsKey("operator") && !ruleOperator.validate(bundle.getString("operator"))) {
            callback.onResult(false, ruleOperator.getErrorMessage());
        } else if (!ruleAmmount.validate(bundle.getString("amount"))) {
            callback.onResult(false, ruleAmmount.getErrorMessage());
        } else if (bundle.containsKey("memo") && !ruleMemo.validate(bundle.getString("memo"))) {
            callback.onResult(false, ruleMemo.getErrorMessage());
        } else if (bundle.containsKey("consumerPhone") && !ruleConsumerPhoneNumber.validate(bundle.getString("consumerPhone")) && ruleConsumerNull.validate(bundle.getString("consumerPhone"))) {
            callback.onResult(false, ruleConsumerPhoneNumber.getErrorMessage());
        } else if (bundle.containsKey("consumerEmail") && !ruleConsumerEmail.validate(bundle.getString("consumerEmail")) && ruleConsumerNull.validate(bundle.getString("consumerEmail"))) {
            callback.onResult(false, ruleConsumerEmail.getErrorMessage());
        } else if (bundle.containsKey("extension") && !ruleExtension.validate(bundle.getBundle("extension"))) {
            callback.onResult(false, ruleExtension.getErrorMessage());
        } else if (!ruleSign.validate(bundle.getString("sign"))) {
            callback.onResult(false, ruleSign.getErrorMessage());
        } else if (bundle.containsKey("isShowSignPage") && !ruleIsShowSignPage.validate(bundle.getString("isShowSignPage"))) {
            callback.onResult(false, ruleIsShowSignPage.getErrorMessage());
        } else if (bundle.containsKey("isShowPrintButton") && !ruleIsShowPrintButton.validate(bundle.getString("isShowPrintButton"))) {
            callback.onResult(false, ruleIsShowPrintButton.getErrorMessage());
        } else if (bundle.containsKey("isAutoFillEmailOrPhone") && !ruleIsAutoFillEmailOrPhone.validate(bundle.getString("isAutoFillEmailOrPhone"))) {
            callback.onResult(false, ruleIsAutoFillEmailOrPhone.getErrorMessage());
        } else {
            callback.onResult(true, "");
        }
    }
    // endregion 预授权

    // region 预授权撤销
    private static void checkCancelParams(ResultCallback callback, Bundle bundle, RuleChain<String> ruleIsUseBankCard, RuleChain<String> ruleMemo, RuleChain<String> ruleOperator, RuleChain<String> ruleOriginOrderId, RuleChain<String> ruleOriginMerOrderId, RuleChain<String> ruleOriginAuthNo, RuleChain<String> ruleConsumerPhoneNumber, RuleChain<String> ruleConsumerEmail, RuleChain<String> ruleConsumerNull, RuleChain<String> ruleSign, RuleChain<String> ruleIsShowPrintButton, RuleChain<String> ruleIsAutoFillEmailOrPhone) {
        // Checks a preauthorization cancel (case 1013). Besides the usual optional fields, it
        // needs originAuthNo and sign, and at least one of originOrderId and originMerOrderId.
        // originOrderId takes precedence when it is filled in.
        Bundle billsCheckResult = new Bundle();
        boolean checkBills = checkBills(bundle, billsCheckResult);
        if (!checkBills) {
            callback.onResult(false, billsCheckResult.getString("checkResultInfo", ""));
        } else if (bundle.containsKey("isUseBankcard") && !ruleIsUseBankCard.validate(bundle.getString("isUseBankcard"))) {
            callback.onResult(false, ruleIsUseBankCard.getErrorMessage());
        } else if (bundle.containsKey("memo") && !ruleMemo.validate(bundle.getString("memo"))) {
            callback.onResult(false, ruleMemo.getErrorMessage());
        } else if (bundle.containsKey("operator") && !ruleOperator.validate(bundle.getString("operator"))) {
            callback.onResult(false, ruleOperator.getErrorMessage());
        } else if (bundle.containsKey("consumerPhone") && !ruleConsumerPhoneNumber.validate(bundle.getString("consumerPhone")) && ruleConsumerNull.validate(bundle.getString("consumerPhone"))) {
            callback.onResult(false, ruleConsumerPhoneNumber.getErrorMessage());
        } else if (bundle.containsKey("consumerEmail") && !ruleConsumerEmail.validate(bundle.getString("consumerEmail")) && ruleConsumerNull.validate(bundle.getString("consumerEmail"))) {
            callback.onResult(false, ruleConsumerEmail.getErrorMessage());
        } else if (!ruleConsumerNull.validate(bundle.getString("originOrderId")) && !ruleConsumerNull.validate(bundle.getString("originMerOrderId"))) {
            callback.onResult(false, "商户订单号和银商订单号必须传一个优先使用银商订单号");
        } else if (ruleConsumerNull.validate(bundle.getString("originOrderId")) && !ruleOriginOrderId.validate(bundle.getString("originOrderId"))) {
            callback.onResult(false, ruleOriginOrderId.getErrorMessage());
        } else if (ruleConsumerNull.validate(bundle.getString("originMerOrderId")) && !ruleOriginOrderId.validate(bundle.getString("originOrderId")) && !ruleOriginMerOrderId.validate(bundle.getString("originMerOrderId"))) {
            callback.onResult(false, ruleOriginMerOrderId.getErrorMessage());
        } else if (!ruleOriginAuthNo.validate(bundle.getString("originAuthNo"))) {
            callback.onResult(false, ruleOriginAuthNo.getErrorMessage());
        } else if (!ruleSign.validate(bundle.getString("sign"))) {
            callback.onResult(false, ruleSign.getErrorMessage());
        } else if (bundle.containsKey("isShowPrintButton") && !ruleIsShowPrintButton.validate(bundle.getString("isShowPrintButton"))) {
            callback.onResult(false, ruleIsShowPrintButton.getErrorMessage());
        } else if (bundle.containsKey("isAutoFillEmailOrPhone") && !ruleIsAutoFillEmailOrPhone.validate(bundle.getString("isAutoFillEmailOrPhone"))) {
            callback.onResult(false, ruleIsAutoFillEmailOrPhone.getErrorMessage());
        } else {
            callback.onResult(true, "");
        }
    }
    // endregion 预授权撤销

    // region 预授权完成
    private static void checkPreauthCompleteParams(ResultCallback callback, Bundle bundle, RuleChain<String> ruleIsUseBankCard, RuleChain<String> ruleNeedSignPic, RuleChain<String> ruleMerOrderId, RuleChain<String> ruleMerOrderDesc, RuleChain<String> ruleOperator, RuleChain<String> ruleOriginOrderId, RuleChain<String> ruleOriginAuthNo, RuleChain<String> ruleAmount, RuleChain<String> ruleMemo, RuleChain<String> ruleConsumerPhoneNumber, RuleChain<String> ruleConsumerEmail, RuleChain<String> ruleConsumerNull, RuleChain<Bundle> ruleExtension, RuleChain<String> ruleSign, RuleChain<String> ruleIsShowSignPage, RuleChain<String> ruleIsShowPrintButton, RuleChain<String> ruleIsAutoFillEmailOrPhone) {
        // Checks a preauthorization completion (case 1011). Unlike the cancel methods, it requires
        // originOrderId on its own, with no originMerOrderId alternative. merOrderId, originAuthNo
        // and sign are also required, and the contact, memo, extension and display fields are
        // optional.
        Bundle billsCheckResult = new Bundle();
        boolean checkBills = checkBills(bundle, billsCheckResult);
        if (!checkBills) {
            callback.onResult(false, billsCheckResult.getString("checkResultInfo", ""));
        } else if (bundle.containsKey("isUseBankcard") && !ruleIsUseBankCard.validate(bundle.getString("isUseBankcard"))) {
            callback.onResult(false, ruleIsUseBankCard.getErrorMessage());
        } else if (bundle.containsKey("needSignPic") && !ruleNeedSignPic.validate(bundle.getString("needSignPic"))) {
            callback.onResult(false, ruleNeedSignPic.getErrorMessage());
        } else if (!ruleMerOrderId.validate(bundle.getString("merOrderId"))) {
            callback.onResult(false, ruleMerOrderId.getErrorMessage());
        } else if (bundle.containsKey("merOrderDesc") && !ruleMerOrderDesc.validate(bundle.getString("merOrderDesc"))) {
            callback.onResult(false, ruleMerOrderDesc.getErrorMessage());
        } else if (bundle.containsKey("operator") && !ruleOperator.validate(bundle.getString("operator"))) {
            callback.onResult(false, ruleOperator.getErrorMessage());
        } else if (!ruleOriginOrderId.validate(bundle.getString("originOrderId"))) {
            callback.onResult(false, ruleOriginOrderId.getErrorMessage());
        } else if (!ruleOriginAuthNo.validate(bundle.getString("originAuthNo"))) {
            callback.onResult(false, ruleOriginAuthNo.getErrorMessage());
        } else if (!ruleAmount.validate(bundle.getString("finAmount")) && !ruleAmount.validate(bundle.getString("amount"))) {
            callback.onResult(false, ruleAmount.getErrorMessage());
        } else if (bundle.containsKey("consumerPhone") && !ruleConsumerPhoneNumber.validate(bundle.getString("consumerPhone")) && ruleConsumerNull.validate(bundle.getString("consumerPhone"))) {
            callback.onResult(false, ruleConsumerPhoneNumber.getErrorMessage());
        } else if (bundle.containsKey("consumerEmail") && !ruleConsumerEmail.validate(bundle.getString("consumerEmail")) && ruleConsumerNull.validate(bundle.getString("consumerEmail"))) {
            callback.onResult(false, ruleConsumerEmail.getErrorMessage());
        } else if (bundle.containsKey("memo") && !ruleMemo.validate(bundle.getString("memo"))) {
            callback.onResult(false, ruleMemo.getErrorMessage());
        } else if (bundle.containsKey("extension") && !ruleExtension.validate(bundle.getBundle("extension"))) {
            callback.onResult(false, ruleExtension.getErrorMessage());
        } else if (!ruleSign.validate(bundle.getString("sign"))) {
            callback.onResult(false, ruleSign.getErrorMessage());
        } else if (bundle.containsKey("isShowSignPage") && !ruleIsShowSignPage.validate(bundle.getString("isShowSignPage"))) {
            callback.onResult(false, ruleIsShowSignPage.getErrorMessage());
        } else if (bundle.containsKey("isShowPrintButton") && !ruleIsShowPrintButton.validate(bundle.getString("isShowPrintButton"))) {
            callback.onResult(false, ruleIsShowPrintButton.getErrorMessage());
        } else if (bundle.containsKey("isAutoFillEmailOrPhone") && !ruleIsAutoFillEmailOrPhone.validate(bundle.getString("isAutoFillEmailOrPhone"))) {
            callback.onResult(false, ruleIsAutoFillEmailOrPhone.getErrorMessage());
        } else {
            callback.onResult(true, "");
        }
    }
    // endregion 预授权完成

    // region 使用原交易类信息
    private static void checkOriginOrderParams(ResultCallback callback, Bundle bundle, RuleChain<String> ruleIsUseBankCard, RuleChain<String> ruleOperator, RuleChain<String> ruleOriginOrderId, RuleChain<String> ruleOriginMerOrderId, RuleChain<String> ruleOriginAuthNo, RuleChain<String> ruleMemo, RuleChain<String> ruleConsumerPhoneNumber, RuleChain<String> ruleConsumerEmail, RuleChain<String> ruleConsumerNull, RuleChain<String> ruleSign, RuleChain<String> ruleIsShowPrintButton, RuleChain<String> ruleIsAutoFillEmailOrPhone) {
        // Checks a preauthorization completion cancel (case 1014). Its identifier rules match
        // checkCancelParams, with the same fixed message when both identifiers are missing. memo
        // is tested after originAuthNo here instead of near the start.
        Bundle billsCheckResult = new Bundle();
        boolean checkBills = checkBills(bundle, billsCheckResult);
        if (!checkBills) {
            callback.onResult(false, billsCheckResult.getString("checkResultInfo", ""));
        } else if (bundle.containsKey("isUseBankcard") && !ruleIsUseBankCard.validate(bundle.getString("isUseBankcard"))) {
            callback.onResult(false, ruleIsUseBankCard.getErrorMessage());
        } else if (bundle.containsKey("operator") && !ruleOperator.validate(bundle.getString("operator"))) {
            callback.onResult(false, ruleOperator.getErrorMessage());
        } else if (bundle.containsKey("consumerPhone") && !ruleConsumerPhoneNumber.validate(bundle.getString("consumerPhone")) && ruleConsumerNull.validate(bundle.getString("consumerPhone"))) {
            callback.onResult(false, ruleConsumerPhoneNumber.getErrorMessage());
        } else if (bundle.containsKey("consumerEmail") && !ruleConsumerEmail.validate(bundle.getString("consumerEmail")) && ruleConsumerNull.validate(bundle.getString("consumerEmail"))) {
            callback.onResult(false, ruleConsumerEmail.getErrorMessage());
        } else if (!ruleConsumerNull.validate(bundle.getString("originOrderId")) && !ruleConsumerNull.validate(bundle.getString("originMerOrderId"))) {
            callback.onResult(false, "商户订单号和银商订单号必须传一个优先使用银商订单号");
        } else if (ruleConsumerNull.validate(bundle.getString("originOrderId")) && !ruleOriginOrderId.validate(bundle.getString("originOrderId"))) {
            callback.onResult(false, ruleOriginOrderId.getErrorMessage());
        } else if (ruleConsumerNull.validate(bundle.getString("originMerOrderId")) && !ruleOriginOrderId.validate(bundle.getString("originOrderId")) && !ruleOriginMerOrderId.validate(bundle.getString("originMerOrderId"))) {
            callback.onResult(false, ruleOriginMerOrderId.getErrorMessage());
        } else if (!ruleOriginAuthNo.validate(bundle.getString("originAuthNo"))) {
            callback.onResult(false, ruleOriginAuthNo.getErrorMessage());
        } else if (bundle.containsKey("memo") && !ruleMemo.validate(bundle.getString("memo"))) {
            callback.onResult(false, ruleMemo.getErrorMessage());
        } else if (!ruleSign.validate(bundle.getString("sign"))) {
            callback.onResult(false, ruleSign.getErrorMessage());
        } else if (bundle.containsKey("isShowPrintButton") && !ruleIsShowPrintButton.validate(bundle.getString("isShowPrintButton"))) {
            callback.onResult(false, ruleIsShowPrintButton.getErrorMessage());
        } else if (bundle.containsKey("isAutoFillEmailOrPhone") && !ruleIsAutoFillEmailOrPhone.validate(bundle.getString("isAutoFillEmailOrPhone"))) {
            callback.onResult(false, ruleIsAutoFillEmailOrPhone.getErrorMessage());
        } else {
            callback.onResult(true, "");
        }
    }
    // endregion 使用原交易类信息

    // region 交易类接口：退货
    private static void checkRefundParams(ResultCallback callback, Bundle bundle, RuleChain<String> ruleRefundChannel, RuleChain<String> ruleOriginOrderId, RuleChain<String> ruleMerOrderId, RuleChain<String> ruleMerOrderDesc, RuleChain<String> ruleOperator, RuleChain<String> ruleAmount, RuleChain<String> ruleMemo, RuleChain<String> ruleConsumerPhoneNumber, RuleChain<String> ruleConsumerEmail, RuleChain<String> ruleConsumerNull, RuleChain<Bundle> ruleExtension, RuleChain<String> ruleIsShowSignPage, RuleChain<String> ruleIsShowPrintButton, RuleChain<String> ruleIsAutoFillEmailOrPhone, RuleChain<String> ruleSign, RuleChain<String> ruleIsInstalment) {
        // Checks a refund (cases 1017 and 1024). A refund names the earlier order by originOrderId
        // alone and also needs a merOrderId and an amount. Here sign is tested after the optional
        // display flags, whereas the other check methods test it before them. That changes which
        // message wins when several fields fail.
        Bundle billsCheckResult = new Bundle();
        boolean checkBills = checkBills(bundle, billsCheckResult);
        if (!checkBills) {
            callback.onResult(false, billsCheckResult.getString("checkResultInfo", ""));
        } else if (bundle.containsKey("refundChannel") && !ruleRefundChannel.validate(bundle.getString("refundChannel"))) {
            callback.onResult(false, ruleRefundChannel.getErrorMessage());
        } else if (!ruleOriginOrderId.validate(bundle.getString("originOrderId"))) {
            callback.onResult(false, ruleOriginOrderId.getErrorMessage());
        } else if (!ruleMerOrderId.validate(bundle.getString("merOrderId"))) {
            callback.onResult(false, ruleMerOrderId.getErrorMessage());
        } else if (bundle.containsKey("merOrderDesc") && !ruleMerOrderDesc.validate(bundle.getString("merOrderDesc"))) {
            callback.onResult(false, ruleMerOrderDesc.getErrorMessage());
        } else if (bundle.containsKey("operator") && !ruleOperator.validate(bundle.getString("operator"))) {
            callback.onResult(false, ruleOperator.getErrorMessage());
        } else if (!ruleAmount.validate(bundle.getString("amount"))) {
            callback.onResult(false, ruleAmount.getErrorMessage());
        } else if (bundle.containsKey("memo") && !ruleMemo.validate(bundle.getString("memo"))) {
            callback.onResult(false, ruleMemo.getErrorMessage());
        } else if (bundle.containsKey("consumerPhone") && !ruleConsumerPhoneNumber.validate(bundle.getString("consumerPhone")) && ruleConsumerNull.validate(bundle.getString("consumerPhone"))) {
            callback.onResult(false, ruleConsumerPhoneNumber.getErrorMessage());
        } else if (bundle.containsKey("consumerEmail") && !ruleConsumerEmail.validate(bundle.getString("consumerEmail")) && ruleConsumerNull.validate(bundle.getString("consumerEmail"))) {
            callback.onResult(false, ruleConsumerEmail.getErrorMessage());
        } else if (bundle.containsKey("extension") && !ruleExtension.validate(bundle.getBundle("extension"))) {
            callback.onResult(false, ruleExtension.getErrorMessage());
        } else if (bundle.containsKey("isShowSignPage") && !ruleIsShowSignPage.validate(bundle.getString("isShowSignPage"))) {
            callback.onResult(false, ruleIsShowSignPage.getErrorMessage());
        } else if (bundle.containsKey("isShowPrintButton") && !ruleIsShowPrintButton.validate(bundle.getString("isShowPrintButton"))) {
            callback.onResult(false, ruleIsShowPrintButton.getErrorMessage());
        } else if (bundle.containsKey("isAutoFillEmailOrPhone") && !ruleIsAutoFillEmailOrPhone.validate(bundle.getString("isAutoFillEmailOrPhone"))) {
            callback.onResult(false, ruleIsAutoFillEmailOrPhone.getErrorMessage());
        } else if (!ruleSign.validate(bundle.getString("sign"))) {
            callback.onResult(false, ruleSign.getErrorMessage());
        } else if (bundle.containsKey("isInstalment") && !ruleIsInstalment.validate(bundle.getString("isInstalment"))) {
            callback.onResult(false, ruleIsInstalment.getErrorMessage());
        } else {
            callback.onResult(true, "");
        }
    }

    // endregion 交易类接口：退货
    // endregion 交易类接口：具体参数校验方法

    interface ResultCallback {

        /**
         * 校验结果回调
         *
         * @param isAllSuccess 是否校验通过
         * @param result       校验不通过时的错误信息
         */
        void onResult(boolean isAllSuccess, String result);
    }

}

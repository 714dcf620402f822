/*
 * Sends a query-and-print request for the transaction totals and hands the outcome back to the
 * caller. onActivityCreated first checks the optional isShowQueryPrint argument, then sends a
 * PrintBillAaction request. On success it copies the returned totals into the TransactionInfo
 * taken from arguments. It then either finishes at once with a JSON result or moves to
 * page_query_print_info. The timeout and failure callbacks, and showError for a bad parameter,
 * each finish with a bundle whose "ums_response" key holds JSON built by TransactionResultBundles.
 * The arguments bundle is shared state: it supplies the input and carries the results to the next
 * page.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.EnvironmentDetector;
import com.chinaums.mposplugin.NonOptionalBooleanRule;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.PrintBillAaction;
import com.chinaums.mposplugin.net.base.BaseResponse;

public class QueryAndPrintFragment extends BaseFragment {

    /**
     * Read from arguments in onActivityCreated and filled with totals by the success callback,
     * which dereferences it. The caller must therefore supply a TransactionInfo under the
     * "TransactionInfo" key.
     */
    private TransactionInfo transactionInfo;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout only has to be shown while the request runs; initView binds no views from it.
        View rootView = inflater.inflate(R.layout.umsmpospi_fragment_default, container, false);
        return rootView;
    }

    @Override
    protected void initView(View rootView) {

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        transactionInfo = (TransactionInfo) arguments.get("TransactionInfo");

        NonOptionalBooleanRule validator = new NonOptionalBooleanRule();
        // The check runs only when the key is present, so leaving it out counts as valid.
        // showError finishes with a result, and no request is sent after a validation failure.
        if (arguments.containsKey("isShowQueryPrint") && !validator.validate(arguments.getString("isShowQueryPrint"))) {
            // The key name is put before the validator's text, giving "[isShowQueryPrint]:"
            // followed by the error message. The APP platform code and PARAM_ERROR main code mark
            // this as a local parameter problem.
            showError(Const.SUB_CODE_PLATFORM.APP.getCode(), Const.MAIN.PARAM_ERROR.getCode(),Const.MAIN.PARAM_ERROR.getMsg(), Const.SUB.PARAM_ERROR_F.getCode(),"[isShowQueryPrint]:"+validator.getErrorMessage());
            return;
        }

        //请求参数
        PrintBillAaction.Request request = new PrintBillAaction.Request();
        request.employee = arguments.getString("operator", "");
        // signFormat is set to "html" only when isUposInstalled returns true; otherwise the
        // request keeps its default signFormat.
        if (EnvironmentDetector.isUposInstalled(MyApplication.getAppContext(), true)) {
            request.signFormat = "html";
        }
        // Every callback below ends the page, with finishWithResult or with switchPage.
        sendRequest(request, NetManager.TIMEOUT.NORMAL, PrintBillAaction.Response.class, true, new DefaultNetworkCallback() {
            @Override
            public void onSuccess(Context context, BaseResponse response) {
                final PrintBillAaction.Response res = (PrintBillAaction.Response) response;

                // The slip text goes into the shared arguments with "\r\n" appended, so the page
                // reached by switchPage gets it with the rest of the bundle.
                arguments.putString("message", res.paperSalesSlipDetail + "\r\n");

                transactionInfo.totalCount = res.totalCountSuccess;
                transactionInfo.totalAmount = res.totalAmountSuccess;
                transactionInfo.totalCountSuccessForCardAcquire = res.totalCountSuccessForCardAcquire;
                transactionInfo.totalAmountSuccessForCardAcquire = res.totalAmountSuccessForCardAcquire;
                transactionInfo.totalCountSuccessForPosTongAcquire = res.totalCountSuccessForPosTongAcquire;
                transactionInfo.totalAmountSuccessForPosTongAcquire = res.totalAmountSuccessForPosTongAcquire;
                transactionInfo.totalCountSuccessForPreAuthComplete = res.totalCountSuccessForPreAuthComplete;
                transactionInfo.totalAmountSuccessForPreAuthComplete = res.totalAmountSuccessForPreAuthComplete;
                transactionInfo.operator = arguments.getString("operator", "");

                // Put back under the key it was read from, so the next page sees the filled
                // totals.
                arguments.putParcelable("TransactionInfo", transactionInfo);

                // A missing key shows the page. The value is a string, or a boolean when it came
                // from a JSON request, so its text is read here.
                if ("false".equalsIgnoreCase(String.valueOf(arguments.get("isShowQueryPrint")))) {
                    // The same eight totals are copied back into the response data, so the caller
                    // gets the figures without the print page being shown.
                    Bundle bundle = new Bundle();
                    ResponseParam param = new ResponseParam();
                    param.data.totalCountSuccess = transactionInfo.totalCount;
                    param.data.totalAmountSuccess = transactionInfo.totalAmount;
                    param.data.totalCountSuccessForCardAcquire = transactionInfo.totalCountSuccessForCardAcquire;
                    param.data.totalAmountSuccessForCardAcquire = transactionInfo.totalAmountSuccessForCardAcquire;
                    param.data.totalCountSuccessForPosTongAcquire = transactionInfo.totalCountSuccessForPosTongAcquire;
                    param.data.totalAmountSuccessForPosTongAcquire = transactionInfo.totalAmountSuccessForPosTongAcquire;
                    param.data.totalCountSuccessForPreAuthComplete = transactionInfo.totalCountSuccessForPreAuthComplete;
                    param.data.totalAmountSuccessForPreAuthComplete = transactionInfo.totalAmountSuccessForPreAuthComplete;
                    param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();

                    bundle.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_DEVICE_QUERY_PRINT, param, null,
                            Const.MAIN.SUCCESS.getCode(),
                            Const.MAIN.SUCCESS.getMsg(),
                            Const.SUB.SUCCESS.getCode(),
                            MyApplication.getAppString(R.string.umsmpospi_queryprint)));
                    finishWithResult(bundle);
                } else {
                    // The whole arguments bundle is passed on, including "message", "operator" and
                    // the updated TransactionInfo.
                    switchPage("page_query_print_info", arguments, PageSwitcherConst.AnimType.NONE);
                }
            }

            @Override
            public void onTimeout(Context context) {
                // A timeout is reported as resultStatus "timeout", with a NETWORK_ERROR main code
                // and FAIL_NETWORK_N sub code in the JSON.
                Bundle bundle = new Bundle();
                bundle.putString("resultStatus", "timeout");
                bundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_connect_timeout));

                ResponseParam param = new ResponseParam();
                param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();

                bundle.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_DEVICE_QUERY_PRINT, param, null,
                        Const.MAIN.NETWORK_ERROR.getCode(),
                        Const.MAIN.NETWORK_ERROR.getMsg(),
                        Const.SUB.FAIL_NETWORK_N.getCode(),
                        getResources().getString(R.string.umsmpospi_connect_timeout)));
                finishWithResult(bundle);
            }

            @Override
            public void onFailure(Context context, String code, String message, BaseResponse response) {
                Bundle bundle = new Bundle();
                bundle.putString("resultStatus", "fail");
                bundle.putString("resultInfo", message);

                ResponseParam param = new ResponseParam();
                String jsonRespones;
                // A non-empty code is the server's own error. For example, code "1001" gives
                // REMOTE platform, BUSNESS_ERROR main code and sub code "1001". An empty code
                // falls to the else branch and is reported as a local network failure with
                // FAIL_NETWORK_N.
                if (PluginUtils.isNotEmptyString(code)) {
                    param.sub_code_platform = Const.SUB_CODE_PLATFORM.REMOTE.getCode();
                    jsonRespones = TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_DEVICE_QUERY_PRINT, param, null,
                            Const.MAIN.BUSNESS_ERROR.getCode(),
                            Const.MAIN.BUSNESS_ERROR.getMsg(),
                            code,
                            message);
                } else {
                    param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
                    jsonRespones = TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_DEVICE_QUERY_PRINT, param, null,
                            Const.MAIN.NETWORK_ERROR.getCode(),
                            Const.MAIN.NETWORK_ERROR.getMsg(),
                            Const.SUB.FAIL_NETWORK_N.getCode(),
                            message);
                }
                bundle.putString("ums_response", jsonRespones);
                finishWithResult(bundle);
            }

        });

    }

    @Override
    protected String getTitle() {
        return "";
    }


    /**
     * 显示参数错误
     */
    private void showError(String code_pf, String code_mc, String msg_mc, String code_sub, String message) {
        // A local TransactionInfo, which hides the field, is built only to carry the message as
        // resultDesc. Its type 1019 is also turned into the transaction code by parseTransaction.
        TransactionInfo transactionInfo = new TransactionInfo();
        transactionInfo.transactionType = 1019;
        transactionInfo.resultDesc = message;

        Bundle bundle = new Bundle();
        ResponseParam param = new ResponseParam();
        param.sub_code_platform = code_pf;
        String response = TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType),
                param,
                null,
                code_mc,
                msg_mc,
                code_sub,
                message);
        bundle.putString("ums_response", response);

        // The main code decides what else the result bundle holds. For NETWORK_ERROR and
        // BUSNESS_ERROR the bundle is replaced by the one the helper returns. For any other main
        // code it holds only "ums_response".
        switch (Const.MAIN.parseMAIN(code_mc)) {
            case NETWORK_ERROR:
                bundle = TransactionResultBundles.fillTimeoutStatusWithInfo(bundle, transactionInfo.transactionType, transactionInfo.resultDesc);
                break;
            case BUSNESS_ERROR:
                bundle = TransactionResultBundles.fillResultBundle(transactionInfo, bundle);
                break;
            default:
                break;
        }
        finishWithResult(bundle);

    }

}

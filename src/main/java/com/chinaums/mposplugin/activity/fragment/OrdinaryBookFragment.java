/*
 * Handles the ordinary booking page's request and result, on top of AbstractBookAnOrderFragment.
 * It fills the request amount from the "amount" argument. On success it dismisses the loading
 * dialog, adds memo and status entries to the result bundle, and finishes with the page arguments.
 * On failure or timeout it finishes with a new bundle whose resultStatus is "fail" or "timeout"
 * and whose resultInfo is the server message or the timeout text.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.os.Bundle;

import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.net.action.ThirdPartyBookOrderAction;
import com.chinaums.mposplugin.net.base.BaseResponse;

/**
 * 普通预约的page（ums版）
 */
public class OrdinaryBookFragment extends AbstractBookAnOrderFragment {

  @Override
  protected void prepareOrderRequest(ThirdPartyBookOrderAction.Request request, Bundle orderData) {
    request.amount = arguments.getString("amount");
  }

  @Override
  protected void handleOrderResponse(ThirdPartyBookOrderAction.Response response, Bundle result) {
    DialogUtils.dismissLoading();
    result.putString("memo", response.memo);
    result.putString("resultStatus", "success");
    result.putString("resultInfo", "success");

    finishWithResult(arguments);
  }

  @Override
  protected void handleOrderFailure(BaseResponse response, String respCode, String respMessage, Bundle result) {
    // A new bundle is built here, so the page arguments are not part of the failure result.
    Bundle data = new Bundle();
    data.putString("resultStatus", "fail");
    data.putString("resultInfo", respMessage);

    finishWithResult(data);
  }

  @Override
  protected void handleOrderTimeout(Bundle result) {
    Bundle data = new Bundle();
    data.putString("resultStatus", "timeout");
    data.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_connect_timeout));

    finishWithResult(data);
  }
}

/*
 * Shows an order's details before payment and sends the user on to authentication or card swiping
 * when they confirm. onActivityCreated reads TransactionInfo from the arguments, sizes the button
 * bar, and requests the order details from the server. If that request succeeds, a merchant-name
 * row is added first. On success, failure or timeout, showOrderInfo then appends rows for the two
 * order IDs and the memo, and makes the confirm button visible. Back key and back press both end
 * the transaction with a cancel result instead of leaving the page. Confirm clicks are debounced
 * for 1.5 seconds.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.DensityUtil;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.SessionStore;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.MerchantInfo;
import com.chinaums.mposplugin.model.SignRemarkInfo;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.VerifyElements;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.mposplugin.net.action.GetOrderInfoAction;
import com.chinaums.mposplugin.net.action.ThirdPartyGetOrderInfoAction;
import com.chinaums.mposplugin.net.base.BaseResponse;

import java.util.Timer;
import java.util.TimerTask;

public class OrderConfirmFragment extends BaseFragment implements View.OnClickListener {
  private TransactionInfo transactionInfo;
  private Button confirmButton;
  private LinearLayout btnContainer;
  private LinearLayout container;
  /**
   * Cleared on each accepted click and set back by a Timer 1500 ms later, so clicks within that
   * window are ignored.
   */
  private boolean canClick = true;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    return inflater.inflate(R.layout.umsmpospi_fragment_order_confirm, container, false);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // 返回键
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Back is consumed and turned into a cancelled-transaction result, so this page is never
      // left by plain back navigation.
      cancelTransaction();
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public boolean onBackPressed() {

    cancelTransaction();

    return true;
  }

  @Override
  protected String getTitle() {
    if (transactionInfo != null) {
      return "订单确认";
    } else {
      return "";
    }
  }

  @Override
  protected void initView(View view) {

    confirmButton = (Button) view.findViewById(R.id.confirm);
    btnContainer = (LinearLayout) view.findViewById(R.id.btn_container);
    container = (LinearLayout) view.findViewById(R.id.container);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Must be present: queryOrderInfo, showOrderInfo and cancelTransaction all read it without a
    // null check.
    transactionInfo = (TransactionInfo) arguments.get("TransactionInfo");


    adjustButtonContainer();

    // The request is asynchronous. Info rows are appended to the container only when one of its
    // callbacks runs.
    queryOrderInfo(transactionInfo);


    // The listener is set here, but the button stays hidden until showOrderInfo makes it visible.
    confirmButton.setOnClickListener(this);

  }

  /**
   * 查询订单详细信息
   */
  private void queryOrderInfo(final TransactionInfo transactionInfo) {
    GetOrderInfoAction.Request request = new GetOrderInfoAction.Request();
    request.orderId = transactionInfo.orderId;
    request.merOrderId = transactionInfo.merOrderId;
    request.noDetailInfo = "";

    sendRequest(request, NetManager.TIMEOUT.NORMAL, ThirdPartyGetOrderInfoAction.Response.class, true, new DefaultNetworkCallback() {
      @Override
      public void onSuccess(Context context, BaseResponse response) {
        // The cast matches the response class passed to sendRequest above.
        ThirdPartyGetOrderInfoAction.Response orderInfoResponse = (ThirdPartyGetOrderInfoAction.Response) response;

        // 商户名称
        if (PluginUtils.isNotEmptyString(orderInfoResponse.merchantName)) {
          SignRemarkInfo merNameInfo = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_merchantName), orderInfoResponse.merchantName);
          addInfoRow(container, merNameInfo);
        }

        // 处理订单详细信息
        showOrderInfo(transactionInfo);
      }

      @Override
      public void onTimeout(Context context) {
        // 查不到订单详情，则显示交易代码中的信息
        showOrderInfo(transactionInfo);
      }

      @Override
      public void onFailure(Context context, String respCode, String respMessage, BaseResponse baseResponse) {
        // 查不到订单详情，则显示交易代码中的信息
        showOrderInfo(transactionInfo);
      }
    });
  }

  /**
   * 显示订单详细信息
   */
  private void showOrderInfo(TransactionInfo transactionInfo) {
    SignRemarkInfo orderIdInfo = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_ums_orderId), transactionInfo.orderId);
    addInfoRow(container, orderIdInfo);

    SignRemarkInfo merOrderIdInfo = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_merchant_orderId), transactionInfo.merOrderId);      // 设置订单编号
    addInfoRow(container, merOrderIdInfo);

    if (PluginUtils.isNotEmptyString(transactionInfo.memo)) {
      addDivider(container);
      // The memo is split into one row per pair only when isKeyValueMemo accepts the whole string;
      // otherwise it is shown as one row.
      if (isKeyValueMemo(transactionInfo.memo)) {        // 扩展字段以键值对的\"key1=value1&key2=value2\"的形式信息

        // 显示标志
        SignRemarkInfo memoInfo = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_memo), null);
        addInfoRow(container, memoInfo);

        String[] memoKeyValues = transactionInfo.memo.split("\\&");
        for (int i = 0; i < memoKeyValues.length; i++) {
          int splitIndex = memoKeyValues[i].indexOf("=");

          // Splits at the first "=", so "a=b=c" becomes key "a" with value "b=c". isKeyValueMemo
          // has already ensured each pair contains an "=".
          SignRemarkInfo memoInfo1 = new SignRemarkInfo(memoKeyValues[i].substring(0, splitIndex), memoKeyValues[i].substring((splitIndex + 1)));
          addInfoRow(container, memoInfo1);
        }
      } else {
        SignRemarkInfo memoInfo = new SignRemarkInfo(MyApplication.getAppString(R.string.umsmpospi_memo), transactionInfo.memo);
        addInfoRow(container, memoInfo);
      }
    }

    confirmButton.setVisibility(View.VISIBLE);
  }

  /**
   * 判断备注字段是否是键值对的\\key1=value1&key2=value2\\形式的信息
   */
  private boolean isKeyValueMemo(String ext) {
    // 排除含空键值对的串
    if (ext.indexOf("&&") != -1 || ext.lastIndexOf("&") == ext.length() - 1) {
      return false;
    }
    String[] keyValues = ext.split("\\&");
    for (int m = 0; m < keyValues.length; m++) {
      String[] keyValue = keyValues[m].split("=");
      if (keyValue.length >= 2) {
        if (!PluginUtils.isNotEmptyString(keyValue[0])
                || !PluginUtils.isNotEmptyString(keyValues[m].substring(keyValues[m].indexOf("=") + 1, keyValues[m].length())))
          return false;
      } else {
        return false;
      }
    }
    return true;
  }

  // 调整按钮容器大小
  private void adjustButtonContainer() {
    ViewGroup.LayoutParams layoutParams = btnContainer.getLayoutParams();
    // Same proportions as the list page's button bar: 9.23% of screen height in landscape and
    // 6.83% in portrait.
    if (ScreenUtil.getScreenHeight() < ScreenUtil.getScreenWidth()) {
      layoutParams.height = (int) (ScreenUtil.getScreenHeight() * 0.0923);
    } else {
      layoutParams.height = (int) (ScreenUtil.getScreenHeight() * 0.0683);
    }
    btnContainer.setLayoutParams(layoutParams);
  }

  public void cancelTransaction() {
    Bundle bundle = new Bundle();
    transactionInfo.resultDesc = MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard);

    ResponseParam responseParam = new ResponseParam();
    responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();

    // The result JSON carries the business-error main code, the cancel-back sub code, and the
    // platform sub code set to APP on responseParam.
    bundle.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType),
            responseParam, null, Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
            Const.SUB.CANCEL_BACK.getCode(), MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard)));
    // Ends the page and returns the filled bundle as the transaction result.
    finishWithResult(TransactionResultBundles.fillResultBundle(transactionInfo, bundle));
  }

  private void addInfoRow(LinearLayout container, SignRemarkInfo signRemarkInfo) {
    // The item layout is expected to hold the name TextView as child 0 and the value TextView as
    // child 1.
    LinearLayout mainLinear = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.umsmpospi_order_confirm_item, null);

    TextView textView1 = (TextView) mainLinear.getChildAt(0);
    // A null or empty name or value leaves the layout's default text. The memo header row relies
    // on this by passing a null value.
    if (PluginUtils.isNotEmptyString(signRemarkInfo.name)) {
      textView1.setText(signRemarkInfo.name);
    }
    TextView textView2 = (TextView) mainLinear.getChildAt(1);
    if (PluginUtils.isNotEmptyString(signRemarkInfo.value)) {
      textView2.setText(signRemarkInfo.value);
    }

    // Pads use the large dimension and other devices the normal one, applied as raw pixels.
    if (AppConfig.isPad) {
      float textSize = MyApplication
              .getAppContext()
              .getResources()
              .getDimension(
                      R.dimen.umsmpospi_pad_big_size);
      textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    } else {
      float textSize = MyApplication.getAppContext()
              .getResources()
              .getDimension(
                      R.dimen.umsmpospi_normal_text_size);
      textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
    container.addView(mainLinear);
  }

  /*
* 添加分割线
*/
  private void addDivider(LinearLayout container) {

    View divider = new View(this.getActivity());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 3);
    params.bottomMargin = DensityUtil.dip2px(getActivity(), 10F);
    divider.setLayoutParams(params);
    divider.setBackgroundColor(getResources().getColor(
            R.color.umsmpospi_line_between_swipe));
    container.addView(divider);
  }

  @Override
  public void onClick(View v) {
    if (!canClick) {
      return;
    }
    canClick = false;
    Timer timer = new Timer();
    // The TimerTask runs on the Timer's own thread and only resets the flag.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        canClick = true;
      }
    }, 1500);
    boolean isAcctNoChecked = false;
    MerchantInfo merchantInfo = SessionStore.getMerchantInfo();
    // A valid "acctNo" element is recorded in verifyElementsMap. Any other valid element sets
    // isAcctNoChecked, which selects the authentication page below.
    if (merchantInfo.verifyElementsList != null) {
      for (VerifyElements verf : merchantInfo.verifyElementsList) {
        if ("1".equals(verf.isVaild) && "acctNo".equals(verf.name)) {
          merchantInfo.verifyElementsMap.put(verf.name, verf.isVaild);
        }
        if ("1".equals(verf.isVaild) && !"acctNo".equals(verf.name)) {
          isAcctNoChecked = true;
        }
      }
    }
    // payType is compared case-insensitively. A missing payType fails neither exclusion, so it
    // leads to authentication whenever the flag is set.
    if (isAcctNoChecked && !arguments.getString("payType", "").equalsIgnoreCase("POSMPAY")
            && !"PREPAIDCARD".equalsIgnoreCase(arguments.getString("payType"))) {
      switchPage("page_authentication", arguments, PageSwitcherConst.AnimType.NONE);
    } else {
      switchPage("page_swipe_card", arguments, PageSwitcherConst.AnimType.NONE);
    }
  }
}

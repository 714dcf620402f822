package com.chinaums.mposplugin.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.LogUtil2;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.dhjt.view.textview.ClearEditText;
import com.google.zxing.client.activity.LandscapeMipcaActivityCapture;
import com.google.zxing.client.activity.MipcaActivityCapture;

import org.apache.commons.lang3.StringUtils;

/**
 * Screen for typing or scanning a void code before the order-confirm page. Unlike the voucher
 * screen, it sends no request itself.
 */
public class PosCodeRevocationInputCodeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * 入参
     */
    private TransactionInfo transactionInfo;

    //标题
    private  TextView titleView;
    //输入框
    private ClearEditText authorityCodeEdit;
    //再凭证解说部分
    private TextView subtitleView;
    //按钮集合
    private View backButton;
    private View confirmButton;
    private View scanButton;
    /**
     * Request code for the scanner started from this screen. It differs from the voucher screen's
     * 19, so each fragment only reacts to its own scan.
     */
    final public int scanRequestCode = 20;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.umsmpospi_fragment_refund_code, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The TransactionInfo is put back into pageArgs before each navigation, so the next page
        // receives it.
        transactionInfo = (TransactionInfo) arguments.get("TransactionInfo");
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.umsmpospi_revocation_code);
    }

    @Override
    protected void initView(View view) {
        backButton = view.findViewById(R.id.head_back);
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }
        //控件
        titleView = (TextView) view.findViewById(R.id.head_title);
        if (titleView != null) {
            titleView.setText(R.string.umsmpospi_revocation_code);
        }
        authorityCodeEdit=(ClearEditText)view.findViewById(R.id.cet_authority_code);
        authorityCodeEdit.setHint(R.string.umsmpospi_intput_revocationcode_hint);
        scanButton=view.findViewById(R.id.toScan);
        scanButton.setOnClickListener(this);
        confirmButton = view.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        subtitleView = (TextView) view.findViewById(R.id.text2);
        // Overrides the subtitle text from the shared layout for the void-code case.
        subtitleView.setText(R.string.umsmpospi_revocation_id);
        initInputWatcher();
    }

    private void initInputWatcher() {
        addInputWatcher(authorityCodeEdit);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return cancelTransaction();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onBackPressed() {
        return cancelTransaction();
    }

    /**
     * Unlike the voucher screen, the result holds only resultStatus and resultInfo. Print and
     * signature status are left out. The JSON carries a different sub message from resultInfo.
     */
    private boolean cancelTransaction() {
        Bundle bundle = new Bundle();
        bundle.putString("resultStatus", "cancel");
        bundle.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard));
        ResponseParam response = new ResponseParam();
        response.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
        //包装为为JSON格式
        bundle.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_TRADE_PAY_CANCEL, response, null,
                Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                Const.SUB.CANCEL_BACK.getCode(),
                MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard)));

        finishWithResult(bundle);
        return true;
    }

    private void addInputWatcher(final EditText code) {
        code.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // Spaces are not counted. Each pass drops only the last character, and setText
                // re-enters this watcher until at most 30 remain.
                int number = s.toString().replace(" ", "").length();
                if (number > 30) {
                    s.delete(s.length()-1, s.length());
                    int selectionStart = s.length();
                    authorityCodeEdit.setText(s);
                    authorityCodeEdit.setSelection(selectionStart);
                }

                // The button is enabled for 6 to 30 raw characters. The digit-only check happens
                // on submit.
                if (!PluginUtils.isNotEmptyString(str) || str.length() < 6) {
                    confirmButton.setEnabled(false);
                } else {
                    if (!PluginUtils.isNotEmptyString(str) || str.length()>30) {
                        confirmButton.setEnabled(false);
                    }else{
                        confirmButton.setEnabled(true);
                    }
                }
            }
        });

    }

    private void submitCancelCode(){
        String cancelCode = authorityCodeEdit.getText().toString();
        LogUtil2.log("*********撤销的串码cancelCode"+cancelCode);
        if (StringUtils.isEmpty(cancelCode)) {
            showMessage(MyApplication.getAppString(R.string.umsmpospi_refund_code_empty), getPageName());
            return;
        }
        // 1 to 30 ASCII digits. The 6-character minimum is enforced only by the button state, not
        // here.
        if (!cancelCode.matches("[0-9]{1,30}")) {
            // 手动输入错误
            showMessage(MyApplication
                            .getAppString(R.string.umsmpospi_refund_code_erro),
                    getPageName());
            return;
        }
        arguments.putString("cancelCode",cancelCode);
        arguments.putParcelable("TransactionInfo", transactionInfo);
        switchPage("page_mobile_pay_revocation_order_confirm", arguments, PageSwitcherConst.AnimType.NONE);

    }



    @Override
    public void onClick(View v) {
        if (v == scanButton) {
            Intent intent = new Intent();
            if (AppConfig.isPad) {
                intent.setClass(activity, LandscapeMipcaActivityCapture.class);
            }else {
                intent.setClass(activity, MipcaActivityCapture.class);
            }
            intent.putExtra("TransactionInfo", transactionInfo);
            startActivityForResult(intent,scanRequestCode);
        }
        else if (v == confirmButton) {
            submitCancelCode();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == scanRequestCode) && (resultCode == activity.RESULT_OK)) {
            String cancelCode = data.getStringExtra("result");
            // An empty scan leaves the user on this page to type the code. It is not treated as a
            // cancel.
            if (StringUtils.isNotEmpty(cancelCode)) {
                arguments.putString("cancelCode",cancelCode);
                arguments.putParcelable("TransactionInfo", transactionInfo);
                switchPage("page_mobile_pay_revocation_order_confirm", arguments, PageSwitcherConst.AnimType.NONE);
            }
        }else if((requestCode == scanRequestCode) && (resultCode == activity.RESULT_CANCELED)){
            //返回结果，即为用户手动取消 注销二维码读取界面
            sendErrorResult(Const.SUB_CODE_PLATFORM.APP.getCode(),Const.MAIN.BUSNESS_ERROR.getCode(),
                   Const.MAIN.BUSNESS_ERROR.getMsg(), Const.SUB.CANCEL_BACK.getCode(),
                    getResources().getString(R.string.umsmpospi_revokeSwipeCard));

        }

    }

    /**
     * 直接错误包装返回结果
     */
    private void sendErrorResult(String subCodePlatform,String mainCode,String mainMsg,String subCode,String subMsg){

        TransactionInfo depositInfo = new TransactionInfo();
        // Type 4 drives both the transaction kind in the JSON and how fillResultBundle and
        // fillTimeoutStatusWithInfo populate the result.
        depositInfo.transactionType = 4;
        depositInfo.resultDesc = subMsg;
        Bundle bundle = new Bundle();
        ResponseParam response = new ResponseParam();
        response.sub_code_platform = subCodePlatform;
        //包装为为JSON格式
        bundle.putString("ums_response", TransactionResultBundles.buildResponseJson(
                Const.Transaction.parseTransaction(depositInfo.transactionType), response, null, mainCode, mainMsg, subCode, subMsg));
        Const.MAIN code = Const.MAIN.parseMAIN(mainCode);
        // Main codes other than business or network errors return the JSON alone, with no status
        // fields.
        switch (code) {
            case BUSNESS_ERROR:
                bundle = TransactionResultBundles.fillResultBundle(depositInfo, bundle);
                break;
            case NETWORK_ERROR:
                bundle = TransactionResultBundles.fillTimeoutStatusWithInfo(bundle, depositInfo.transactionType, depositInfo.resultDesc);
                break;
            default:
        }
        finishWithResult(bundle);
    }

}

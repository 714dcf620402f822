/*
 * Collects a numeric payment authorization code, typed in or scanned, and passes it on to the
 * hosting UmsMposActivity for a mobile payment. initView binds the views, sets the click listener
 * and attaches a watcher that limits input length and enables the confirm button.
 * onActivityCreated then loads the TransactionInfo and reveals the scan button, so it relies on
 * initView having already run. Confirm checks the code before calling mobilePay, and scan starts a
 * capture activity carrying the TransactionInfo. The back key, system back and the header back
 * button all end in cancelTransaction, which finishes the page with a cancel result.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.activity.UmsMposActivity;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.chinaums.dhjt.view.textview.ClearEditText;
import com.google.zxing.client.activity.LandscapeMipcaActivityCapture;
import com.google.zxing.client.activity.MipcaActivityCapture;

import org.apache.commons.lang3.StringUtils;

public class MerchantAuthorizationCodeFragment extends BaseFragment implements View.OnClickListener {

    private ClearEditText authorityCodeEdit;
    private View scanButton;
    private View backButton;
    private View confirmButton;
    private TransactionInfo transactionInfo;
    private TextView titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.umsmpospi_fragment_mobile_code, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This is the only place transactionInfo is set; cancelTransaction, scanning and
        // submitting all read it.
        transactionInfo = (TransactionInfo) arguments.get("TransactionInfo");
        // scanButton was bound in initView; this line needs that binding to exist already.
        scanButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.umsmpospi_mobile_aquire_new);
    }

    @Override
    protected void initView(View view) {
        backButton = view.findViewById(R.id.head_back);
        // The header back button and title may be absent from this layout, so they are
        // null-checked, while the code field and the scan and confirm buttons are used without
        // checks.
        if (null != backButton) {
            backButton.setOnClickListener(this);
        }

        titleView = (TextView) view.findViewById(R.id.head_title);
        if (null != titleView) {
            titleView.setText(R.string.umsmpospi_mobile_aquire_new);
        }

        authorityCodeEdit = (ClearEditText) view.findViewById(R.id.cet_authority_code);
        scanButton = view.findViewById(R.id.toScan);
        scanButton.setOnClickListener(this);
        confirmButton = view.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);

        setupInputWatcher();
    }

    private void setupInputWatcher() {
        addAuthorityCodeWatcher(authorityCodeEdit);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 捕捉返回键
            // Returning cancelTransaction's true marks the back key as consumed, so the default
            // back handling does not also run.
            return cancelTransaction();
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onBackPressed() {
        return cancelTransaction();
    }

    /**
     * Always returns true. The sub code is CANCEL_BACK unless the transaction came from a POS
     * mobile-pay result, in which case CANCEL_BACK_OTHER is used. The main code is the
     * business-error code.
     */
    private boolean cancelTransaction() {
        // 用户取消交易：返回业务失败结果
        Bundle bundle1 = new Bundle();
        bundle1.putString("resultStatus", "cancel");
        bundle1.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_user_cancel_trans));
        ResponseParam param = new ResponseParam();
        String subCode = Const.SUB.CANCEL_BACK.getCode();
        // transactionInfo is dereferenced here, so a cancel before onActivityCreated has set it
        // would throw.
        if (transactionInfo.fromPosMPayResult) subCode = Const.SUB.CANCEL_BACK_OTHER.getCode();
        param.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
        bundle1.putString("ums_response", TransactionResultBundles.buildResponseJson(Const.Transaction.UMS_TRADE_PAY, param,
                null, Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                subCode, MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard)));
        finishWithResult(bundle1);
        return true;
    }

    private void addAuthorityCodeWatcher(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {

            @SuppressLint("DefaultLocale")
            @Override
            public void afterTextChanged(Editable s) {

                String content = s.toString();

                // The limit counts characters without spaces. Each deletion changes the text and
                // fires this watcher again, so pasting 35 digits is trimmed one character at a
                // time until 30 remain.
                if (s.toString().replace(" ", "").length() > 30) {
                    s.delete(s.length() - 1, s.length());
                    int tempSelection = s.length();
                    // The text is set again and the caret is put back at the end, so typing
                    // continues after the last character.
                    authorityCodeEdit.setText(s);
                    authorityCodeEdit.setSelection(tempSelection);
                }
                // content is the text as it was on entry, spaces included; the confirm button is
                // enabled only for 1 to 30 characters.
                if (PluginUtils.isNotEmptyString(content) && content.length() >= 1 &&
                        PluginUtils.isNotEmptyString(content) && content.length() <= 30) {
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }

    private void submitAuthorityCode() {

        String authorityCode = authorityCodeEdit.getText().toString();
        // An empty field and a malformed code show different messages. The pattern accepts only 1
        // to 30 digits, so "123 456" is rejected. Only a passing code reaches
        // UmsMposActivity.mobilePay together with the TransactionInfo.
        if (StringUtils.isEmpty(authorityCode)) {
            showMessage(MyApplication.getAppString(R.string.umsmpospi_authen_empty), getPageName());

        } else if (!authorityCode.matches("[0-9]{1,30}")) {
            showMessage(MyApplication.getAppString(R.string.umsmpospi_authority_code_error), getPageName());

        } else {
            ((UmsMposActivity) activity).mobilePay(authorityCode, transactionInfo, 0);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == scanButton) {
            Intent intent = new Intent();
            // On pads a landscape capture screen is used. Both capture screens receive the
            // TransactionInfo, and request code 4096 identifies their result in the hosting
            // activity.
            if (AppConfig.isPad) {
                intent.setClass(activity, LandscapeMipcaActivityCapture.class);
            } else {
                intent.setClass(activity, MipcaActivityCapture.class);
            }
            intent.putExtra("TransactionInfo", transactionInfo);
            ((Activity) activity).startActivityForResult(intent, 4096);

        } else if (v == confirmButton) {
            submitAuthorityCode();

        } else if (v == backButton) {
            // The header back button cancels in the same way as the back key, and the returned
            // true is ignored here.
            cancelTransaction();
        }
    }
}

/*
 * Shows the withdrawal amount, runs EngineGuanzi when next step is tapped, and passes its result
 * to the money list page. initView reads the TransactionInfo from the arguments, sizes the button
 * row and wires the button. startRmbDetect then sets EngineGuanzi's maximum to the amount divided
 * by 100 before starting it. Back and the title close both end the fragment through cancelWithdraw
 * with a cancel result.
 */
package com.chinaums.mposplugin.activity.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.Const;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.TransactionResultBundles;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.model.param.ResponseParam;
import com.wms.guanzi.EngineGuanzi;
import com.wms.guanzi.IMPRMBDetectFinishListener;

public class WithdrawOrderFragment extends BaseFragment {

    private TextView amountText;
    private Button nextStepButton;
    private LinearLayout buttonContainer;
    private TransactionInfo transactionInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_znqk_amount, container, false);
        return view;
    }

    @Override
    public void initView(View view) {
        amountText = (TextView) view.findViewById(R.id.et_account);
        nextStepButton = (Button) view.findViewById(R.id.bt_nextStep);
        transactionInfo = (TransactionInfo) arguments.get("TransactionInfo");
        // The amount is shown as the raw long value; for example, 50000 displays as "50000".
        amountText.setText(transactionInfo.amount + "");
        buttonContainer = (LinearLayout) view.findViewById(R.id.btnContainer);


        ViewGroup.LayoutParams params = buttonContainer.getLayoutParams();
        if (ScreenUtil.getScreenHeight() < ScreenUtil.getScreenWidth()) { // 若为横屏。
            // The button row takes 9.23% of the screen height in landscape and 6.83% in portrait.
            params.height = (int) (ScreenUtil.getScreenHeight() * 0.0923);
        } else {
            params.height = (int) (ScreenUtil.getScreenHeight() * 0.0683);
        }
        buttonContainer.setLayoutParams(params);

        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Long division comes before the int cast, so an amount of 25050 gives a limit of
                // 250.
                startRmbDetect((int) (transactionInfo.amount / 100));

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected String getTitle() {
        // Falls back to an empty title while initView has not yet set transactionInfo.
        if (transactionInfo != null)
            return transactionInfo.title;
        else
            return "";

    }

    private void startRmbDetect(int amount) {
        EngineGuanzi.setMaxTimes(amount);
        EngineGuanzi.start(activity, new IMPRMBDetectFinishListener() {
            @Override
            public void onRMBDetectFinish(String result) {
                // An empty result splits into one empty string, which shows the toast and keeps
                // the user on this page. A result such as "A\nB" gives two entries and proceeds.
                String[] strings = result.split("\n");
                if (strings != null && strings.length == 1 && "".equals(strings[0])) {
                    Toast.makeText(activity, "请重新扫描冠字号", Toast.LENGTH_LONG).show();
                    return;
                }
                arguments.putParcelable("TransactionInfo", transactionInfo);
                // The raw newline-separated result is forwarded as moneyIds, not the split array.
                arguments.putString("moneyIds", result);
                switchPage("page_withdraw_money_list", arguments, PageSwitcherConst.AnimType.NONE);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelWithdraw();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 取消取钞
     */
    @Override
    public boolean onTitleClose() {
        cancelWithdraw();
        return true;
    }

    /**
     * 取消取钞
     */
    private void cancelWithdraw() {
        Bundle result = new Bundle();
        // The status and info strings go alongside the response JSON, which reuses CANCEL_BACK and
        // the revoke-swipe text. The transaction type is read from the arguments object, so
        // initView must have run first.
        result.putString("resultStatus", "cancel");
        result.putString("resultInfo", MyApplication.getAppString(R.string.umsmpospi_userCancel));
        ResponseParam responseParam = new ResponseParam();
        responseParam.sub_code_platform = Const.SUB_CODE_PLATFORM.APP.getCode();
        String resultJson = TransactionResultBundles.buildResponseJson(Const.Transaction.parseTransaction(transactionInfo.transactionType), responseParam, null, Const.MAIN.BUSNESS_ERROR.getCode(), Const.MAIN.BUSNESS_ERROR.getMsg(),
                Const.SUB.CANCEL_BACK.getCode(),
                MyApplication.getAppString(R.string.umsmpospi_revokeSwipeCard));
        result.putString("ums_response", resultJson);
        finishWithResult(result);

    }

}

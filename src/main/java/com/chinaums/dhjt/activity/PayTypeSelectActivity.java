/*
 * Lets the user pick one payment method for the current order and hands the choice back by writing
 * GlobalData._currentPayType and returning RESULT_OK to the activity that started it through
 * beginPay. onCreate looks up seven option rows and their checkboxes, wires one shared click
 * listener that leaves only the clicked option checked, and then parsepayType shows only the
 * methods GlobalData allows and preselects the last allowed one. If exactly one method is allowed
 * the screen returns at once; if none is allowed it either ends the process or just closes.
 * Choosing the seventh slot opens an instalment dialog whose period choice also returns the
 * result.
 */
package com.chinaums.dhjt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.databinding.DialogInstalmentBinding;

import java.math.BigDecimal;
import java.text.DecimalFormat;

// 支付方式选择页面
public class PayTypeSelectActivity extends BaseActivity {

    /**
     * Request code that beginPay passes to startActivityForResult, so the caller can tell this
     * screen's result apart in onActivityResult.
     */
    public static final int CHOOSE = 100;
    View backBtn;
    /**
     * Parallel arrays filled by initView: slot i of payTypeView is an option row and slot i of
     * payTypeSelectCb is its checkbox, in the order card, cash, qrcode, cb, a2, b2, instal;
     * payBtn's code mapping depends on this order.
     */
    View[] payTypeView = new View[7];
    CheckBox[] payTypeSelectCb = new CheckBox[7];
    Button payBtn;
    private TextView titleTv;
    /**
     * Slot of the most recently clicked option; onResume re-checks this slot. parsepayType
     * declares a local of the same name that does not touch this field.
     */
    private int index = 0;
    private TextView moneyTv;
    /**
     * 初始化支付方式选择事件监听
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any option click clears an earlier instalment count, so only a period chosen in the
            // instalment dialog leaves it nonzero.
            GlobalData.instalmentNum = 0;
            int x = -1;
            // The clicked view is matched against both the row and the checkbox of each slot, and
            // every box is unchecked, including the clicked one. A checkbox click has already
            // toggled itself, so the recheck below makes sure it ends up checked even if that
            // toggle turned it off.
            for (int i = 0; i < payTypeSelectCb.length; i++) {
                if (v == payTypeView[i] || v == payTypeSelectCb[i]) {
                    index = i;
                    x = i;
                }
                payTypeSelectCb[i].setChecked(false);
            }
            if (x >= 0) {
                payTypeSelectCb[x].setChecked(true);
            }
            // Slot 6 is the instalment option, so picking it goes on to ask for the number of
            // periods.
            if (x == payTypeSelectCb.length - 1) {
                showInstalmentDialog();
            }
        }
    };

    /**
     * Opens this screen for a result under CHOOSE and passes x along as the "type" extra.
     */
    public static void beginPay(Activity activity, int x) {
        Intent intent = new Intent(activity, PayTypeSelectActivity.class);
        intent.putExtra("type", x);
        activity.startActivityForResult(intent, PayTypeSelectActivity.CHOOSE);
    }

    /**
     * 选择分期支付的期数
     */
    private void showInstalmentDialog() {
        // The dialog needs at least one period, and the first one must be non-empty; otherwise the
        // screen closes without setting a result, which the caller receives as RESULT_CANCELED.
        if (GlobalData.cardPeriods == null || GlobalData.cardPeriods.length <= 0 || TextUtils.isEmpty(GlobalData.cardPeriods[0])) {
            toast("分期信息获取失败，该功能暂不可用");
            finish();
            return;
        }
        Dialog dialog = new Dialog(this, R.style.dialog_bottom_full);
        dialog.setTitle(null);
        DialogInstalmentBinding binding = (DialogInstalmentBinding) DataBindingUtil.inflate(getLayoutInflater(),
                R.layout.dialog_instalment, null, false);
        // Each period string becomes a radio button whose view id is that period as an int, for
        // example "12" gives id 12, so checkedId in the listener is the period count itself. A
        // non-numeric entry makes Integer.parseInt throw.
        for (final String data : GlobalData.cardPeriods) {
            RadioButton rb = new RadioButton(this);
            rb.setText(data + "期");
            rb.setId(Integer.parseInt(data));
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1, -2);
            binding.rg.addView(rb, lp);
        }
        binding.rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An instalment choice is sent with the same code as the card slot, plus the
                // chosen count in GlobalData.instalmentNum.
                GlobalData._currentPayType = "02";
                GlobalData.instalmentNum = checkedId;
                setResult(RESULT_OK);
                finish();
            }
        });
        dialog.setContentView(binding.getRoot());
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_type_select);
        getWindow().setBackgroundDrawable(null);
        // initView must run first, because bindListener and parsepayType dereference the view
        // arrays it fills.
        initView();
        bindListener();
        parsepayType();
    }

    /**
     * 支付方式解析
     */
    private void parsepayType() {
        // Counts how many methods are allowed.
        int index = 0;
        if (GlobalData._canPayByCash) {
            // callOnClick runs clickListener, which checks this slot and updates the index field.
            // Because each allowed method overrides the previous one, the last allowed one in the
            // order cash, QR, card, CB, A2, B2 ends up preselected and keeps its code. For
            // example, with cash and card allowed, card is checked and the code is "02".
            payTypeView[1].callOnClick();
            GlobalData._currentPayType = "01";
            index++;

            findViewById(R.id.pay_cash).setVisibility(View.VISIBLE);
        }

        if (GlobalData._canPayByQR) {
            payTypeView[2].callOnClick();
            GlobalData._currentPayType = "88";
            index++;

            findViewById(R.id.pay_qrcode).setVisibility(View.VISIBLE);
        }
        if (GlobalData._canPayByCard) {
            payTypeView[0].callOnClick();
            GlobalData._currentPayType = "02";
            index++;

            findViewById(R.id.pay_card).setVisibility(View.VISIBLE);
        }

        if (GlobalData._canPayByCB) {
            payTypeView[3].callOnClick();
            GlobalData._currentPayType = "CB";
            index++;

            findViewById(R.id.pay_cb).setVisibility(View.VISIBLE);
        }
        if (GlobalData._canPayByA2) {
            payTypeView[4].callOnClick();
            GlobalData._currentPayType = "A2";
            index++;

            findViewById(R.id.pay_a2).setVisibility(View.VISIBLE);
        }
        if (GlobalData._canPayByB2) {
            payTypeView[5].callOnClick();
            GlobalData._currentPayType = "B2";
            index++;
            findViewById(R.id.pay_b2).setVisibility(View.VISIBLE);
        }


        // The instalment row is always hidden, whatever GlobalData allows.
        payTypeView[6].setVisibility(View.GONE);

        // With exactly one allowed method there is nothing to choose, so its code is returned at
        // once. With two or more, the screen waits for the user.
        if (index == 1) {
            setResult(RESULT_OK);
            finish();
        } else if (index == 0) {
            // 一种都没有才弹这两个
            if (TextUtils.isEmpty(GlobalData._billsMID)) {
                // An empty _billsMID is treated as a lost session: after the toast, System.exit(0)
                // ends the whole process. Otherwise only this screen closes.
                Toast.makeText(this, "登录失效，请重新登录。", Toast.LENGTH_SHORT).show();
                System.exit(0);
            } else {
                Toast.makeText(this, "您没有支付权限，请联系管理员。", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

    }

    // 注册支付方式选择事件响应
    private void bindListener() {
        // 返回
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 确定
        payBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The first checked box decides the code, and the codes mirror those in
                // parsepayType. If only slot 6 is checked, nothing here matches and
                // _currentPayType keeps its earlier value.
                if (payTypeSelectCb[0].isChecked()) {
                    GlobalData._currentPayType = "02";
                } else if (payTypeSelectCb[1].isChecked()) {
                    GlobalData._currentPayType = "01";// 现金
                } else if (payTypeSelectCb[2].isChecked()) {
                    GlobalData._currentPayType = "88";
                } else if (payTypeSelectCb[3].isChecked()) {
                    GlobalData._currentPayType = "CB";
                } else if (payTypeSelectCb[4].isChecked()) {
                    GlobalData._currentPayType = "A2";
                } else if (payTypeSelectCb[5].isChecked()) {
                    GlobalData._currentPayType = "B2";
                }

                setResult(RESULT_OK);
                finish();
            }
        });

        // Rows and checkboxes share one listener, so tapping either part of an option selects it.
        payTypeView[0].setOnClickListener(clickListener);
        payTypeView[1].setOnClickListener(clickListener);
        payTypeView[2].setOnClickListener(clickListener);
        payTypeView[3].setOnClickListener(clickListener);
        payTypeView[4].setOnClickListener(clickListener);
        payTypeView[5].setOnClickListener(clickListener);
        payTypeView[6].setOnClickListener(clickListener);

        payTypeSelectCb[0].setOnClickListener(clickListener);
        payTypeSelectCb[1].setOnClickListener(clickListener);
        payTypeSelectCb[2].setOnClickListener(clickListener);
        payTypeSelectCb[3].setOnClickListener(clickListener);
        payTypeSelectCb[4].setOnClickListener(clickListener);
        payTypeSelectCb[5].setOnClickListener(clickListener);
        payTypeSelectCb[6].setOnClickListener(clickListener);
    }

    private void initView() {
        backBtn = findViewById(R.id.button_back);
        titleTv = (TextView) findViewById(R.id.page_title);

        payBtn = (Button) findViewById(R.id.button_ok);
        payTypeView[0] = (View) findViewById(R.id.pay_card);
        payTypeView[1] = (View) findViewById(R.id.pay_cash);
        payTypeView[2] = (View) findViewById(R.id.pay_qrcode);
        payTypeView[3] = (View) findViewById(R.id.pay_cb);
        payTypeView[4] = (View) findViewById(R.id.pay_a2);
        payTypeView[5] = (View) findViewById(R.id.pay_b2);
        payTypeView[6] = (View) findViewById(R.id.pay_instal);

        moneyTv = (TextView) findViewById(R.id.activity_paytype_sel_tv_money);
        payTypeSelectCb[0] = (CheckBox) findViewById(R.id.pay_card_checkbox);
        payTypeSelectCb[1] = (CheckBox) findViewById(R.id.pay_cash_checkbox);
        payTypeSelectCb[2] = (CheckBox) findViewById(R.id.pay_qrcode_checkbox);
        payTypeSelectCb[3] = (CheckBox) findViewById(R.id.pay_cb_checkbox);
        payTypeSelectCb[4] = (CheckBox) findViewById(R.id.pay_a2_checkbox);
        payTypeSelectCb[5] = (CheckBox) findViewById(R.id.pay_b2_checkbox);
        payTypeSelectCb[6] = (CheckBox) findViewById(R.id.pay_instal_checkbox);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the screen when another part of the app has raised GlobalData._needReturn.
        if (GlobalData._needReturn) {
            finish();
        }

        titleTv.setText(R.string.pay_type_select);

        // Restores the checkmark from the index field, which after parsepayType is the last
        // allowed slot.
        payTypeSelectCb[index].setChecked(true);
        // The total is shown with exactly two decimals; for example 12.5 plus a carriage of 3 is
        // shown as ￥15.50.
        moneyTv.setText("￥" + new DecimalFormat("0.00").format(getMoney()));
    }

    /**
     * Adds the carriage charge to the current order amount.
     */
    private BigDecimal getMoney() {
        BigDecimal data;
        BigDecimal ptData = new BigDecimal(0);
        BigDecimal carriage = new BigDecimal(0);
        try {
            data = GlobalData._currentMoney;
        } catch (Exception e) {
            data = new BigDecimal(0);
        }

        try {
            // Carriage is read as a string from _currentMessage. Any exception, such as a missing
            // key, a null message or a non-numeric value, counts it as 0.
            carriage = new BigDecimal(GlobalData._currentMessage.getString("carriage"));
        } catch (Exception e) {
            carriage = new BigDecimal(0);
        }
        return data.add(carriage);
    }
}

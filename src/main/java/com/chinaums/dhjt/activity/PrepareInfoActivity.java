/*
 * Shows one order received as the serializable "data" extra and lets the user pay it. prepare
 * checks that the status is 08 and shows a confirmation dialog. Confirming runs beginPrepare,
 * which posts the order fields and the typed memo through DHJTManager under action "P092". A
 * result code of 0 opens PrepareResultActivity with the same bean and closes this screen; any
 * other code shows the returned message.
 */
package com.chinaums.dhjt.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.chinaums.commondhjt.model.DHJTNetWorkCallBack;
import com.chinaums.commondhjt.service.DHJTManager;
import com.chinaums.dhjt.R;
import com.chinaums.dhjt.beans.BaseResult;
import com.chinaums.dhjt.beans.OrderBean;
import com.chinaums.dhjt.databinding.ActivityPrepareInfoBinding;
import com.chinaums.dhjt.databinding.DialogPrepareinfoBinding;
import com.google.gson.Gson;

public class PrepareInfoActivity extends BaseActivity {

    private ActivityPrepareInfoBinding binding;
    private OrderBean bean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(
                this, R.layout.activity_prepare_info);
        bean = (OrderBean) getIntent().getSerializableExtra("data");
        binding.setData(bean);
        // Translates the status code for display: 08 unpaid, 09 paid, anything else unknown.
        if ("08".equals(bean.status)) {
            binding.tvStatus.setText("未支付");
        } else if ("09".equals(bean.status)) {
            binding.tvStatus.setText("已支付");
        } else {
            binding.tvStatus.setText("未知");
        }
        setStatusTextLight();
        // The card number is passed through Html.fromHtml, so any markup in it is rendered rather
        // than shown as text.
        binding.tvCardno.setText(Html.fromHtml(bean.cardno));
        setTitle("代付订单详情");
    }

    public void showDialog() {
        final Dialog dialog = new Dialog(this);
        // requestFeature must come before setContentView, or Android throws an exception.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        DialogPrepareinfoBinding b = DataBindingUtil.inflate(getLayoutInflater(),
                R.layout.dialog_prepareinfo, null, false);
        dialog.setContentView(b.getRoot());
        // A fully transparent background lets the dialog layout's own shape show; the layout call
        // widens the dialog to the full screen width.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00FFFFFF")));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        b.setData(bean);
        dialog.show();
        // Back presses and outside taps are ignored, so only cancel or confirm closes the dialog.
        dialog.setCancelable(false);
        b.tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        b.tvConfim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                beginPrepare();
            }
        });
    }

    private void beginPrepare() {
        showProgress();
        ContentValues values = new ContentValues();
        values.put("itemid", bean.itemid);
        values.put("tranAmt", bean.money);
        values.put("seqno", bean.seqno);
        values.put("rcvAcctNo", bean.cardno);
        values.put("rcvAcctName", bean.name);
        values.put("memo", binding.etMemo.getText().toString().trim());
        DHJTManager.getInstance().postWithMyAction(values, "P092", new DHJTNetWorkCallBack() {
            @Override
            public void onResult(String result) {
                hiddenProgress();
                BaseResult baseResult = new Gson().fromJson(result, BaseResult.class);
                // code is parsed as an int, so a non-numeric or missing code throws instead of
                // reaching the else branch.
                if (Integer.parseInt(baseResult.code) == 0) {
                    Intent intent = new Intent(context, PrepareResultActivity.class);
                    intent.putExtra("bean", bean);
                    startActivity(intent);
                    finish();
                } else {
                    toast(baseResult.msg);
                }
            }

            @Override
            public void onFail(String errmsg, Throwable e) {
                hiddenProgress();
                toast(errmsg);
            }

            @Override
            public void onNetError() {
                hiddenProgress();
                toast("网络请求失败");
            }
        });
    }

    public void prepare(View view) {
        // Only unpaid (08) orders can be paid; paid or unknown ones are refused before the dialog
        // opens.
        if (!bean.status.equals("08")) {
            toast("订单状态不正确");
            return;
        }
        showDialog();
    }

}

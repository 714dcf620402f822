/*
 * Shows the banknote IDs gathered for a withdrawal order and decides, from their count, whether
 * the user must keep scanning, may pay, or has scanned too many. The IDs first come from the
 * "moneyIds" argument in initList. Later they come from EngineGuanzi scan results in startScan,
 * and the user can edit or delete them through the row icons. Every change to the shared moneyIds
 * list is followed by refreshButtons, which compares the count with transactionInfo.amount/100.
 * submitOrder joins the IDs with ";", sends them with the order, and on success stores the reply
 * in transactionInfo and switches to "page_withdraw_confirm".
 */
package com.chinaums.mposplugin.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.dnyfrgm.base.BaseFragment;
import com.chinaums.dnyfrgm.fw.PageSwitcherConst;
import com.chinaums.mposplugin.AppConfig;
import com.chinaums.mposplugin.PluginUtils;
import com.chinaums.mposplugin.DefaultNetworkCallback;
import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.R;
import com.chinaums.mposplugin.ScreenUtil;
import com.chinaums.mposplugin.app.MyApplication;
import com.chinaums.mposplugin.app.NetManager;
import com.chinaums.mposplugin.model.TransactionInfo;
import com.chinaums.mposplugin.net.action.MoneyIDsOrderAction;
import com.chinaums.mposplugin.net.action.WithdrawOrderAction;
import com.chinaums.mposplugin.net.base.BaseResponse;
import com.wms.guanzi.EngineGuanzi;
import com.wms.guanzi.IMPRMBDetectFinishListener;

import java.util.ArrayList;
import java.util.List;

public class MoneyIdListFragment extends BaseFragment {
    private ListView moneyListView;

    private TransactionInfo transactionInfo;

    private Button continueButton;
    private Button payButton;
    private Button tooMoreButton;


    private MoneyIdAdapter adapter;

    /**
     * Filled from the activity's default display in initList; only its pixel height is kept, in
     * screenHeight, to size list rows.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    private int screenHeight;

    /**
     * Ordered list of IDs with no repeats, because addMoneyId and the edit dialog both check
     * contains first. The adapter, refreshButtons, startScan and submitOrder all read this one
     * list.
     */
    private List<String> moneyIds = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.activity_money_list, container,
                false);
    }

    @Override
    protected void initView(View view) {
        moneyListView = (ListView) view.findViewById(R.id.lv_moneyID);
        continueButton = (Button) view.findViewById(R.id.btnContinue);
        payButton = (Button)view.findViewById(R.id.btnToPay);
        tooMoreButton = (Button)view.findViewById(R.id.btnTooMore);


        //重置底部按钮(手机横屏显示)
        if (ScreenUtil.getScreenHeight() < ScreenUtil.getScreenWidth()) {
            ViewGroup.LayoutParams params = continueButton
                    .getLayoutParams();
            params.height = (int) (ScreenUtil.getScreenHeight() * 0.0923);
            continueButton.setLayoutParams(params);
        }
        //底部按钮重置(加号连续扫描按钮/支付按钮)（手机竖屏显示）
        else {
            ViewGroup.LayoutParams params = continueButton.getLayoutParams();
            params.height = (int) (ScreenUtil.getScreenHeight() * 0.0683);    //调整继续按钮高度
            continueButton.setLayoutParams(params);
        }


        //加号
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        //支付按钮
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOrder();
            }
        });

        //提示金额超出取款金额的按钮声明
        tooMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverLimitToast();
            }
        });

        // Runs after all three buttons are bound, because refreshButtons inside initList changes
        // their visibility.
        initList();
    }


    @SuppressWarnings("unchecked")
    private void initList() {
        // transactionInfo must be present in the arguments; refreshButtons, startScan and
        // submitOrder all read its fields without a null check.
        transactionInfo = (TransactionInfo) arguments
                .get("TransactionInfo");

        activity
                .getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);

        screenHeight = displayMetrics.heightPixels;

        moneyListView.setItemsCanFocus(false);
        adapter = new MoneyIdAdapter();
        moneyListView.setAdapter(adapter);

        String moneyIdsStr = arguments.getString("moneyIds","");
        // IDs are separated by a newline followed by a space, so "A\n B" gives ["A", "B"]. The
        // default "" gives one empty piece, which the check below skips, leaving the list empty.
        String[] ids = moneyIdsStr.split("\n ");

        if(ids != null && ids.length >0 ){
            for(String id: ids){
                if(id != null && !"".equals(id)){
                    addMoneyId(id);
                    adapter.notifyDataSetChanged();
                }
            }
            refreshButtons();
        }

        adapter.notifyDataSetChanged();
        refreshButtons();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The expected count is amount/100 with integer division. With amount 250 that is 2: two IDs
     * show the pay button, three show the too-many button, and one shows the continue button.
     */
    private void refreshButtons(){
        //金额完成情况
        if(moneyIds.size() == transactionInfo.amount/100){
            showPayButton();
        }
        //数额超出
        else if(moneyIds.size() > transactionInfo.amount/100){
            showTooMoreButton();
        }
        //不足，继续扫描
        else {
            showContinueButton();
        }
    }

    /**
     * A repeated ID is silently ignored, so scanning the same note twice counts it once.
     */
    private void addMoneyId(String moneyId){

        if (!moneyIds.contains(moneyId)) {
            moneyIds.add(moneyId);
        }
        if(moneyIds.size()==0){
            showContinueButton();
        }
    }

    /**
     * With no IDs, only a toast is shown and nothing is sent. Otherwise the IDs go into guanzihao
     * in list order.
     */
    public void submitOrder() {
        // 提交订单
        MoneyIDsOrderAction.MoneyIDsOrderRequest request = new MoneyIDsOrderAction.MoneyIDsOrderRequest();
        request.employee = arguments.getString("operator", "");
        request.merOrderId = transactionInfo.merOrderId;
        request.merOrderDesc = transactionInfo.merOrderDesc;

        int size = moneyIds.size();
        if (size > 0) {
            StringBuilder moneyInfo = new StringBuilder();
            for (int i = 0; i < size; i++) {
                moneyInfo.append(moneyIds.get(i) + ";");

            }

            String moneys = moneyInfo.toString();
            // Drops the trailing separator, so ["A", "B"] becomes "A;B;" and then "A;B". This
            // cannot fail here because size > 0 guarantees at least one ";".
            moneys = moneys.substring(0, moneys.length() - 1); // 去掉最后一个；
            request.guanzihao = moneys;
            request.amount = PluginUtils.formatAmount(String.valueOf(transactionInfo.amount), 0);

            sendRequest(request, NetManager.TIMEOUT.SLOW, WithdrawOrderAction.WithdrawOrderResponse.class, true, new DefaultNetworkCallback() {
                @Override
                public void onSuccess(Context context, BaseResponse response) {
                    if(response != null){
                        // The reply is decoded as the WithdrawOrderResponse class passed to
                        // sendRequest above, so this cast matches that request.
                        WithdrawOrderAction.WithdrawOrderResponse wResponse = (WithdrawOrderAction.WithdrawOrderResponse)response;
                        transactionInfo.orderId = wResponse.orderId;
                        transactionInfo.hint = wResponse.orderTime;
                        transactionInfo.payResponse = wResponse;
                        // The same list object is stored, not a copy, so later changes to moneyIds
                        // would also be seen through transactionInfo.
                        transactionInfo.paperSalesSlipDetails = moneyIds;

                        // The updated transactionInfo is written back into arguments before
                        // switching, so the confirm page receives the order ID and reply.
                        arguments.putParcelable("TransactionInfo", transactionInfo);
                        switchPage("page_withdraw_confirm", arguments, PageSwitcherConst.AnimType.NONE);
                    }
                }
            });
        }else{
            Toast.makeText(activity,R.string.umsmpospi_znqk_money_ids_notnull,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each of the three show methods leaves exactly one of the continue, pay and too-many buttons
     * visible and hides the other two.
     */
    private void showContinueButton(){
        continueButton.setVisibility(View.VISIBLE);
        payButton.setVisibility(View.GONE);
        tooMoreButton.setVisibility(View.GONE);
    }

    private void showPayButton(){
        payButton.setVisibility(View.VISIBLE);
        continueButton.setVisibility(View.GONE);
        tooMoreButton.setVisibility(View.GONE);
    }

    private void showTooMoreButton(){
        tooMoreButton.setVisibility(View.VISIBLE);
        continueButton.setVisibility(View.GONE);
        payButton.setVisibility(View.GONE);
    }

    private void showOverLimitToast(){
        String stringTemplate = "扫描金额超出取款金额（";
        // The toast shows the raw amount field, not the amount/100 count used in refreshButtons.
        Toast.makeText(activity, stringTemplate+transactionInfo.amount+"）",Toast.LENGTH_LONG).show();
    }

    /**
     * Row position maps directly to an index in moneyIds. The edit and delete listeners find their
     * ID through the tag set on each icon in getView.
     */
    class MoneyIdAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public MoneyIdAdapter() {
            super();
            inflater = LayoutInflater.from(activity);
        }

        View.OnClickListener alterListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag holds the ID that the row showed when getView last bound it. The dialog
                // opens pre-filled with that ID.
                final String moneyId = (String) v.getTag();
                DialogUtils.InputDialog dialog = new DialogUtils.InputDialog(activity, moneyId, new DialogUtils.InputCallback() {

                    @Override
                    public void onInput(Context context, String password) {
                        // Only a 10-character entry that is not listed yet replaces the old ID;
                        // anything else leaves the list unchanged. The input field is also capped at 10 characters
                        // below.
                        if (password.length() == 10 && !moneyIds.contains(password)) {
                            // Replaces the ID in place, so its row keeps its position in the list.
                            moneyIds.set(moneyIds.indexOf(moneyId), password);
                            notifyDataSetChanged();
                            refreshButtons();
                        }
                    }
                });
                dialog.show();
                EditText editText = (EditText) dialog.findViewById(R.id.dialogInputContent);
                editText.setHint(R.string.umsmpospi_inputGuanZi);
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

                TextView title = (TextView) dialog.findViewById(R.id.dialogInputTitle);
                title.setText(R.string.umsmpospi_reviseGuanZi);
            }

        };

        View.OnClickListener deleteListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String moneyId = (String) v.getTag();
                // Removes by value; since IDs are unique, exactly that row disappears. The buttons
                // may then fall back to the continue state.
                moneyIds.remove(moneyId);
                notifyDataSetChanged();
                refreshButtons();
            }
        };

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder;
            View v;
            // A new row is inflated and sized once. A recycled row reuses the holder stored in its
            // tag by the last line of this method.
            if (convertView == null) {
                holder = new ViewHolder();
                v = inflater.inflate(R.layout.money_ids_item, null);

                holder.moneyIdView = (TextView) v
                        .findViewById(R.id.tv_moneyID);

                holder.alterIcon = v.findViewById(R.id.iv_alter);
                holder.deleteIcon = v.findViewById(R.id.iv_delete);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.moneyIdView
                        .getLayoutParams();


                // The text size is read as a pixel dimension and applied in COMPLEX_UNIT_PX, so it
                // is not scaled a second time.
                if (AppConfig.isPad) {
                    float textSize = MyApplication.getAppContext()
                            .getResources().getDimension(
                                    R.dimen.umsmpospi_pad_big_size);
                    holder.moneyIdView.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX, textSize);
                } else {

                    float textSize = MyApplication.getAppContext()
                            .getResources().getDimension(
                                    R.dimen.umsmpospi_pad_big_size);
                    holder.moneyIdView.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX, textSize);
                }
                // Each row is one seventeenth of the screen height; for example, 1700 px gives 100
                // px rows.
                params.height = screenHeight/17;
                holder.moneyIdView.setLayoutParams(params);

            } else {
                holder = (ViewHolder) convertView.getTag();
                v = convertView;
            }

            // 设置Money id
            holder.moneyIdView.setText(moneyIds.get(position));


            // Tags and listeners are set on every call, because a recycled row may have shown a
            // different ID before.
            String moneyId = moneyIds.get(position);
            holder.alterIcon.setTag(moneyId);
            holder.deleteIcon.setTag(moneyId);
            holder.alterIcon.setOnClickListener(alterListener);
            holder.deleteIcon.setOnClickListener(deleteListener);

            v.setTag(holder);


            return v;
        }

        @Override
        public int getCount() {
            // The null guard only matters before the field initializer has run; otherwise this is
            // the plain list size.
            return moneyIds == null ? 0 : moneyIds.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            TextView moneyIdView;

            View alterIcon;
            View deleteIcon;
        }
    }

    @Override
    protected String getTitle() {
        // Before initList has read the arguments there is no transactionInfo, so the title is
        // empty.
        if (transactionInfo != null) {
            return transactionInfo.title;
        } else {
            return "";
        }
    }


    private void startScan() {
        // Limits the scanner to the number still missing. With amount 500 and 2 IDs held, that is
        // 5 - 2 = 3.
        EngineGuanzi.setMaxTimes((int) (transactionInfo.amount/100 - moneyIds.size()));

        EngineGuanzi.start(activity, new IMPRMBDetectFinishListener() {
            public void onRMBDetectFinish(String facevalue) {
                // Scan results use the same newline-plus-space format as the initial arguments.
                // Each piece goes through addMoneyId, so repeats are dropped before the buttons
                // are recomputed.
                String[] moneys = facevalue.split("\n ");
                if (moneys != null && moneys.length > 0) {
                    for (String money : moneys) {
                        if (money != null && !"".equals(money)) {
                            addMoneyId(money);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    refreshButtons();
                }
            }
        });
    }
}

/*
 * Turns a list of order maps, held by reference, into rows showing paid time, amount, merchant
 * order id and a success or failure label. Each row is filled from fixed map keys. Its status
 * reads success only for a fixed set of pay-status codes. Tapping a row sends a local
 * TO_DETIAL_ACTION broadcast carrying the row's position, so the receiver must index the same list
 * to find the order.
 */
package com.chinaums.mposplugin;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinaums.mposplugin.view.SwipeListView;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Desc: 订单列表的 订单变配器
 */
public class OrderListAdapter extends BaseAdapter{

    private Context context;
    private LayoutInflater inflater;
    private LinkedList<HashMap<String, Object>> orders ;
    private SwipeListView listView;
    /**
     * Fetched afresh in each getView from the parent's context; each row's click listener sends
     * through it.
     */
    private LocalBroadcastManager broadcastManager;

    public OrderListAdapter(Context context , LinkedList<HashMap<String, Object>> orders,SwipeListView listView) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.orders = orders;
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int i) {
        return orders.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        OrderViewHolder holder;

        // Only fresh rows are inflated and looked up; recycled rows reuse the holder stored in
        // their tag.
        if( convertView == null ){
            holder = new OrderViewHolder();
            convertView = inflater.inflate(R.layout.umsmpospi_order_list_item, null);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.ll_order_list);
            holder.dealTime = (TextView) convertView.findViewById(R.id.tv_dealTime);
            holder.amount = (TextView) convertView.findViewById(R.id.tv_amount);
            holder.merchantOrderId = (TextView) convertView.findViewById(R.id.tv_merorderID);
            holder.status = (TextView) convertView.findViewById(R.id.tv_orderState);
            convertView.setTag(holder);
        }else{
            holder = (OrderViewHolder) convertView.getTag();
        }

        if( holder.amount == null) {
            holder.amount = (TextView) convertView.findViewById(R.id.tv_amount);
            holder.amount.setText("¥" + orders.get(position).get("item_show_amount"));
        }
        // Amount is shown with a yuan sign; a missing key shows as ¥null through string
        // concatenation.
        holder.amount.setText("¥" + orders.get(position).get("item_show_amount"));

        // String.valueOf turns a missing value into the text null rather than throwing.
        holder.dealTime.setText(String.valueOf(orders.get(position).get("item_paytime")));
        holder.merchantOrderId.setText(String.valueOf(orders.get(position).get("item_merOrderId")));
        String orderStatus = String.valueOf(orders.get(position).get("item_orderStatus"));
        String payStatus = String.valueOf(orders.get(position).get("item_payStatus"));

        // Pay status is compared as text, so an Integer 1 and a String "1" both match; any other
        // code, including a missing one, shows as failure in the fail colour.
        if( "1".equals(payStatus) || "15".equals(payStatus) || "18".equals(payStatus)
                || "36".equals(payStatus) || "39".equals(payStatus) || "42".equals(payStatus)
                || "45".equals(payStatus) ){
            holder.status.setTextColor(context.getResources().getColor(R.color.success_status));
            holder.status.setText("成功");
        }else{
            holder.status.setTextColor(context.getResources().getColor(R.color.fail_status));
            holder.status.setText("失败");
        }

        broadcastManager = LocalBroadcastManager.getInstance(parent.getContext());
        // A fresh Intent and listener per bind; setOnClickListener replaces a recycled row's old
        // listener, so a tap reports the position the row now shows.
        final Intent intent = new Intent("TO_DETIAL_ACTION");

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent.putExtra("toOrderDetail",true);
                intent.putExtra("position", position);
                broadcastManager.sendBroadcast(intent);
            }
        });

        return convertView;
    }

    public class OrderViewHolder {
        private LinearLayout layout;
        private TextView dealTime;
        private TextView amount;
        private TextView merchantOrderId;
        private TextView status;
    }
}

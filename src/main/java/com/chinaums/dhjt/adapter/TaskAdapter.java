/*
 * Binds delivery task records to rows that show the order number, recipient, address, phone and a
 * status label. getCount treats a null list as empty. getView reuses recycled rows through a
 * ViewHolder tag and then fills the text views. The status code picks both the label text and its
 * color.
 */
package com.chinaums.dhjt.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.model.business.TaskData;

import java.util.List;

public class TaskAdapter extends BaseAdapter {

    private Context context;
    private List<TaskData> list;

    public TaskAdapter(Context context, List<TaskData> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so the adapter can be attached before data arrives;
        // getItem and getView still need a non-null list.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TaskData bean = list.get(position);

        ViewHolder holder = null;
        View root;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so the row layout's root layout_* attributes are ignored
            // and the list supplies default layout params.
            root = View.inflate(context, R.layout.list_item_task, null);
            holder.itemIdTv = (TextView) root.findViewById(R.id.list_item_task_tv_itemid);
            holder.addresseeTv = (TextView) root.findViewById(R.id.list_item_task_tv_addressee);
            holder.addressTv = (TextView) root.findViewById(R.id.list_item_task_tv_address);
            holder.mobileTv = (TextView) root.findViewById(R.id.list_item_task_tv_mobile);
            holder.status = (TextView) root.findViewById(R.id.tv_state);
            root.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            root = convertView;
        }

        // 数据填充
        holder.itemIdTv.setText(bean.getOrderno());
        holder.addresseeTv.setText(bean.getPeople());
        holder.addressTv.setText(bean.getAddress());
        holder.mobileTv.setText(bean.getPeopletel());
        // Code "02" shows 未完成 in grey #888888, and "03" shows 已完成 in the yellow color resource.
        // The constant is on the left of equals, so a null status matches neither branch instead
        // of throwing.
        if ("02".equals(bean.getStatus())) {
            holder.status.setTextColor(Color.parseColor("#888888"));
            holder.status.setText("未完成");
        } else if ("03".equals(bean.getStatus())) {
            holder.status.setTextColor(holder.status.getResources().getColor(R.color.yellow));
            holder.status.setText("已完成");
        }
        return root;
    }

    static class ViewHolder {
        TextView itemIdTv;
        TextView addresseeTv;
        TextView addressTv;
        TextView mobileTv;
        TextView status;
    }

}

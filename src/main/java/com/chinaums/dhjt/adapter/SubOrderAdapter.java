/*
 * Fills rows of the list_item_suborder layout with the item id and money of each order in the
 * caller's list. The list is kept by reference, so changes the caller makes show up after
 * notifyDataSetChanged. New rows cache both text views in a ViewHolder tag; recycled rows reuse
 * them and only rebind the text.
 */
package com.chinaums.dhjt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.model.business.OrderInfo;

import java.util.List;

public class SubOrderAdapter extends BaseAdapter {
	private Context context;
	private List<OrderInfo> list;

	public SubOrderAdapter(Context context, List<OrderInfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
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
		OrderInfo info = list.get(position);

		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_suborder, parent, false);
			holder.itemIdTxt = (TextView) convertView.findViewById(R.id.list_item_suborder_tv_itemid);
			holder.moneyTxt = (TextView) convertView.findViewById(R.id.list_item_suborder_tv_money);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		// Both fields are rewritten on every call, which replaces the values a recycled row still
		// held from its previous position.
		holder.itemIdTxt.setText(info.itemid);
		holder.moneyTxt.setText(info.money);
		return convertView;
	}

	static class ViewHolder{
		TextView itemIdTxt;
		TextView moneyTxt;
	}

}

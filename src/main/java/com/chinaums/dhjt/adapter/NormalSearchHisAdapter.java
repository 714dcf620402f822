/*
 * Shows search history entries as list rows that display only each entry's item id. A
 * LayoutInflater is obtained once in the constructor and reused for every new row. Recycled rows
 * keep their child views in a ViewHolder tag, so only fresh rows call findViewById.
 */
package com.chinaums.dhjt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.model.business.SearchHis;

import java.util.List;

public class NormalSearchHisAdapter extends BaseAdapter {

	private Context context;
	private List<SearchHis> list;
	private LayoutInflater inflater;

	public NormalSearchHisAdapter(Context context, List<SearchHis> list) {
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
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
		SearchHis info = list.get(position);

		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			// Passing parent with attachToRoot false lets the row take its layout params from the
			// parent, while the list itself still adds the view.
			convertView = inflater.inflate(R.layout.list_item_normal, parent, false);
			holder.itemIdTxt = (TextView) convertView.findViewById(R.id.item_tv_itemid);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.itemIdTxt.setText(info.getItemId());
		return convertView;
	}

	static class ViewHolder{
		TextView itemIdTxt;
		TextView moneyTxt;
		TextView receiverTxt;
	}

}

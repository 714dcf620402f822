/*
 * Adapts a list of search history records into rows of the list_item_searchhis layout, each
 * showing one record's item id. New rows are inflated against the parent. Their text view is
 * cached in a ViewHolder tag, so recycled rows skip the lookup.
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

public class StatSearchHisAdapter extends BaseAdapter {
	private Context context;
	private List<SearchHis> list;

	public StatSearchHisAdapter(Context context, List<SearchHis> list) {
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
		// The id is just the position, so ids shift when entries are added or removed and are not
		// stable across data updates.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchHis info = list.get(position);

		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_searchhis, parent, false);
			holder.textView = (TextView) convertView.findViewById(R.id.searchhis_item_tv);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.textView.setText(info.getItemId());
		return convertView;
	}

	static class ViewHolder{
		TextView textView;
	}

}

/*
 * Lists locally stored problem records by item id, using the list_item_normal row layout. getView
 * reuses a recycled row when given one. It stores each row it returns in the root field, which
 * getItemView then hands out.
 */
package com.chinaums.dhjt.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.chinaums.commondhjt.bean.ProblemHistroy;
import com.chinaums.dhjt.R;

import java.util.ArrayList;

/**
 * 本地记录表
 * 
 */
@SuppressLint({ "ViewHolder", "DefaultLocale" })
public class ProblemItemHisAdapter extends BaseAdapter {
	/** 布局 **/
	private View root;
	/** 上下文 **/
	private Context context;
	/** 列表数据集合 **/
	private ArrayList<ProblemHistroy> list;

	public ProblemItemHisAdapter(Context context,
			ArrayList<ProblemHistroy> logList) {
		this.context = context;
		this.list = logList;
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

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		ProblemHistroy bean = list.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			// Every row that is built or reused is written to the shared root field, so that field
			// always names the most recently returned row.
			root = View.inflate(context, R.layout.list_item_normal, null);
			holder.itemIdTv = (TextView) root
					.findViewById(R.id.item_tv_itemid);
			root.setTag(holder);
		} else {
			root = convertView;
			holder = (ViewHolder) root.getTag();
		}

		holder.itemIdTv.setText(bean.itemid);
		return root;
	}

	/** 返回itemview控件 **/
	public View getItemView() {
		// Returns null until getView has run once. After that it returns whichever row getView
		// returned last, not a row for any chosen position.
		return root;
	}

	static class ViewHolder {
		TextView itemIdTv, statusTv;
	}
}

/*
 * Supplies rows of main-menu entries, each an icon plus a name, to an Android list or grid.
 * getView builds a row for a position, or reuses a recycled one, and caches the row's child views
 * in a ViewHolder stored as the view tag.
 */
package com.chinaums.dhjt.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.model.page.MainMenuItem;
import com.chinaums.dhjt.utils.UtilAndroid;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
	private List<MainMenuItem> list;
	private Context context;
	private int screenWidth;
	public MenuAdapter(Context context, List<MainMenuItem> list){
		// The caller's list is kept by reference, not copied, so after changing it the caller must
		// call notifyDataSetChanged.
		this.list = list;
		this.context = context;
		screenWidth=UtilAndroid.getScreenWidth(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int index) {
		return list.get(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MainMenuItem bean = list.get(position);
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			// Inflating with a null parent means the row layout's root layout_* attributes are not
			// applied, and the list supplies default layout params instead.
			convertView = View.inflate(context, R.layout.list_item_menu, null);

			holder.menuNameTv = (TextView) convertView.findViewById(R.id.list_item_menu_tv_menuname);
			holder.menuImgIv = (ImageView) convertView.findViewById(R.id.list_item_menu_iv_menuimg);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		holder.menuImgIv.setImageResource(bean.getMenuIcon());
		holder.menuNameTv.setText(bean.getMenuName());

		return convertView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 用于缓存的容器
	 */
	static class ViewHolder{
		/**
		 * 菜单图标
		 */
		ImageView menuImgIv;
		/**
		 * 菜单名称
		 */
		TextView menuNameTv;
	}
}

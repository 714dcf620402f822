/*
 * Keeps the last request's command number and type as hex strings in the private SharedPreferences
 * file "iCard", so CardFrame can echo them in its response. Each call reopens the preferences and
 * saves with commit; getters store and return 01 and FFFF when nothing is saved yet.
 */
package com.landicorp.icard;

import android.content.Context;
import android.content.SharedPreferences;

public class OrderStore {
	private Context context;

	public OrderStore(Context context) {
		this.context = context;
	}

	/**
	 * 储存命令号
	 * 
	 * @param orderNo
	 *            命令号
	 */
	public void setOrderNo(byte[] orderNo) {
		String str = HexUtils.bytesToHex(orderNo);
		SharedPreferences sp = context.getSharedPreferences("iCard", 0);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("orderNo", str);
		edit.commit();
	}

	/**
	 * 取出命令号，未储存时存入并返回01
	 */
	public byte[] getOrderNo() {
		String str = "01";
		SharedPreferences sp = context.getSharedPreferences("iCard", 0);
		if (sp.contains("orderNo")) {
			str = sp.getString("orderNo", "01");
		} else {
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("orderNo", "01");
			edit.commit();
		}
		return HexUtils.hexToBytes(str);
	}

	public void setType(byte[] type) {
		String str = HexUtils.bytesToHex(type);
		SharedPreferences sp = context.getSharedPreferences("iCard", 0);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("type", str);
		edit.commit();
	}

	public byte[] getType() {
		String str = "FFFF";
		SharedPreferences sp = context.getSharedPreferences("iCard", 0);
		if (sp.contains("type")) {
			str = sp.getString("type", "FFFF");
		} else {
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("type", "FFFF");
			edit.commit();
		}
		return HexUtils.hexToBytes(str);
	}

	// 命令号加一，到0xFF后回到0x01
	public void incrementOrderNo(byte[] orderNo) {
		// The mask reads the signed byte as 0 to 255: 0xFE becomes 0xFF and 0xFF wraps to 0x01,
		// skipping 0x00; the caller's array is changed in place, then saved.
		if ((orderNo[0] & 0xff) < 0xff) {
			orderNo[0] += 1;
		} else {
			orderNo[0] = 0x01;
		}
		setOrderNo(orderNo);
	}
}

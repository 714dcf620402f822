package com.chinaums.mposplugin.aar;

import android.os.Bundle;

/**
 * 支付回调接口
 */
public interface IUmsPayListener {

	/**
	 * 支付回调
	 * 
	 * @param bundle 接口返回的数据
	 */
	public void onReturnResult(Bundle bundle);
}

package com.chinaums.mposplugin;

import android.os.Bundle;

/**
 * 刷卡回调接口
 */
public interface PayResultListener {
	/**
	 * 刷卡回调
	 * @param resultData 刷卡结果
	 * */
	public void returnPayResult(Bundle resultData);
}

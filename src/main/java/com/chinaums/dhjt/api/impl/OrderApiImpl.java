/*
 * Sends a quickquery request for a shop's item and amount as an asynchronous form POST, and the
 * listener gets the reply on the main thread.
 */
package com.chinaums.dhjt.api.impl;

import com.chinaums.dhjt.GlobalData;
import com.chinaums.dhjt.api.BaseAPI;
import com.chinaums.dhjt.api.OrderAPI;
import com.chinaums.dhjt.api.net.HttpAsyncConnection;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OrderApiImpl extends BaseAPI implements OrderAPI {

	@Override
	public void quickQuery(String shopId, String itemId, String money, HttpAsyncConnection.CallbackListener listener) {
		List<NameValuePair> list = GlobalData.createParams("quickquery");
		// The shop id goes out under the employeeid key, and osType is fixed to "03" here rather
		// than taken from the caller.
		list.add(new BasicNameValuePair("employeeid", shopId));
		list.add(new BasicNameValuePair("itemid", itemId));
		list.add(new BasicNameValuePair("money", money));
		list.add(new BasicNameValuePair("osType", "03"));
		HttpAsyncConnection connection = new HttpAsyncConnection();
		connection.post(GlobalData.UrlBase, list, listener);
	}

}

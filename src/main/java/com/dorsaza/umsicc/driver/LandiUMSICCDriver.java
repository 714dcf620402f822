/*
 * Entry point for the reader library. It refuses a null context and then hands out the shared
 * LandiCommunication singleton, while the EMV L1 and L2 readers come from their factories on every
 * call.
 */
package com.dorsaza.umsicc.driver;

import android.content.Context;

import com.chinaums.umsicc.api.Communication;
import com.chinaums.umsicc.api.ReaderEmvL1;
import com.chinaums.umsicc.api.ReaderEmvL2;
import com.chinaums.umsicc.api.UmsReader;

/**
 * 联迪手机刷卡器，库初始化所需的必要东西
 */
public class LandiUMSICCDriver implements UmsReader {

	private Context context;

	public LandiUMSICCDriver(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context can't be null");
		}
		this.context = context;
	}

	@Override
	public Communication getCommunication() {
		return LandiCommunication.getInstance(context);
	}

	@Override
	public ReaderEmvL1 getReaderEmvL1() {
		return ReaderEmvL1Factory.create(context);
	}

	@Override
	public ReaderEmvL2 getReaderEmvL2() {
		return ReaderEmvL2Factory.create(context);
	}

}

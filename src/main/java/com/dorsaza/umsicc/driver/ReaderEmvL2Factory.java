/*
 * Each call builds a new LandiReaderEmvL2 around what LandiCommunication.getInstance returns for
 * the given context.
 */
package com.dorsaza.umsicc.driver;

import android.content.Context;

import com.chinaums.umsicc.api.ReaderEmvL2;

/**
 * The EMV level 2 commands of the reader on LandiCommunication.
 */
public class ReaderEmvL2Factory {

	public static ReaderEmvL2 create(Context context) {
		return new LandiReaderEmvL2(LandiCommunication.getInstance(context));
	}
}

/*
 * Each call builds a new LandiReaderEmvL1 around what LandiCommunication.getInstance returns for
 * the given context.
 */
package com.dorsaza.umsicc.driver;

import android.content.Context;

import com.chinaums.umsicc.api.ReaderEmvL1;

/**
 * The level 1 commands of the reader on LandiCommunication.
 */
public class ReaderEmvL1Factory {

	public static ReaderEmvL1 create(Context context) {
		return new LandiReaderEmvL1(LandiCommunication.getInstance(context));
	}
}

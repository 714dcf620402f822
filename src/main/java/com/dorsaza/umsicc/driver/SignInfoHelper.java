/*
 * Stores a SignInfo as raw bytes with no field markers: a BCD-encoded id, then one process-flag
 * byte, then everything left over as signFlowData. fromBytes expects the id in exactly the first 3
 * bytes.
 */
package com.dorsaza.umsicc.driver;

import android.util.Log;

import com.chinaums.umsicc.api.param.SignInfo;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;
import com.dorsaza.umsicc.driver.mpos.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SignInfoHelper {
	private static final String LOG_TAG = "SignInfoHelper";
	
	/**
	 * Errors are logged, and the partly filled SignInfo is returned rather than an exception being
	 * thrown.
	 */
	public static SignInfo fromBytes(byte[] src) {
		ByteArrayInputStream is = new ByteArrayInputStream(src);
		SignInfo info = new SignInfo();
		try {
			byte[] idB = new byte[3];
			IoUtils.readBytes(is, idB);
			info.id = ByteUtils.toBCDString(idB); //id, BCD
			// If the input ends before this byte, read() yields -1 and the flag becomes "-1".
			info.processFlag = Integer.toString(is.read()); //process flag
			ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
			IoUtils.readToStream(is, os);
			info.signFlowData = os.toByteArray();
		} catch (Exception e) {
			Log.e(LOG_TAG, "error to restore SignInfo from bytes", e);
		}
		
		return info;
	}
	
	public static byte[] toBytes(SignInfo signInfo) {
		ByteArrayOutputStream os = new ByteArrayOutputStream(3 * 1024);
		try {
			os.write(ByteUtils.toBCDDataBytes(signInfo.id));
			// write(int) keeps only the low 8 bits, so "257" is stored as 1.
			os.write(Integer.parseInt(signInfo.processFlag));
			os.write(signInfo.signFlowData);
			os.flush();
		} catch (IOException ex) {
			Log.e(LOG_TAG, "error to save SignInfo to bytes", ex);
		}
		
		return os.toByteArray();
	}
}

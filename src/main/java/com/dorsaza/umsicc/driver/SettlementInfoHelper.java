/*
 * Converts a SettlementInfo to and from a tagged byte stream of TLV entries. toBytes writes the
 * three string fields and ten numeric counters in a fixed tag order through TlvWriter. fromBytes
 * reads the entries back with TlvReader and assigns each one by its tag, so entry order in the
 * input does not matter. The tag constants below are the only link between the two directions, so
 * a change on one side must be mirrored on the other.
 */
package com.dorsaza.umsicc.driver;

import android.util.Log;

import com.chinaums.umsicc.api.param.SettlementInfo;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;
import com.dorsaza.umsicc.driver.mpos.util.TlvReader;
import com.dorsaza.umsicc.driver.mpos.util.TlvWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SettlementInfoHelper {
	private static final String LOG_TAG = "SettlementInfoHelper";

	/**
	 * Each tag names exactly one SettlementInfo field, and both methods use the same value for
	 * that field, so tags must stay unique.
	 */
	private static final byte TAG_MSG_ID = 0x00;
	private static final byte TAG_PROC_CODE = 0x01;
	private static final byte TAG_TRANS_TYPE = 0x02;
	private static final byte TAG_DEBIT_NUM = 0x03;
	private static final byte TAG_DEBIT_AMT = 0x04;
	private static final byte TAG_CREDIT_NUM = 0x05;
	private static final byte TAG_CREDIT_AMT = 0x06;

	private static final byte TAG_OFF_TRANS_NUM = 0x07;
	private static final byte TAG_OFF_TRANS_AMT = 0x08;

	private static final byte TAG_SALE_NUM = 0x09;
	private static final byte TAG_SALE_AMT = 0x0A;

	private static final byte TAG_TRANS_NUM = 0x0B;
	private static final byte TAG_TRANS_AMT = 0x0C;

	/**
	 * Reads entries until readNextValue returns null. String tags are decoded with the platform
	 * default charset and numeric tags with ByteUtils.toInt. A field whose tag never appears keeps
	 * the default of a new SettlementInfo. If a tag repeats, the later value overwrites the
	 * earlier one.
	 */
	public static final SettlementInfo fromBytes(byte[] src) {
		SettlementInfo settlementInfo = new SettlementInfo();
		TlvReader reader = new TlvReader(1, 1, src);

		byte[] data;
		while ((data = reader.readNextValue()) != null) {
			byte[] tag = reader.getTag();
			// Only the first tag byte selects the field; for example, tag 0x0B fills transNum.
			switch (tag[0]) {
			case TAG_MSG_ID:
				settlementInfo.szMsgID = new String(data);
				break;
			case TAG_PROC_CODE:
				settlementInfo.szProcCode = new String(data);
				break;
			case TAG_TRANS_TYPE:
				settlementInfo.szTransType = new String(data);
				break;
			case TAG_DEBIT_NUM:
				settlementInfo.szDebitNum = ByteUtils.toInt(data);
				break;
			case TAG_DEBIT_AMT:
				settlementInfo.szDebitAmt = ByteUtils.toInt(data);
				break;
			case TAG_CREDIT_NUM:
				settlementInfo.szCreditNum = ByteUtils.toInt(data);
				break;
			case TAG_CREDIT_AMT:
				settlementInfo.szCreditAmt = ByteUtils.toInt(data);
				break;
			case TAG_OFF_TRANS_NUM:
				settlementInfo.offTransNum = ByteUtils.toInt(data);
				break;
			case TAG_OFF_TRANS_AMT:
				settlementInfo.offTransAmt = ByteUtils.toInt(data);
				break;
			case TAG_SALE_NUM:
				settlementInfo.saleNum = ByteUtils.toInt(data);
				break;
			case TAG_SALE_AMT:
				settlementInfo.saleAmt = ByteUtils.toInt(data);
				break;
			case TAG_TRANS_NUM:
				settlementInfo.transNum = ByteUtils.toInt(data);
				break;
			case TAG_TRANS_AMT:
				settlementInfo.transAmt = ByteUtils.toInt(data);
				break;
			default:
				// An unknown tag is logged and skipped rather than aborting the parse, so the
				// other fields are still filled.
				Log.e(LOG_TAG, "unknown tag " + tag[0]);
			}
		}
		return settlementInfo;
	}

	/**
	 * Writes all 13 fields in tag order 0x00 to 0x0C into a buffer that starts at 256 bytes and
	 * grows as needed.
	 */
	public static final byte[] toBytes(SettlementInfo settlementInfo) {
		ByteArrayOutputStream os = new ByteArrayOutputStream(256);
		try {
			TlvWriter.writeString(TAG_MSG_ID, settlementInfo.szMsgID, os);
			TlvWriter.writeString(TAG_PROC_CODE, settlementInfo.szProcCode, os);
			TlvWriter.writeString(TAG_TRANS_TYPE, settlementInfo.szTransType, os);
			TlvWriter.writeInt(TAG_DEBIT_NUM, settlementInfo.szDebitNum, os);
			TlvWriter.writeInt(TAG_DEBIT_AMT, settlementInfo.szDebitAmt, os);
			TlvWriter.writeInt(TAG_CREDIT_NUM, settlementInfo.szCreditNum, os);
			TlvWriter.writeInt(TAG_CREDIT_AMT, settlementInfo.szCreditAmt, os);

			TlvWriter.writeInt(TAG_OFF_TRANS_NUM, settlementInfo.offTransNum, os);
			TlvWriter.writeInt(TAG_OFF_TRANS_AMT, settlementInfo.offTransAmt, os);
			
			TlvWriter.writeInt(TAG_SALE_NUM, settlementInfo.saleNum, os);
			TlvWriter.writeInt(TAG_SALE_AMT, settlementInfo.saleAmt, os);
			
			TlvWriter.writeInt(TAG_TRANS_NUM, settlementInfo.transNum, os);
			TlvWriter.writeInt(TAG_TRANS_AMT, settlementInfo.transAmt, os);
		} catch (IOException ex) {
			Log.e(LOG_TAG, "error to save SettlementInfo to bytes", ex);
			// On an IOException the partial output is dropped and a zero-length array is returned,
			// so callers can detect failure by the empty result.
			return new byte[0];
		}
		return os.toByteArray();
	}
}

/*
 * Success callbacks for the reader's level 1 commands: card detection, PIN and MAC, keys and
 * display, IC card power, terminal identity and parameters, and the records the reader stores. Any
 * of these commands can fail instead, and that failure comes through the inherited onError with a
 * code and its text. Commands that need their own result channel use the nested types, each a
 * small interface of its own.
 */
package com.chinaums.umsicc.api.listener;

import com.chinaums.umsicc.api.param.FlowRecord;
import com.chinaums.umsicc.api.param.SettlementInfo;
import com.chinaums.umsicc.api.param.SignInfo;
import com.chinaums.umsicc.api.param.TermInfo;
import com.chinaums.umsicc.api.param.TermParam;

import java.util.List;

/**
 * Told the results of the reader's level 1 commands: cards, PIN, keys, terminal data and the
 * records the reader keeps. The nested listeners serve the commands that report to a listener
 * of their own.
 */
public interface EmvL1CmdListener extends BaseListener {

	void onIcCardIn();

	void onRfCardOn();

	/**
	 * The tracks come as three separate strings, in track order from 1 to 3.
	 */
	void onReturnMagCardData(String track1, String track2, String track3);

	void onReturnPIN(String pinBlock);

	/**
	 * The MAC arrives as raw bytes, while the PIN block above arrives as text.
	 */
	void onReturnMAC(byte[] mac);

	void onLoadWorkKeySucc();

	void onDisplayTextSucc();

	void onPowerOnIcCardSucc(String atr);

	void onPowerDownIcCardSucc();

	void onReadSerialNo(String serialNo);

	void onUpateSerialNoSucc();

	void onReadBatchNo(String batchNo);

	void onUpdateBatchNoSucc();

	void onGetTerminalInfo(TermInfo termInfo);

	void onGetTerminalParam(TermParam termParam);

	void onSetTerminalParamSucc();

	void onGetTermVerificationData(byte[] data);

	void onGetIndustryId(String industryId);

	void onSaveIndustryIdSucc();

	void onClearIndustryIdSucc();

	/**
	 * Each record group below follows one pattern: a call that returns one record, a call that
	 * returns the count, and save, update or clear acknowledgements with no payload.
	 */
	void onGetFlowRecord(FlowRecord record);

	void onGetFlowRecordNum(int count);

	void onSaveFlowRecordSucc();

	void onUpdateFlowRecordSucc();

	void onClearFlowRecordSucc();

	void onGetOfflineFlowRecord(FlowRecord record);

	void onGetOfflineFlowRecordNum(int count);

	void onSaveOfflineFlowRecordSucc();

	void onClearOfflineFlowRecordSucc();

	void onGetFailOfflineFlowRecord(FlowRecord record);

	void onGetFailOfflineFlowRecordNum(int count);

	void onSaveFailOfflineFlowRecordSucc();

	void onClearAllFailOfflineFlowRecordSucc();

	/**
	 * The list is raw, so this signature does not fix its element type and callers must cast each
	 * element they take out.
	 */
	void onGetAllFailOfflineFlowRecord(List records);

	void onGetSettlementInfo(SettlementInfo settlementInfo);

	void onSaveSettlementInfoSucc();

	void onClearSettlementInfoSucc();

	void onGetSignInfo(SignInfo signInfo);

	void onGetSignInfoNum(int count);

	void onSaveSignInfoSucc();

	void onUpdateSignInfoSucc();

	void onClearSignInfoSucc();

	/**
	 * The nested listeners extend BaseListener, not EmvL1CmdListener, so an implementer of one
	 * handles only its own success callback plus onError.
	 */
	interface ActiveM1CardListener extends BaseListener {
		void onActiveM1CardSucc(String tag30, String tag31, String tag32);
	}

	interface AuthM1CardListener extends BaseListener {
		void onAuthM1CardSucc();
	}

	interface ReadM1CardDataListener extends BaseListener {
		void onReadM1CardDataSucc(String data);
	}

	interface WriteM1CardDataListener extends BaseListener {
		void onWriteM1CardDataSucc();
	}

	interface AddDataToM1CardListener extends BaseListener {
		void onAddDataToM1CardSucc();
	}

	interface SubDataFromM1CardListener extends BaseListener {
		void onSubDataFromM1CardSucc();
	}

	interface DecryptKeyByTDMKListener extends BaseListener {
		/**
		 * Shares the name onSucc with ReadPlainPinListener, but the parameter types differ (byte[]
		 * here, String there), so a class implementing both gets two overloads.
		 */
		void onSucc(byte[] key);
	}

	interface ReadPlainPinListener extends BaseListener {
		void onSucc(String pin);
	}

	/**
	 * Repeats two signatures of EmvL1CmdListener, so a class implementing both interfaces covers
	 * each pair with a single method.
	 */
	interface RequestSpecialCardListener extends BaseListener {
		void onIcCardIn();

		void onReturnMagCardData(String track1, String track2, String track3);
	}

	/**
	 * Declares nothing of its own, so its only callback is the inherited onError.
	 */
	interface PrintDataNotFixDataListener extends BaseListener {
	}
}

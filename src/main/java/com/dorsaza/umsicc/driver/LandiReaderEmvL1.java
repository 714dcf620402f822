/*
 * Adapts the ReaderEmvL1 interface by turning every call into a command object built from the
 * shared LandiCommunication, the caller's listener and the call's arguments, then starting it
 * through run. Every method returns at once; results arrive later through the listener the action
 * was given. run records the action in CurrentActionHolder, which CommunicationHandler reads when
 * a reply, timeout or error comes back. FlowRecord and SignInfo arguments are turned into bytes by
 * helper classes on the caller's thread before the action is built, while TermParam,
 * SettlementInfo and M1CardAuthModel are passed to their actions as objects.
 */
package com.dorsaza.umsicc.driver;

import com.chinaums.umsicc.api.ReaderEmvL1;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.param.FlowRecord;
import com.chinaums.umsicc.api.param.M1CardAuthModel;
import com.chinaums.umsicc.api.param.SettlementInfo;
import com.chinaums.umsicc.api.param.SignInfo;
import com.chinaums.umsicc.api.param.TermParam;
import com.dorsaza.umsicc.driver.action.ComputeMacAction;
import com.dorsaza.umsicc.driver.action.DecryptKeyByTDMKAction;
import com.dorsaza.umsicc.driver.action.DisplayTextAction;
import com.dorsaza.umsicc.driver.action.GetTermInfoAction;
import com.dorsaza.umsicc.driver.action.GetTermVerificationDataAction;
import com.dorsaza.umsicc.driver.action.LoadMacControlKeyAction;
import com.dorsaza.umsicc.driver.action.LoadMacKeyAction;
import com.dorsaza.umsicc.driver.action.LoadMasterKeyAction;
import com.dorsaza.umsicc.driver.action.LoadPinKeyAction;
import com.dorsaza.umsicc.driver.action.LoadTrackKeyAction;
import com.dorsaza.umsicc.driver.action.ReadBatchNoAction;
import com.dorsaza.umsicc.driver.action.ReadPlainPinAction;
import com.dorsaza.umsicc.driver.action.ReadSerialNoAction;
import com.dorsaza.umsicc.driver.action.RequestCardAction;
import com.dorsaza.umsicc.driver.action.RequestPinAction;
import com.dorsaza.umsicc.driver.action.RequestSpecialCardAction;
import com.dorsaza.umsicc.driver.action.UpdateBatchNoAction;
import com.dorsaza.umsicc.driver.action.UpdateSerialNoAction;
import com.dorsaza.umsicc.driver.action.flowrecord.ClearFailOfflineFlowRecordAction;
import com.dorsaza.umsicc.driver.action.flowrecord.ClearFlowRecordAction;
import com.dorsaza.umsicc.driver.action.flowrecord.ClearOfflineFlowRecordAction;
import com.dorsaza.umsicc.driver.action.flowrecord.GetAllFailOfflineFlowRecordAction;
import com.dorsaza.umsicc.driver.action.flowrecord.GetFailOfflineFlowRecordAction;
import com.dorsaza.umsicc.driver.action.flowrecord.GetFailOfflineFlowRecordCountAction;
import com.dorsaza.umsicc.driver.action.flowrecord.GetFlowRecordAction;
import com.dorsaza.umsicc.driver.action.flowrecord.GetFlowRecordCountAction;
import com.dorsaza.umsicc.driver.action.flowrecord.GetOfflineFlowRecordAction;
import com.dorsaza.umsicc.driver.action.flowrecord.GetOfflineFlowRecordCountAction;
import com.dorsaza.umsicc.driver.action.flowrecord.SaveFailOfflineFlowRecordAction;
import com.dorsaza.umsicc.driver.action.flowrecord.SaveFlowRecordAction;
import com.dorsaza.umsicc.driver.action.flowrecord.SaveOfflineFlowRecordAction;
import com.dorsaza.umsicc.driver.action.flowrecord.UpdateFlowRecordAction;
import com.dorsaza.umsicc.driver.action.icpower.PowerDownIcCardAction;
import com.dorsaza.umsicc.driver.action.icpower.PowerOnIcCardAction;
import com.dorsaza.umsicc.driver.action.industryid.ClearIndustryIdAction;
import com.dorsaza.umsicc.driver.action.industryid.GetIndustryIdAction;
import com.dorsaza.umsicc.driver.action.industryid.SaveIndustryIdAction;
import com.dorsaza.umsicc.driver.action.m1.ActiveM1CardAction;
import com.dorsaza.umsicc.driver.action.m1.AddDataToM1CardAction;
import com.dorsaza.umsicc.driver.action.m1.AuthM1CardAction;
import com.dorsaza.umsicc.driver.action.m1.ReadM1CardDataAction;
import com.dorsaza.umsicc.driver.action.m1.SubDataFromM1CardAction;
import com.dorsaza.umsicc.driver.action.m1.WriteM1CardDataAction;
import com.dorsaza.umsicc.driver.action.settlement.ClearSettlementInfoAction;
import com.dorsaza.umsicc.driver.action.settlement.GetSettlementInfoAction;
import com.dorsaza.umsicc.driver.action.settlement.SaveSettlementInfoAction;
import com.dorsaza.umsicc.driver.action.signinfo.ClearSignInfoAction;
import com.dorsaza.umsicc.driver.action.signinfo.GetSignInfoAction;
import com.dorsaza.umsicc.driver.action.signinfo.GetSignInfoCountAction;
import com.dorsaza.umsicc.driver.action.signinfo.UpdateSignInfoAction;
import com.dorsaza.umsicc.driver.action.termparam.GetTermParamAction;
import com.dorsaza.umsicc.driver.action.termparam.SetTermParamAction;

/**
 * The Landi reader's level 1 commands: each runs as the current action on LandiCommunication.
 */
public class LandiReaderEmvL1 implements ReaderEmvL1 {

	/**
	 * Passed unchanged as the first argument of every action; the factory supplies it from
	 * LandiCommunication.getInstance.
	 */
	private final LandiCommunication communication;

	public LandiReaderEmvL1(LandiCommunication communication) {
		this.communication = communication;
	}

	/** Makes the action the one the reader's answer goes to, and sends its instruction. */
	static void run(InstructionAction action) {
		// The action must be current before execute sends its instruction: a reply handled on the
		// channel thread looks up the current action, and well-formed data arriving with none set
		// is dropped.
		CurrentActionHolder.setCurrentAction(action);
		action.execute();
	}

	/**
	 * All six inputs are forwarded unchanged; timeoutMs, mode, slot and enableFlag are not
	 * range-checked here, so any limits are enforced only further down.
	 */
	@Override
	public void requestCard(int timeoutMs, int mode, int slot, boolean enableFlag, RequestCardType cardType, EmvL1CmdListener listener) {
		run(new RequestCardAction(communication, listener, timeoutMs, mode, slot, enableFlag, cardType));
	}

	/**
	 * Same as requestCard without enableFlag, and the result comes through the
	 * RequestSpecialCardListener subtype.
	 */
	@Override
	public void requestSpecialCard(int timeoutMs, int mode, int slot, RequestCardType cardType, EmvL1CmdListener.RequestSpecialCardListener listener) {
		run(new RequestSpecialCardAction(communication, listener, timeoutMs, mode, slot, cardType));
	}

	/**
	 * pinMode is forwarded as is.
	 */
	@Override
	public void requestPin(int pinMode, EmvL1CmdListener listener) {
		run(new RequestPinAction(communication, listener, pinMode));
	}

	/**
	 * The pinData array is handed over by reference and is not copied here.
	 */
	@Override
	public void readPlainPin(byte[] pinData, EmvL1CmdListener.ReadPlainPinListener listener) {
		run(new ReadPlainPinAction(communication, listener, pinData));
	}

	/**
	 * keyIndex, macData and macMode reach ComputeMacAction in that order, unchecked.
	 */
	@Override
	public void computeMac(int keyIndex, byte[] macData, int macMode, EmvL1CmdListener listener) {
		run(new ComputeMacAction(communication, listener, keyIndex, macData, macMode));
	}

	/**
	 * The encryptedKey array is forwarded uncopied to DecryptKeyByTDMKAction.
	 */
	@Override
	public void decryptKeyByTDMK(byte[] encryptedKey, EmvL1CmdListener.DecryptKeyByTDMKListener listener) {
		run(new DecryptKeyByTDMKAction(communication, listener, encryptedKey));
	}

	/**
	 * The five load*Key methods share one signature and argument order, differing only in the
	 * action class built, so a change to the key-loading arguments has to be made in all five.
	 */
	@Override
	public void loadMasterKey(int keyIndex, int keyType, String keyData, String checkValue, EmvL1CmdListener listener) {
		run(new LoadMasterKeyAction(communication, listener, keyIndex, keyType, keyData, checkValue));
	}

	/**
	 * Same argument pattern as loadMasterKey.
	 */
	@Override
	public void loadPinKey(int keyIndex, int keyType, String keyData, String checkValue, EmvL1CmdListener listener) {
		run(new LoadPinKeyAction(communication, listener, keyIndex, keyType, keyData, checkValue));
	}

	/**
	 * Same argument pattern as loadMasterKey.
	 */
	@Override
	public void loadMacKey(int keyIndex, int keyType, String keyData, String checkValue, EmvL1CmdListener listener) {
		run(new LoadMacKeyAction(communication, listener, keyIndex, keyType, keyData, checkValue));
	}

	/**
	 * Same argument pattern as loadMasterKey.
	 */
	@Override
	public void loadMacControlKey(int keyIndex, int keyType, String keyData, String checkValue, EmvL1CmdListener listener) {
		run(new LoadMacControlKeyAction(communication, listener, keyIndex, keyType, keyData, checkValue));
	}

	/**
	 * Same argument pattern as loadMasterKey.
	 */
	@Override
	public void loadTrackKey(int keyIndex, int keyType, String keyData, String checkValue, EmvL1CmdListener listener) {
		run(new LoadTrackKeyAction(communication, listener, keyIndex, keyType, keyData, checkValue));
	}

	/**
	 * line, column, text, reverse and seconds are forwarded without bounds checks; a null text is
	 * not rejected here.
	 */
	@Override
	public void displayText(int line, int column, String text, boolean reverse, int seconds, EmvL1CmdListener listener) {
		run(new DisplayTextAction(communication, listener, line, column, text, reverse, seconds));
	}

	/**
	 * Takes no input besides the listener.
	 */
	@Override
	public void powerOnIcCard(EmvL1CmdListener listener) {
		run(new PowerOnIcCardAction(communication, listener));
	}

	/**
	 * Counterpart of powerOnIcCard, also listener only.
	 */
	@Override
	public void powerDownIcCard(EmvL1CmdListener listener) {
		run(new PowerDownIcCardAction(communication, listener));
	}

	/**
	 * slot is forwarded unchecked.
	 */
	@Override
	public void readSerialNo(int slot, EmvL1CmdListener listener) {
		run(new ReadSerialNoAction(communication, listener, slot));
	}

	/**
	 * Both the int and the text form are passed; nothing here checks that they agree, so a caller
	 * can send 5 with a text reading something else.
	 */
	@Override
	public void updateSerialNo(int serialNo, String serialNoText, EmvL1CmdListener listener) {
		run(new UpdateSerialNoAction(communication, listener, serialNo, serialNoText));
	}

	/**
	 * Mirrors readSerialNo.
	 */
	@Override
	public void readBatchNo(int slot, EmvL1CmdListener listener) {
		run(new ReadBatchNoAction(communication, listener, slot));
	}

	/**
	 * Mirrors updateSerialNo; the two forms are not cross-checked.
	 */
	@Override
	public void updateBatchNo(int batchNo, String batchNoText, EmvL1CmdListener listener) {
		run(new UpdateBatchNoAction(communication, listener, batchNo, batchNoText));
	}

	/**
	 * Listener is the only input.
	 */
	@Override
	public void getTerminalInfo(EmvL1CmdListener listener) {
		run(new GetTermInfoAction(communication, listener));
	}

	/**
	 * slot is forwarded unchecked.
	 */
	@Override
	public void getTerminalParam(int slot, EmvL1CmdListener listener) {
		run(new GetTermParamAction(communication, listener, slot));
	}

	/**
	 * masterIndex and the TermParam object are passed as they are; unlike flow records, nothing is
	 * serialized at this layer.
	 */
	@Override
	public void setTerminalParam(int masterIndex, TermParam termParam, EmvL1CmdListener listener) {
		run(new SetTermParamAction(communication, listener, masterIndex, termParam));
	}

	/**
	 * tvrType is forwarded as is.
	 */
	@Override
	public void getTermVerificationData(int tvrType, EmvL1CmdListener listener) {
		run(new GetTermVerificationDataAction(communication, listener, tvrType));
	}

	/**
	 * Get, save and clear of industry ids all select the entry by keyIndex.
	 */
	@Override
	public void getIndustryId(int keyIndex, EmvL1CmdListener listener) {
		run(new GetIndustryIdAction(communication, listener, keyIndex));
	}

	/**
	 * industryId is forwarded without validation.
	 */
	@Override
	public void saveIndustryId(int keyIndex, String industryId, EmvL1CmdListener listener) {
		run(new SaveIndustryIdAction(communication, listener, keyIndex, industryId));
	}

	/**
	 * Takes only keyIndex.
	 */
	@Override
	public void clearIndustryId(int keyIndex, EmvL1CmdListener listener) {
		run(new ClearIndustryIdAction(communication, listener, keyIndex));
	}

	/**
	 * Looks the record up by position; the overload below selects it by a String recordId, and
	 * GetFlowRecordAction takes either form.
	 */
	@Override
	public void getFlowRecord(int flowType, int index, EmvL1CmdListener listener) {
		run(new GetFlowRecordAction(communication, listener, flowType, index));
	}

	/**
	 * Same action built from a String id.
	 */
	@Override
	public void getFlowRecord(int flowType, String recordId, EmvL1CmdListener listener) {
		run(new GetFlowRecordAction(communication, listener, flowType, recordId));
	}

	/**
	 * Counts the records of one flowType.
	 */
	@Override
	public void getFlowRecordNum(int flowType, EmvL1CmdListener listener) {
		run(new GetFlowRecordCountAction(communication, listener, flowType));
	}

	/**
	 * FlowRecordHelper.toBytes runs before the action exists, so any exception it throws reaches
	 * the caller rather than the listener.
	 */
	@Override
	public void saveFlowRecord(int flowType, FlowRecord record, EmvL1CmdListener listener) {
		run(new SaveFlowRecordAction(communication, listener, flowType, FlowRecordHelper.toBytes(record)));
	}

	/**
	 * Selects the record by an int recordId, whereas the get overload takes a String; the record
	 * is serialized the same way as in saveFlowRecord.
	 */
	@Override
	public void updateFlowRecord(int recordId, FlowRecord record, EmvL1CmdListener listener) {
		run(new UpdateFlowRecordAction(communication, listener, recordId, FlowRecordHelper.toBytes(record)));
	}

	/**
	 * Clears by flowType.
	 */
	@Override
	public void clearFlowRecord(int flowType, EmvL1CmdListener listener) {
		run(new ClearFlowRecordAction(communication, listener, flowType));
	}

	/**
	 * Offline records mirror the flow-record calls with separate action classes: index and String
	 * overloads, count, save and clear.
	 */
	@Override
	public void getOfflineFlowRecord(int flowType, int index, EmvL1CmdListener listener) {
		run(new GetOfflineFlowRecordAction(communication, listener, flowType, index));
	}

	/**
	 * String-id overload.
	 */
	@Override
	public void getOfflineFlowRecord(int flowType, String recordId, EmvL1CmdListener listener) {
		run(new GetOfflineFlowRecordAction(communication, listener, flowType, recordId));
	}

	/**
	 * Offline count by flowType.
	 */
	@Override
	public void getOfflineFlowRecordNum(int flowType, EmvL1CmdListener listener) {
		run(new GetOfflineFlowRecordCountAction(communication, listener, flowType));
	}

	/**
	 * Serialized with FlowRecordHelper before the action is built.
	 */
	@Override
	public void saveOfflineFlowRecord(int flowType, FlowRecord record, EmvL1CmdListener listener) {
		run(new SaveOfflineFlowRecordAction(communication, listener, flowType, FlowRecordHelper.toBytes(record)));
	}

	/**
	 * Offline clear by flowType.
	 */
	@Override
	public void clearOfflineFlowRecord(int flowType, EmvL1CmdListener listener) {
		run(new ClearOfflineFlowRecordAction(communication, listener, flowType));
	}

	/**
	 * Failed offline records repeat the same pattern once more.
	 */
	@Override
	public void getFailOfflineFlowRecord(int flowType, int index, EmvL1CmdListener listener) {
		run(new GetFailOfflineFlowRecordAction(communication, listener, flowType, index));
	}

	/**
	 * String-id overload.
	 */
	@Override
	public void getFailOfflineFlowRecord(int flowType, String recordId, EmvL1CmdListener listener) {
		run(new GetFailOfflineFlowRecordAction(communication, listener, flowType, recordId));
	}

	/**
	 * Failed offline count.
	 */
	@Override
	public void getFailOfflineFlowRecordNum(int flowType, EmvL1CmdListener listener) {
		run(new GetFailOfflineFlowRecordCountAction(communication, listener, flowType));
	}

	/**
	 * Fetches every failed offline record of the flowType in one action instead of by index.
	 */
	@Override
	public void getAllFailOfflineFlowRecord(int flowType, EmvL1CmdListener listener) {
		run(new GetAllFailOfflineFlowRecordAction(communication, listener, flowType));
	}

	/**
	 * Serialized with FlowRecordHelper.
	 */
	@Override
	public void saveFailOfflineFlowRecord(int flowType, FlowRecord record, EmvL1CmdListener listener) {
		run(new SaveFailOfflineFlowRecordAction(communication, listener, flowType, FlowRecordHelper.toBytes(record)));
	}

	/**
	 * The method name says clearAll, but it builds ClearFailOfflineFlowRecordAction with only
	 * flowType.
	 */
	@Override
	public void clearAllFailOfflineFlowRecord(int flowType, EmvL1CmdListener listener) {
		run(new ClearFailOfflineFlowRecordAction(communication, listener, flowType));
	}

	/**
	 * Settlement info is keyed by transactionType for get, save and clear.
	 */
	@Override
	public void getSettlementInfo(int transactionType, EmvL1CmdListener listener) {
		run(new GetSettlementInfoAction(communication, listener, transactionType));
	}

	/**
	 * SettlementInfo is passed as an object, not converted to bytes here.
	 */
	@Override
	public void saveSettlementInfo(int transactionType, SettlementInfo settlementInfo, EmvL1CmdListener listener) {
		run(new SaveSettlementInfoAction(communication, listener, transactionType, settlementInfo));
	}

	/**
	 * Clears by transactionType.
	 */
	@Override
	public void clearSettlementInfo(int transactionType, EmvL1CmdListener listener) {
		run(new ClearSettlementInfoAction(communication, listener, transactionType));
	}

	/**
	 * Looks sign info up by position; the overload below uses a pan String.
	 */
	@Override
	public void getSignInfo(int sequence, int index, EmvL1CmdListener listener) {
		run(new GetSignInfoAction(communication, listener, sequence, index));
	}

	/**
	 * Same action built from a pan.
	 */
	@Override
	public void getSignInfo(int sequence, String pan, EmvL1CmdListener listener) {
		run(new GetSignInfoAction(communication, listener, sequence, pan));
	}

	/**
	 * Counts the entries for one sequence.
	 */
	@Override
	public void getSignInfoNum(int sequence, EmvL1CmdListener listener) {
		run(new GetSignInfoCountAction(communication, listener, sequence));
	}

	/**
	 * The fully qualified name is needed because signinfo's SaveFlowRecordAction shares its simple
	 * name with the imported flowrecord class; SignInfoHelper serializes the record first, so its
	 * exceptions reach the caller.
	 */
	@Override
	public void saveSignInfo(int sequence, SignInfo signInfo, EmvL1CmdListener listener) {
		run(new com.dorsaza.umsicc.driver.action.signinfo.SaveFlowRecordAction(communication, listener, sequence,
				SignInfoHelper.toBytes(signInfo)));
	}

	/**
	 * Serialized with SignInfoHelper exactly as in saveSignInfo.
	 */
	@Override
	public void updateSignInfo(int sequence, SignInfo signInfo, EmvL1CmdListener listener) {
		run(new UpdateSignInfoAction(communication, listener, sequence, SignInfoHelper.toBytes(signInfo)));
	}

	/**
	 * Unlike the other sign-info calls, this takes transactionType, which is the action's only
	 * argument.
	 */
	@Override
	public void clearSignInfo(int transactionType, EmvL1CmdListener listener) {
		run(new ClearSignInfoAction(communication, listener, transactionType));
	}

	/**
	 * The M1 calls each take their own listener subtype rather than EmvL1CmdListener.
	 */
	@Override
	public void activeM1Card(EmvL1CmdListener.ActiveM1CardListener listener) {
		run(new ActiveM1CardAction(communication, listener));
	}

	/**
	 * The M1CardAuthModel object is forwarded as is.
	 */
	@Override
	public void authM1Card(M1CardAuthModel authModel, EmvL1CmdListener.AuthM1CardListener listener) {
		run(new AuthM1CardAction(communication, listener, authModel));
	}

	/**
	 * Reading takes a sectorIndex, while the write, add and sub calls below take a blockIndex.
	 */
	@Override
	public void readM1CardData(int sectorIndex, EmvL1CmdListener.ReadM1CardDataListener listener) {
		run(new ReadM1CardDataAction(communication, listener, sectorIndex));
	}

	/**
	 * blockIndex and data are forwarded uncopied and unchecked.
	 */
	@Override
	public void writeM1CardData(int blockIndex, byte[] data, EmvL1CmdListener.WriteM1CardDataListener listener) {
		run(new WriteM1CardDataAction(communication, listener, blockIndex, data));
	}

	@Override
	public void addDataToM1Card(int blockIndex, byte[] data, EmvL1CmdListener.AddDataToM1CardListener listener) {
		// Same argument pattern as writeM1CardData.
		run(new AddDataToM1CardAction(communication, listener, blockIndex, data));
	}

	@Override
	public void subDataFromM1Card(int blockIndex, byte[] data, EmvL1CmdListener.SubDataFromM1CardListener listener) {
		// Same argument pattern as writeM1CardData.
		run(new SubDataFromM1CardAction(communication, listener, blockIndex, data));
	}
}

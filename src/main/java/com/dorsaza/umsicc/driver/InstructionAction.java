/*
 * Base for one device command. A subclass builds the Instruction in buildRequest, and execute
 * hands it to the communication channel. The reply comes back through processFrame, where status
 * word 0x9000 means success and any other value goes to handleErrorResponse. On success the shared
 * CurrentActionHolder is cleared and transmit parses the payload, which by default means
 * onResponse. Then the onSuccess hook that matches the listener type, fixed at construction, is
 * called. dispatchResponseData is a second switch over the same type that feeds a byte array to
 * the Data-suffixed hooks.
 */
package com.dorsaza.umsicc.driver;

import android.util.Log;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.chinaums.umsicc.api.listener.CommunicationListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener.ActiveM1CardListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener.AddDataToM1CardListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener.AuthM1CardListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener.DecryptKeyByTDMKListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener.PrintDataNotFixDataListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener.ReadM1CardDataListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener.ReadPlainPinListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener.RequestSpecialCardListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener.SubDataFromM1CardListener;
import com.chinaums.umsicc.api.listener.EmvL1CmdListener.WriteM1CardDataListener;
import com.chinaums.umsicc.api.listener.PbocParamSetListener;
import com.chinaums.umsicc.api.listener.PbocTradeListener;
import com.dorsaza.umsicc.driver.error.ErrorMessages;
import com.dorsaza.umsicc.driver.mpos.Instruction;
import com.dorsaza.umsicc.driver.mpos.MposResponse;
import com.dorsaza.umsicc.driver.mpos.util.ByteUtils;

public abstract class InstructionAction {

    /**
     * Channel that execute passes the built Instruction to.
     */
    public DeviceCommunication communication;

    /**
     * Caller's callback. It may be null, and then error callbacks are dropped and listenerType
     * stays None.
     */
    public BaseListener listener;

    /**
     * Public and not final, so a subclass can replace the tag used by logDebug.
     */
    public String logTag = "InstructionAction";

    /**
     * Set once by the constructor from the listener's runtime type and read by both dispatch
     * switches. None sends both switches to reportErrorCode(0).
     */
    protected ListenerType listenerType = ListenerType.None;

    public InstructionAction(DeviceCommunication communication,
                             BaseListener listener) {
        this.communication = communication;
        this.listener = listener;
        // With no listener, the type checks and the debug log are skipped and listenerType stays
        // None.
        if (listener == null) {
            return;
        }

        // 根据监听器的运行时类型确定回调方式
        if (listener instanceof CommunicationListener) {
            this.listenerType = ListenerType.CommunicationListenerType;
        } else if (listener instanceof EmvL1CmdListener) {
            this.listenerType = ListenerType.EmvL1CmdListenerType;
        } else if (listener instanceof PbocParamSetListener) {
            this.listenerType = ListenerType.PbocParamSetListenerType;
        } else if (listener instanceof PbocTradeListener) {
            this.listenerType = ListenerType.PbocTradeListenerType;
        } else if (listener instanceof PrintDataNotFixDataListener) {
            this.listenerType = ListenerType.PrintDataNotFixDataListenerType;
        } else if (listener instanceof RequestSpecialCardListener) {
            this.listenerType = ListenerType.RequestSpecialCardListenerType;
        } else if (listener instanceof DecryptKeyByTDMKListener) {
            this.listenerType = ListenerType.DecryptKeyByTDMKListenerType;
        } else if (listener instanceof ActiveM1CardListener) {
            this.listenerType = ListenerType.ActiveM1CardListenerType;
        } else if (listener instanceof AuthM1CardListener) {
            this.listenerType = ListenerType.AuthM1CardListenerType;
        } else if (listener instanceof ReadM1CardDataListener) {
            this.listenerType = ListenerType.ReadM1CardDataListenerType;
        } else if (listener instanceof WriteM1CardDataListener) {
            this.listenerType = ListenerType.WriteM1CardDataListenerType;
        } else if (listener instanceof AddDataToM1CardListener) {
            this.listenerType = ListenerType.AddDataToM1CardListenerType;
        } else if (listener instanceof SubDataFromM1CardListener) {
            this.listenerType = ListenerType.SubDataFromM1CardListenerType;
        } else if (listener instanceof ReadPlainPinListener) {
            this.listenerType = ListenerType.ReadPlainPinListenerType;
        }
        logDebug("mType is " + this.listenerType);
    }

    /**
     * Sends the request as soon as it is built. When the channel is LandiCommunication, this uses
     * the default command timeout, and it fails through notifyError if no handler has been started
     * yet.
     */
    public void execute() {
        Instruction inst = buildRequest();
        communication.sendInstruction(inst);
    }

    /**
     * 这边是错误回调
     * 根据错误码,输出中文提示
     *
     * @param errorCode the error code
     */
    protected void reportErrorCode(int errorCode) {
        logDebug("Return error code : " + errorCode);
        // Code 0 and any code missing from ErrorMessages both reach the listener as code 0 with
        // the generic unknown-error text, so the original value of an unmapped code is lost.
        if (errorCode == 0) {
            notifyError(0, "未知错误");
            return;
        }
        String message = ErrorMessages.getMessage(errorCode);
        if (message == null) {
            notifyError(0, "未知错误");
        } else {
            notifyError(errorCode, message);
        }
    }

    /**
     * 当前处理显示错误处理
     *
     * @param errorCode the error code
     * @param desc      the des
     */
    public void notifyError(int errorCode, String desc) {
        //当前没有执行其它操作了
        CurrentActionHolder.setCurrentAction(null);
        // The holder is cleared before the null check. It is therefore reset even when nobody
        // listens, and it is already null while onError runs.
        if (listener == null) {
            return;
        }
        listener.onError(errorCode, desc);
    }

    /**
     * 处理返回来的报文
     *
     * @param statusCode the status code
     * @param data
     */
    protected void handleErrorResponse(int statusCode, byte[] data) {
        // By default the status word itself becomes the error code and the data is ignored.
        // Subclasses can override this to read the failure payload.
        reportErrorCode(statusCode);
    }

    /**
     * 成功后的回调,由子类按需实现
     *
     * @param listener the listener
     */
    protected void onSuccessCommunication(CommunicationListener listener) {

    }

    /**
     * Each onSuccess hook is empty here. processFrame calls only the one that matches
     * listenerType, after transmit returns, so a subclass overrides just the hook for its own
     * listener.
     */
    protected void onSuccessActiveM1Card(ActiveM1CardListener listener) {

    }

    protected void onSuccessAddDataToM1Card(AddDataToM1CardListener listener) {

    }

    protected void onSuccessAuthM1Card(AuthM1CardListener listener) {

    }

    protected void onSuccessDecryptKeyByTDMK(DecryptKeyByTDMKListener listener) {

    }

    protected void onSuccessPrintDataNotFixData(PrintDataNotFixDataListener listener) {

    }

    protected void onSuccessReadM1CardData(ReadM1CardDataListener listener) {

    }

    protected void onSuccessReadPlainPin(ReadPlainPinListener listener) {

    }

    protected void onSuccessRequestSpecialCard(RequestSpecialCardListener listener) {

    }

    protected void onSuccessSubDataFromM1Card(SubDataFromM1CardListener listener) {

    }

    protected void onSuccessWriteM1CardData(WriteM1CardDataListener listener) {

    }

    protected void onSuccessEmvL1Cmd(EmvL1CmdListener listener) {

    }

    protected void onSuccessPbocParamSet(PbocParamSetListener listener) {

    }

    protected void onSuccessPbocTrade(PbocTradeListener listener) {

    }

    /**
     * 收到数据之后的后继处理.
     *
     * @param mposResponse the response
     */
    public void processFrame(MposResponse mposResponse) {
        // The status word is read from getStatusBytes at getStatusOffset. For example, a reply
        // whose status reads 0x6A80 goes to handleErrorResponse with its data, and no success hook
        // runs.
        int statusCode = ByteUtils.toInt(mposResponse.getStatusBytes(),
                mposResponse.getStatusOffset());
        if (statusCode != 0x9000) {
            handleErrorResponse(statusCode, mposResponse.getData());
            return;
        }

        // 当前没有执行其它操作了
        CurrentActionHolder.setCurrentAction(null);
        // The holder is already cleared here, so a parse failure below is reported while nothing
        // is held as current.
        byte[] responseData;
        try {
            responseData = mposResponse.getData();
            // 由子类解析返回来的报文
            transmit(responseData);
        } catch (Exception ex) {
            // Any exception from transmit or onResponse stops here: the listener gets code 0 with
            // the bad-data text, and no success hook runs.
            Log.v(logTag, "终端返回的数据错误", ex);
            notifyError(0, "终端返回的数据错误");
            return;
        }
        // Each cast below matches its case because the constructor sets a type only after the
        // matching instanceof check.
        switch (listenerType) {
            case CommunicationListenerType: {
                onSuccessCommunication((CommunicationListener) listener);
                break;
            }
            case EmvL1CmdListenerType: {
                onSuccessEmvL1Cmd((EmvL1CmdListener) listener);
                break;
            }
            case PbocParamSetListenerType: {
                onSuccessPbocParamSet((PbocParamSetListener) listener);
                break;
            }
            case PbocTradeListenerType: {
                onSuccessPbocTrade((PbocTradeListener) listener);
                break;
            }
            case PrintDataNotFixDataListenerType: {
                onSuccessPrintDataNotFixData((PrintDataNotFixDataListener) listener);
                break;
            }
            case RequestSpecialCardListenerType: {
                onSuccessRequestSpecialCard((RequestSpecialCardListener) listener);
                break;
            }
            case DecryptKeyByTDMKListenerType: {
                onSuccessDecryptKeyByTDMK((DecryptKeyByTDMKListener) listener);
                break;
            }
            case ActiveM1CardListenerType: {
                onSuccessActiveM1Card((ActiveM1CardListener) listener);
                break;
            }
            case AuthM1CardListenerType: {
                onSuccessAuthM1Card((AuthM1CardListener) listener);
                break;
            }
            case ReadM1CardDataListenerType: {
                onSuccessReadM1CardData((ReadM1CardDataListener) listener);
                break;
            }
            case WriteM1CardDataListenerType: {
                onSuccessWriteM1CardData((WriteM1CardDataListener) listener);
                break;
            }
            case AddDataToM1CardListenerType: {
                onSuccessAddDataToM1Card((AddDataToM1CardListener) listener);
                break;
            }
            case SubDataFromM1CardListenerType: {
                onSuccessSubDataFromM1Card((SubDataFromM1CardListener) listener);
                break;
            }
            case ReadPlainPinListenerType: {
                onSuccessReadPlainPin((ReadPlainPinListener) listener);
                break;
            }
            default: {
                // None ends here. A listener of an unmatched type gets onError(0, unknown error),
                // while a null listener only has the holder cleared.
                reportErrorCode(0);
            }
        }
    }

    protected void logDebug(String msg) {
        Log.d(logTag, msg);
    }

    /**
     * 解析返回的报文
     *
     * @param payloadData the payload data
     */
    public void transmit(byte[] payloadData) {
        // By default the whole payload is passed to onResponse. Actions that parse the reply
        // themselves can override transmit instead.
        onResponse(payloadData);
    }

    /**
     * The reply's data, for the actions that parse it here rather than in transmit.
     *
     * @param response the data before the status word
     */
    public void onResponse(byte[] response) {
    }

    /**
     * 这边没有实际的返回,如果具体的执行,则会调用相关接口
     *
     * @param data the data
     */
    protected void onSuccessCommunicationData(byte[] data,
                                              CommunicationListener listener) {

    }

    /**
     * The Data-suffixed hooks mirror the onSuccess ones but also take a byte array. They are
     * reached only through dispatchResponseData and never from processFrame.
     */
    protected void onSuccessActiveM1CardData(byte[] data,
                                             ActiveM1CardListener listener) {

    }

    protected void onSuccessAddDataToM1CardData(byte[] data,
                                                AddDataToM1CardListener listener) {

    }

    protected void onSuccessAuthM1CardData(byte[] data,
                                           AuthM1CardListener listener) {

    }

    protected void onSuccessDecryptKeyByTDMKData(byte[] data,
                                                 DecryptKeyByTDMKListener listener) {

    }

    protected void onSuccessPrintDataNotFixDataData(byte[] data,
                                                    PrintDataNotFixDataListener listener) {

    }

    protected void onSuccessReadM1CardDataData(byte[] data,
                                               ReadM1CardDataListener listener) {

    }

    protected void onSuccessReadPlainPinData(byte[] data,
                                             ReadPlainPinListener listener) {

    }

    protected void onSuccessRequestSpecialCardData(byte[] data,
                                                   RequestSpecialCardListener listener) {

    }

    protected void onSuccessSubDataFromM1CardData(byte[] data,
                                                  SubDataFromM1CardListener listener) {

    }

    protected void onSuccessWriteM1CardDataData(byte[] data,
                                                WriteM1CardDataListener listener) {

    }

    protected void onSuccessEmvL1CmdData(byte[] data, EmvL1CmdListener listener) {

    }

    protected void onSuccessPbocParamSetData(byte[] data,
                                             PbocParamSetListener listener) {

    }

    protected void onSuccessPbocTradeData(byte[] data,
                                          PbocTradeListener listener) {

    }

    /**
     * 构建要发送的指令.
     *
     * @return the instruction
     */
    protected abstract Instruction buildRequest();

    /**
     * 数据解析完成,dispatch到另外一个函数上面.
     *
     * @param ibtIso8583DataObj the data obj
     */
    public void dispatchResponseData(byte[] ibtIso8583DataObj) {
        // Same type switch as processFrame, but it calls the Data-suffixed hooks with the given
        // array. It leaves the holder alone except on the None path, where reportErrorCode(0)
        // clears it.
        switch (listenerType) {
            case CommunicationListenerType: {
                onSuccessCommunicationData(ibtIso8583DataObj,
                        (CommunicationListener) listener);
                break;
            }
            case EmvL1CmdListenerType: {
                onSuccessEmvL1CmdData(ibtIso8583DataObj, (EmvL1CmdListener) listener);
                break;
            }
            case PbocParamSetListenerType: {
                onSuccessPbocParamSetData(ibtIso8583DataObj,
                        (PbocParamSetListener) listener);
                break;
            }
            case PbocTradeListenerType: {
                onSuccessPbocTradeData(ibtIso8583DataObj,
                        (PbocTradeListener) listener);
                break;
            }
            case PrintDataNotFixDataListenerType: {
                onSuccessPrintDataNotFixDataData(ibtIso8583DataObj,
                        (PrintDataNotFixDataListener) listener);
                break;
            }
            case RequestSpecialCardListenerType: {
                onSuccessRequestSpecialCardData(ibtIso8583DataObj,
                        (RequestSpecialCardListener) listener);
                break;
            }
            case DecryptKeyByTDMKListenerType: {
                onSuccessDecryptKeyByTDMKData(ibtIso8583DataObj,
                        (DecryptKeyByTDMKListener) listener);
                break;
            }
            case ActiveM1CardListenerType: {
                onSuccessActiveM1CardData(ibtIso8583DataObj,
                        (ActiveM1CardListener) listener);
                break;
            }
            case AuthM1CardListenerType: {
                onSuccessAuthM1CardData(ibtIso8583DataObj,
                        (AuthM1CardListener) listener);
                break;
            }
            case ReadM1CardDataListenerType: {
                onSuccessReadM1CardDataData(ibtIso8583DataObj,
                        (ReadM1CardDataListener) listener);
                break;
            }
            case WriteM1CardDataListenerType: {
                onSuccessWriteM1CardDataData(ibtIso8583DataObj,
                        (WriteM1CardDataListener) listener);
                break;
            }
            case AddDataToM1CardListenerType: {
                onSuccessAddDataToM1CardData(ibtIso8583DataObj,
                        (AddDataToM1CardListener) listener);
                break;
            }
            case SubDataFromM1CardListenerType: {
                onSuccessSubDataFromM1CardData(ibtIso8583DataObj,
                        (SubDataFromM1CardListener) listener);
                break;
            }
            case ReadPlainPinListenerType: {
                onSuccessReadPlainPinData(ibtIso8583DataObj,
                        (ReadPlainPinListener) listener);
                break;
            }
            default: {
                reportErrorCode(0);
            }
        }
    }
}

/*
 * Tags which listener interface an action's callback matched. None stands for a null or unmatched
 * listener, and InstructionAction switches on the tag to reach the right typed hook.
 */
package com.dorsaza.umsicc.driver;

// 对应每一个Listener类型
enum ListenerType {
    None,
    CommunicationListenerType,
    EmvL1CmdListenerType,
    PbocParamSetListenerType,
    PbocTradeListenerType,
    PrintDataNotFixDataListenerType,
    RequestSpecialCardListenerType,
    DecryptKeyByTDMKListenerType,
    ActiveM1CardListenerType,
    AuthM1CardListenerType,
    ReadM1CardDataListenerType,
    WriteM1CardDataListenerType,
    AddDataToM1CardListenerType,
    SubDataFromM1CardListenerType,
    ReadPlainPinListenerType;

}

// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): the reader modules.
package com.newland.mtype;

public enum ModuleType {
    COMMON_CARDREADER, COMMON_DEVICEMANAGER, COMMON_EMV, COMMON_ICCARD, COMMON_KEYBOARD, COMMON_LCD, COMMON_NCCARD,
    COMMON_PININPUT, COMMON_PRINTER, COMMON_QPBOC, COMMON_RFCARD, COMMON_SECURITY, COMMON_STORE, COMMON_SWIPER
}

// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): callbacks of an EMV (contact IC) transaction.
package com.newland.mtype.module.common.emv;

public interface EmvControllerListener {

    void onRequestSelectApplication(EmvTransController controller, EmvTransInfo info) throws Exception;

    void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo info) throws Exception;

    void onRequestPinEntry(EmvTransController controller, EmvTransInfo info) throws Exception;

    void onRequestOnline(EmvTransController controller, EmvTransInfo info) throws Exception;

    void onFallback(EmvTransInfo info) throws Exception;

    void onEmvFinished(boolean success, EmvTransInfo info, boolean online) throws Exception;

    void onError(EmvTransController controller, Exception e);
}

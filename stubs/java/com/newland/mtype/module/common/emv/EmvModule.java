// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): EMV parameters (AID, CA keys) and transactions.
package com.newland.mtype.module.common.emv;

import com.newland.mtype.Module;

public interface EmvModule extends Module {

    boolean hasAid();

    boolean hasRid();

    void clearAllAID();

    void addAID(byte[] aid);

    void deleteAID(byte[] aid);

    void clearAllCAPublicKey(byte[] rid);

    void addCAPublicKey(byte[] rid, CAPublicKey key);

    void delRid(byte[] rid);

    byte[] getLastTransactionInfo(InfoType type);

    EmvTransController getEmvTransController(EmvControllerListener listener);
}

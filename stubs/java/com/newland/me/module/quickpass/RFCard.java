// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): M1 contactless card access.
package com.newland.me.module.quickpass;

import com.newland.mtype.Module;
import com.newland.mtype.module.common.quickpass.QPCardType;
import com.newland.mtype.module.common.quickpass.QPKeyMode;
import com.newland.mtype.module.common.quickpass.QPResult;

public interface RFCard extends Module {

    QPResult powerOn(QPCardType type, int timeout);

    void powerOff(int timeout);

    void authenticateByExtendKey(QPKeyMode mode, byte[] serialNo, int block, byte[] key);

    byte[] readDataBlock(int block);
}

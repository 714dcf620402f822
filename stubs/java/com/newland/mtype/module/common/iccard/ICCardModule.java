// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): contact card power and APDU.
package com.newland.mtype.module.common.iccard;

import com.newland.mtype.Module;

import java.util.concurrent.TimeUnit;

public interface ICCardModule extends Module {

    byte[] powerOn(ICCardSlot slot, int cardType);

    void powerOff(ICCardSlot slot, ICCardType cardType);

    byte[] call(ICCardSlot slot, ICCardType cardType, byte[] apdu, long timeout, TimeUnit unit);
}

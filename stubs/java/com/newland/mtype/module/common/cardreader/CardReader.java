// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): opens the swiper / IC / contactless readers and waits for a card.
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;

import java.util.concurrent.TimeUnit;

public interface CardReader extends Module {

    void openCardReader(ModuleType[] readers, long timeout, TimeUnit unit, String showMsg,
                        DeviceEventListener<OpenCardReaderEvent> listener);

    void closeCardReader();

    void cancelCardRead();
}

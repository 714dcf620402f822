// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): contactless (qPBOC) transactions.
package com.newland.mtype.module.common.emv;

import com.newland.mtype.Module;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

public interface QPBOCModule extends Module {

    EmvTransInfo startQPBOCByUMS1(int processCode, BigDecimal amount, byte[] processData, int timeout, TimeUnit unit,
                                  String orderId, String identifier, boolean isOnline);
}

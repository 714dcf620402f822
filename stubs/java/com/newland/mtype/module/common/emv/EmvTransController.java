// Stand-in for the Newland ME SDK (card-reader vendor SDK, served by no registry): runs one EMV transaction.
package com.newland.mtype.module.common.emv;

import java.math.BigDecimal;

public interface EmvTransController {

    void startEmvUMS(int processCode, int transType, BigDecimal amount, String orderId, String identifier,
                     boolean forceOnline, byte[] processData);

    void secondIssuance(SecondIssuanceRequest request);

    void finishEmv();

    void cancelEmv();
}

/*
 * Final step of the PBOC trade chain. It runs a ContinueTradeAction and hands the device reply to
 * the owner's processResponse, which parses and reports it.
 */
package com.dorsaza.umsicc.driver.action;

class PbocResponseStep extends BaseAction {

    final PbocTradeAction owner;

    public PbocResponseStep(PbocTradeAction owner, int verifyTipe, int tag1, String amount) {
        super(new ContinueTradeAction(owner.communication, owner.listener, verifyTipe, tag1, amount));
        this.owner = owner;
    }

    @Override
    public void onResponse(byte[] data) {
        owner.processResponse(data, (ContinueTradeAction) driver);
    }
}

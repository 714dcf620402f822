/*
 * Step of the PBOC trade chain that selects one AID through a FinalSelectAidAction and, on any
 * success response, installs and runs a VerifyTypeStep on the owner.
 */
package com.dorsaza.umsicc.driver.action;

class AidSelectStep extends BaseAction {

    final PbocTradeAction owner;

    // 选择AID
    public AidSelectStep(PbocTradeAction owner, String aid) {
        super(new FinalSelectAidAction(owner.communication, owner.listener, aid));
        this.owner = owner;
    }

    @Override
    public void onResponse(byte[] data) {
        owner.currentStep = new VerifyTypeStep(owner);
        owner.currentStep.execute();
    }
}

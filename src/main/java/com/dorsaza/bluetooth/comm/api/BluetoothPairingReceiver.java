/*
 * Handles pairing-request and bond-state broadcasts for a single device on behalf of a
 * BluetoothCommManager2, whose fields serve as state shared with the manager. Broadcasts for any
 * device other than the static BluetoothCommManager2.btDeviceCmp are dropped. On a pairing request
 * it marks the manager as pairing and answers through ClsUtils with either the manager's userPin
 * or a PIN taken from the device name, picked by the pairing variant. On bond-state changes it
 * retries createBond up to a limit, or opens setupBondCondition so a thread blocked on it can go
 * on.
 */
package com.dorsaza.bluetooth.comm.api;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BluetoothPairingReceiver extends BroadcastReceiver {

    /**
     * Owner whose flags (pairing, needSetPin, defaultNeedSetPin, isBreakOpenProcess,
     * createBondCount), targetDevice and setupBondCondition this receiver reads and updates from
     * the broadcast callback.
     */
    final BluetoothCommManager2 manager;

    BluetoothPairingReceiver(BluetoothCommManager2 parent){
        this.manager = parent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothLog.error("BluetoothCommManager_raw", "receive PairingRequest Broadcast:" + intent.getAction());
        BluetoothDevice device = intent
                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        {
            // A broadcast without a device extra cannot be matched against the target, so it is
            // ignored before the action is looked at.
            if(device == null){
                BluetoothLog.warn("BluetoothCommManager_raw","device is null");
                return;
            }
            else{
                BluetoothLog.error("BluetoothCommManager_raw","BluetoothDevice="+device);
                BluetoothLog.error("BluetoothCommManager_raw","btDeviceCmp="+BluetoothCommManager2.btDeviceCmp);
                //只处理当前正在配对的设备。
                if(!BluetoothCommManager2.btDeviceCmp.equals(device)){
                    BluetoothLog.error("BluetoothCommManager_raw","BluetoothDevice is not equal last,exit");
                    return;
                }
                else{
                    BluetoothLog.warn("BluetoothCommManager_raw","BluetoothDevice equal last,coutinue...");
                }
            }
        }

        // The action is checked only after the device filter, so both branches below act on the
        // target device alone; any other action passes through and does nothing.
        if (intent.getAction().equals(
                BluetoothDevice.ACTION_PAIRING_REQUEST)) {
            BluetoothLog.warn("BluetoothCommManager_raw","PairingRequest");
            // Set before answering so that a later BOND_NONE change sees that a request already
            // arrived and does not start bonding again.
            manager.pairing = true;

            // Integer.MIN_VALUE marks a missing variant extra; it matches no branch below and ends
            // at the incorrect pairing type log.
            int mPairType = intent.getIntExtra(
                    BluetoothDevice.EXTRA_PAIRING_VARIANT,
                    Integer.MIN_VALUE);

            BluetoothLog.warn("BluetoothCommManager_raw","Pair type="+mPairType);

            try {
                // A user-supplied PIN takes precedence over the name-derived default; if neither
                // flag is set the request is left unanswered by this receiver.
                if(manager.needSetPin) {
                    String pin = manager.userPin;
                    BluetoothLog.warn("BluetoothCommManager_raw","needSetpin=true--user ready setpin");

                    // Each handled variant returns at once, so only a variant matching none of
                    // these branches reaches the log after the chain; the passkey confirmation
                    // variant and variant 4 return without any ClsUtils call.
                    if(mPairType == BluetoothDevice.PAIRING_VARIANT_PIN){
                        if(!ClsUtils.setPin(device.getClass(), device, pin))
                            BluetoothLog.error("BluetoothCommManager_raw","setPin fail");
                        return;
                    } else if (mPairType == 1){
                        if(!ClsUtils.setPasskey(device.getClass(), device, pin))
                            BluetoothLog.error("BluetoothCommManager_raw","setPasskey fail");
                        return;
                    } else if(mPairType  == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
                        // The user compares the passkey in the system's pairing dialog.
                        return;
                    } else if(mPairType == 3){
                        if(!ClsUtils.setPairingConfirmation(device.getClass(), device, true))
                            BluetoothLog.error("BluetoothCommManager_raw","setPairingConfirmation fail");
                        return;
                    } else if(mPairType  == 4) {
                        return;
                    } else if(mPairType  == 5) {
                        if(!ClsUtils.setRemoteOutOfBandData(device.getClass(), device, pin))
                            BluetoothLog.error("BluetoothCommManager_raw","setRemoteOutOfBandData fail");
                        return;
                    }
                } else if(manager.defaultNeedSetPin){
                    // The default PIN is the last four characters of the device name, e.g. a name
                    // ending in "1234" gives "1234"; a null name or one shorter than four
                    // characters throws, and the catch below logs it as a pairing failure.
                    String pin = device.getName().substring(device.getName().length() - 4);
                    BluetoothLog.warn("BluetoothCommManager_raw","defaultNeedSetpin=true--ready setpin");
                    if(mPairType  == BluetoothDevice.PAIRING_VARIANT_PIN) {
                        if(!ClsUtils.setPin(device.getClass(), device, pin))
                            BluetoothLog.error("BluetoothCommManager_raw","setPin fail");
                        return;
                    } else if (mPairType == 1){
                        if(!ClsUtils.setPasskey(device.getClass(), device, pin))
                            BluetoothLog.error("BluetoothCommManager_raw","setPasskey fail");
                        return;
                    } else if(mPairType  == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
                        // The user compares the passkey in the system's pairing dialog.
                        return;
                    } else if(mPairType == 3){
                        if(!ClsUtils.setPairingConfirmation(device.getClass(), device, true))
                            BluetoothLog.error("BluetoothCommManager_raw","setPairingConfirmation fail");
                        return;
                    } else if(mPairType  == 4) {
                        return;
                    } else if(mPairType  == 5) {
                        if(!ClsUtils.setRemoteOutOfBandData(device.getClass(), device, pin))
                            BluetoothLog.error("BluetoothCommManager_raw","setRemoteOutOfBandData fail");
                        return;
                    }
                } else {
                    BluetoothLog.warn("BluetoothCommManager_raw","defaultNeedSetpin=false--not setpin");
                    return;
                }
                // Reached only when needSetPin or defaultNeedSetPin is true and the variant
                // matched none of the branches.
                BluetoothLog.error("BluetoothCommManager_raw","Incorrect pairing type received");

            }catch (Exception e) {
                // Any exception from the ClsUtils calls or from deriving the PIN lands here, and
                // the request goes unanswered by this receiver.
                BluetoothLog.warn("BluetoothCommManager_raw","PAIRING failed");
                e.printStackTrace();
            }
        } else if (intent.getAction().equals(
                BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            // The bond state is read from the device object at handling time, not from an extra in
            // the intent.
            BluetoothLog.warn("BluetoothCommManager_raw","ACTION_BOND_STATE_CHANGED--device.getBondState()="+device.getBondState());
            switch(device.getBondState()) {
                case BluetoothDevice.BOND_NONE:
                    BluetoothLog.warn("BluetoothCommManager_raw","BOND_NONE--no bonded");
                    // With isBreakOpenProcess set, a bond that falls back to BOND_NONE is never
                    // retried; the waiting thread is released if a condition exists.
                    if(manager.isBreakOpenProcess){
                        BluetoothLog.warn("BluetoothCommManager_raw","BOND_NONE--no bonded--isBreakOpenProcess="+
                                manager.isBreakOpenProcess);
                        if(manager.setupBondCondition == null)
                            return;
                    }else{
                        BluetoothLog.warn("BluetoothCommManager_raw","BOND_NONE--no bonded--isBreakOpenProcess="+
                                manager.isBreakOpenProcess);
                        //稍等片刻，再判断是否正在配对。
                        try {
                            // Blocks the thread delivering this broadcast for one second, giving a
                            // pairing request that arrives right after this change the chance to
                            // set manager.pairing first.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        BluetoothLog.warn("BluetoothCommManager_raw","BOND_NONE--no bonded--pairing="+manager.pairing);
                        if(!manager.pairing){
                            BluetoothLog.warn("BluetoothCommManager_raw","BOND_NONE--no bonded--creatBondCount="+manager.createBondCount);
                            // Retries bonding while createBondCount is below 6; each retry returns
                            // without opening the condition, so the waiting thread stays blocked
                            // until a later bond-state change.
                            if(manager.createBondCount < 6) {
                                try {
                                    BluetoothLog.warn("BluetoothCommManager_raw","BOND_NONE--no bonded--createBond again...");
                                    manager.createBondCount +=1;
                                    // The retry targets manager.targetDevice, not the device taken
                                    // from the intent.
                                    if(!ClsUtils.createBond(manager.targetDevice.getClass(), manager.targetDevice))
                                        BluetoothLog.error("BluetoothCommManager_raw","ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    BluetoothLog.error("BluetoothCommManager_raw","BOND_NONE--no bonded--ClsUtils.createBond Exception e");
                                }
                                return;
                            }
                            // Once the retries are used up, control falls through to open the
                            // condition, releasing the waiter with the device still unbonded.
                            if(manager.setupBondCondition == null)
                                return;
                        }else{
                            BluetoothLog.warn("BluetoothCommManager_raw","BOND_NONE--no bonded--pairing, no createBond again");
                            if(manager.setupBondCondition == null)
                                return;
                        }
                    }
                    // Shared release point for BOND_NONE, reached when retries are exhausted, when
                    // pairing was in progress, or when isBreakOpenProcess is set, and in each case
                    // only if a condition exists.
                    manager.setupBondCondition.open();
                    BluetoothLog.warn("BluetoothCommManager_raw","BOND_NONE--mSetupBondCondition.open");
                    break;
                // BOND_BONDING only logs; the waiting thread stays blocked.
                case BluetoothDevice.BOND_BONDING:
                    BluetoothLog.warn("BluetoothCommManager_raw","BOND_BONDING--is bonding......");
                    break;
                case BluetoothDevice.BOND_BONDED:
                    BluetoothLog.warn("BluetoothCommManager_raw","BOND_BONDED--finish bonding");
                    // Opening here is the same signal as on BOND_NONE, so the outcome is carried
                    // only by the device's bond state, not by the condition.
                    if(manager.setupBondCondition != null) {
                        manager.setupBondCondition.open();
                        BluetoothLog.warn("BluetoothCommManager_raw","BOND_BONDED--mSetupBondCondition.open");
                    }
                    break;
            }
        }
    }
}

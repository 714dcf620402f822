/*
 * Handles pairing-request and bond-state broadcasts for the device held in
 * BluetoothCommManagerNoAck.connectedDevice and ignores those for any other device. On a pairing
 * request it answers with a secret code, either the manager's setpin or the last four characters
 * of the device name, through the ClsUtils call that matches the pairing variant. On a bond-state
 * change it copies the state into the manager's bondState. When bonding ends it signals
 * setupBondCondition, or it retries createBond on bondDevice. It reads and writes the manager's
 * flags and counters directly, so they are state shared with the manager.
 */
package com.dorsaza.bluetooth.comm.api;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds no state of its own; every decision reads or updates fields of the manager passed to the
 * constructor.
 */
class PairingRequestReceiver2 extends BroadcastReceiver {

    private static final String TAG = "BluetoothCommManager_noAck";

    /**
     * Source of needSetpin, setpin, defaultNeedSetpin, breakOpenProcess, the retry counter and the
     * condition this receiver writes back to.
     */
    final BluetoothCommManagerNoAck manager;

    PairingRequestReceiver2(BluetoothCommManagerNoAck manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice btDeviceCmp;
        BluetoothLog.error(TAG, "receive PairingRequest Broadcast:" + intent.getAction());
        // A broadcast without EXTRA_DEVICE cannot be matched to the tracked device, so it is
        // dropped below.
        btDeviceCmp = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (btDeviceCmp == null) {
            BluetoothLog.warn(TAG, "device is null");
            return;
        }
        BluetoothLog.error(TAG, "BluetoothDevice=" + btDeviceCmp);
        BluetoothLog.error(TAG, "btDeviceCmp=" + BluetoothCommManagerNoAck.connectedDevice);
        // Compares against the static connectedDevice rather than a field of manager, so pairing
        // and bond events from other devices never touch the manager's state.
        if (!BluetoothCommManagerNoAck.connectedDevice.equals(btDeviceCmp)) {
            BluetoothLog.error(TAG, "BluetoothDevice is not equal last,exit");
            return;
        } else {
            BluetoothLog.warn(TAG, "BluetoothDevice equal last,coutinue...");
        }
        if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
            BluetoothLog.warn(TAG, "PairingRequest");
            // Records that the system asked for pairing; a later BOND_NONE reads this flag to
            // decide between retrying createBond and giving up, and nothing in this class clears
            // it.
            manager.pairingInProgress = true;

            // Defaults to BluetoothDevice.ERROR when the extra is absent, which matches none of
            // the variant checks and ends at the "Incorrect pairing type" log.
            int pin = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);

            BluetoothLog.warn(TAG, "Pair type=" + pin);
            String secretCode;
            try {
                // An explicit code from the manager takes priority; otherwise the code comes from
                // the device name, and if defaultNeedSetpin is also false the request is left to
                // the system dialog.
                if (manager.needSetpin) {
                    secretCode = manager.setpin;
                    BluetoothLog.warn(TAG, "needSetpin=true--user ready setpin");

                    if (pin == BluetoothDevice.PAIRING_VARIANT_PIN) {
                        // Each ClsUtils call returns a boolean; true ends handling quietly and
                        // false is only logged, with no retry.
                        if (ClsUtils.setPin(btDeviceCmp.getClass(), btDeviceCmp, secretCode))
                            return;
                        BluetoothLog.error(TAG, "setPin fail");
                        return;
                    }

                    // The raw variant values 1, 3, 4 and 5 are compared as literals, and each
                    // branch picks the ClsUtils call used with that value.
                    if (pin == 1) {
                        if (ClsUtils.setPasskey(btDeviceCmp.getClass(), btDeviceCmp, secretCode))
                            return;
                        BluetoothLog.error(TAG, "setPasskey fail");
                        return;
                    }

                    if (pin == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
                        // The user compares the passkey in the system's pairing dialog.
                        return;
                    }

                    if (pin == 3) {
                        if (ClsUtils.setPairingConfirmation(btDeviceCmp.getClass(), btDeviceCmp, true))
                            return;
                        BluetoothLog.error(TAG, "setPairingConfirmation fail");
                        return;
                    }

                    if (pin == 4) {
                        // Do nothing
                        return;
                    }

                    if (pin == 5) {
                        if (ClsUtils.setRemoteOutOfBandData(btDeviceCmp.getClass(), btDeviceCmp, secretCode))
                            return;
                        BluetoothLog.error(TAG, "setRemoteOutOfBandData fail");
                        return;
                    }
                } else {
                    if (manager.defaultNeedSetpin) {
                        // Takes the last four characters of the device name, so "ABC1234" yields
                        // "1234". A name shorter than four characters makes substring throw, and a
                        // null name throws too; the catch below logs either as "PAIRING failed".
                        secretCode = btDeviceCmp.getName().substring(btDeviceCmp.getName().length() - 4);
                        BluetoothLog.warn(TAG, "defaultNeedSetpin=true--ready setpin");
                    } else {
                        BluetoothLog.warn(TAG, "defaultNeedSetpin=false--not setpin");
                        return;
                    }

                    // The same variant dispatch as the needSetpin branch, only with the
                    // name-derived code.
                    if (pin == BluetoothDevice.PAIRING_VARIANT_PIN) {
                        if (ClsUtils.setPin(btDeviceCmp.getClass(), btDeviceCmp, secretCode))
                            return;
                        BluetoothLog.error(TAG, "setPin fail");
                        return;
                    }

                    if (pin == 1) {
                        if (ClsUtils.setPasskey(btDeviceCmp.getClass(), btDeviceCmp, secretCode))
                            return;
                        BluetoothLog.error(TAG, "setPasskey fail");
                        return;
                    }

                    if (pin == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
                        // The user compares the passkey in the system's pairing dialog.
                        return;
                    }

                    if (pin == 3) {
                        if (ClsUtils.setPairingConfirmation(btDeviceCmp.getClass(), btDeviceCmp, true))
                            return;
                        BluetoothLog.error(TAG, "setPairingConfirmation fail");
                        return;
                    }

                    if (pin == 4) {
                        // Do nothing
                        return;
                    }

                    if (pin == 5) {
                        if (ClsUtils.setRemoteOutOfBandData(btDeviceCmp.getClass(), btDeviceCmp, secretCode))
                            return;
                        BluetoothLog.error(TAG, "setRemoteOutOfBandData fail");
                        return;
                    }
                }
                // Reached only when the variant matched none of the checked values, since every
                // matched branch returns.
                BluetoothLog.error(TAG, "Incorrect pairing type received");
            } catch (Exception e) {
                BluetoothLog.warn(TAG, "PAIRING failed");
                e.printStackTrace();

            }
        } else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            BluetoothLog.warn(TAG, "ACTION_BOND_STATE_CHANGED--device.getBondState()=" + btDeviceCmp.getBondState());

            switch (btDeviceCmp.getBondState()) {
                // BOND_NONE is where the retry logic lives: the bond either failed or was removed.
                case BluetoothDevice.BOND_NONE:
                    BluetoothLog.warn(TAG, "BOND_NONE--no bonded");
                    manager.bondState = BluetoothDevice.BOND_NONE;
                    // With breakOpenProcess set, a dropped bond releases the waiter at once and no
                    // createBond retry is made.
                    if (manager.breakOpenProcess) {
                        BluetoothLog.warn(TAG, "BOND_NONE--no bonded--isBreakOpenProcess=" + manager.breakOpenProcess);
                        if (manager.setupBondCondition != null) {
                            manager.setupBondCondition.open();
                            BluetoothLog.warn(TAG, "BOND_NONE--mSetupBondCondition.open");
                        }
                    } else {
                        BluetoothLog.warn(TAG, "BOND_NONE--no bonded--isBreakOpenProcess=" + manager.breakOpenProcess);

                        try {
                            // Waits one second before reading pairingInProgress and deciding
                            // whether to retry.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        BluetoothLog.warn(TAG, "BOND_NONE--no bonded--pairing=" + manager.pairingInProgress);
                        if (!manager.pairingInProgress) {
                            BluetoothLog.warn(TAG, "BOND_NONE--no bonded--creatBondCount=" + manager.createBondCount);
                            // Caps retries: each retry increments createBondCount before calling
                            // createBond, so a count starting at 0 allows six retries (0 through
                            // 5); at 6 the waiter is released instead.
                            if (manager.createBondCount < 6) {
                                try {

                                    BluetoothLog.warn(TAG, "BOND_NONE--no bonded--createBond again...");
                                    manager.createBondCount += 1;
                                    // Retries on manager.bondDevice, not on the device from the
                                    // broadcast, although only broadcasts for connectedDevice
                                    // reach this point.
                                    if (!ClsUtils.createBond(manager.bondDevice.getClass(), manager.bondDevice)) {
                                        BluetoothLog.error(TAG, "ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    BluetoothLog.error(TAG, "BOND_NONE--no bonded--ClsUtils.createBond Exception e");
                                }
                            } else {
                                if (manager.setupBondCondition != null) {
                                    manager.setupBondCondition.open();
                                    BluetoothLog.warn(TAG, "BOND_NONE--mSetupBondCondition.open");
                                }
                            }
                        } else {
                            // A pairing request was already seen, so the bond failing after it
                            // ends the wait rather than starting another attempt.
                            BluetoothLog.warn(TAG, "BOND_NONE--no bonded--pairing, no createBond again");
                            if (manager.setupBondCondition != null) {
                                manager.setupBondCondition.open();
                                BluetoothLog.warn(TAG, "BOND_NONE--mSetupBondCondition.open");
                            }
                        }
                    }
                    break;
                case BluetoothDevice.BOND_BONDING:
                    BluetoothLog.warn(TAG, "BOND_BONDING--is bonding......");
                    // Bonding still in progress only updates bondState; the waiter is not
                    // signalled.
                    manager.bondState = BluetoothDevice.BOND_BONDING;
                    break;
                case BluetoothDevice.BOND_BONDED:
                    BluetoothLog.warn(TAG, "BOND_BONDED--finish bonding");
                    manager.bondState = BluetoothDevice.BOND_BONDED;
                    // A completed bond always releases whatever is waiting on setupBondCondition,
                    // whatever the retry count or flags.
                    if (manager.setupBondCondition != null) {
                        manager.setupBondCondition.open();
                        BluetoothLog.warn(TAG, "BOND_BONDED--mSetupBondCondition.open");
                    }
                    break;
            }
        }
    }
}

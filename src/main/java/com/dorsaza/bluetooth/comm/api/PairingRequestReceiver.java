/*
 * Answers Bluetooth pairing requests automatically and tracks bond progress for one target device,
 * sharing state with a BluetoothManager instance and its static fields. A broadcast is acted on
 * only when its device extra equals the static BluetoothManager.btDeviceCmp. A pairing request
 * sets manager.pairing, hands any passkey to a callback thread, then replies through ClsUtils with
 * a PIN, passkey, confirmation or out-of-band data. Bond-state changes record manager.bondState,
 * may retry createBond on manager.bondingDevice after a lost bond, and open
 * manager.mSetupBondCondition when bonding ends or retrying stops.
 */
package com.dorsaza.bluetooth.comm.api;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PairingRequestReceiver extends BroadcastReceiver {
    /**
     * Shared manager whose fields (pairing, needSetpin, userPin, bondState, createBondCount,
     * mSetupBondCondition) this receiver both reads and writes.
     */
    final BluetoothManager manager;

    PairingRequestReceiver(BluetoothManager manager) {
        super();
        this.manager = manager;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        int type;
        BluetoothLog.error("BluetoothCommManager", "receive PairingRequest Broadcast:" + intent.getAction());
        // The key is Android's BluetoothDevice.EXTRA_DEVICE; a broadcast without it is dropped
        // before any state changes.
        BluetoothDevice btDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
        if (btDevice == null) {
            BluetoothLog.warn("BluetoothCommManager", "device is null");
            return;
        }
        BluetoothLog.error("BluetoothCommManager", "BluetoothDevice=" + btDevice);
        BluetoothLog.error("BluetoothCommManager", "btDeviceCmp=" + BluetoothManager.btDeviceCmp);
        // btDeviceCmp is the single device being paired; when it is null every broadcast is
        // ignored, and any other device is ignored too.
        if (BluetoothManager.btDeviceCmp == null) {
            BluetoothLog.error("BluetoothCommManager", "btDeviceCmp==null,user close, so exit");
            return;
        } else if (!BluetoothManager.btDeviceCmp.equals(btDevice)) {
            BluetoothLog.error("BluetoothCommManager", "BluetoothDevice is not equal last,exit");
            return;
        } else {
            BluetoothLog.warn("BluetoothCommManager", "BluetoothDevice equal last,coutinue...");
            if (intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
                String strError;
                BluetoothLog.warn("BluetoothCommManager", "PairingRequest");
                // Set before replying so that a later BOND_NONE broadcast sees pairing was
                // attempted and does not call createBond again.
                manager.pairing = true;
                // Integer.MIN_VALUE marks a missing extra; it matches none of the variants 0 to 5,
                // so on the PIN paths it ends in "Incorrect pairing type received".
                int pair = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_VARIANT", Integer.MIN_VALUE);
                BluetoothLog.warn("BluetoothCommManager", "Pair type=" + pair);
                // Only variants 2 and 4 forward a passkey to the registered callback; both still
                // continue into the reply block below, where they return without sending anything.
                if (pair == 2 || pair == 4) {
                    int passkey = intent.getIntExtra("android.bluetooth.device.extra.PASSKEY", Integer.MIN_VALUE);
                    if (passkey != Integer.MIN_VALUE) {
                        BluetoothLog.warn("BluetoothCommManager", "strPasskey received");
                        if (BluetoothManager.passkeyCb != null) {
                            // The passkey is stored in the static field first and the thread
                            // started after, and only when a callback is registered.
                            BluetoothManager.mPassKey = passkey;
                            new PasskeyCallbackThreadB(this).start();
                        } else {
                            BluetoothLog.warn("BluetoothCommManager", "passkeyCb=null");
                        }
                    } else {
                        BluetoothLog.warn("BluetoothCommManager", "android.bluetooth.device.extra.PASSKEY--Invalid ConfirmationPasskey received");
                        // Fallback to the PAIRING_KEY extra when PASSKEY is absent; a value found
                        // here is handed to PasskeyCallbackThread rather than
                        // PasskeyCallbackThreadB.
                        passkey = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_KEY", Integer.MIN_VALUE);
                        if (passkey == Integer.MIN_VALUE) {
                            BluetoothLog.warn("BluetoothCommManager", "android.bluetooth.device.extra.PAIRING_KEY--Invalid ConfirmationPasskey received");
                        } else {
                            BluetoothLog.warn("BluetoothCommManager", "strPasskey received");
                            if (BluetoothManager.passkeyCb != null) {
                                BluetoothManager.mPassKey = passkey;
                                new PasskeyCallbackThread(this).start();
                            } else {
                                BluetoothLog.warn("BluetoothCommManager", "passkeyCb=null");
                            }
                        }
                    }
                }
                // Covers the ClsUtils calls and the device-name lookup; any exception from them is
                // logged as "PAIRING failed" and onReceive ends.
                try {
                    String strPin;
                    // A user PIN from needSetpin takes precedence over the name-derived default;
                    // when neither flag is set no reply is sent at all.
                    if (manager.needSetpin) {
                        strPin = manager.userPin;
                        BluetoothLog.warn("BluetoothCommManager", "needSetpin=true--user ready setpin");
                        if (pair == 0) {
                            // Variant 0 gets the PIN through setPin; success and failure both
                            // return, failure only being logged.
                            if (!ClsUtils.setPin(btDevice.getClass(), btDevice, strPin)) {
                                BluetoothLog.error("BluetoothCommManager", "setPin fail");
                                return;
                            }
                            return;
                        } else if (pair == 1) {
                            if (!ClsUtils.setPasskey(btDevice.getClass(), btDevice, strPin)) {
                                // Failures on variants 1 and 5, and unknown variants, leave
                                // strError set and fall through to the single error log after the
                                // branches.
                                strError = "setPasskey fail";
                            } else {
                                return;
                            }
                        } else if (pair == 2) {
                            // The user compares the passkey in the system's pairing dialog.
                            return;
                        } else if (pair == 3) {
                            // Variant 3 is accepted by confirming true, with no PIN involved.
                            if (!ClsUtils.setPairingConfirmation(btDevice.getClass(), btDevice, true)) {
                                BluetoothLog.error("BluetoothCommManager", "setPairingConfirmation fail");
                                return;
                            }
                            return;
                        } else if (pair == 4) {
                            // Variant 4 needs no reply here; any passkey was already forwarded to
                            // the callback above.
                            return;
                        } else {
                            if (pair == 5) {
                                if (!ClsUtils.setRemoteOutOfBandData(btDevice.getClass(), btDevice, strPin)) {
                                    strError = "setRemoteOutOfBandData fail";
                                } else {
                                    return;
                                }
                            } else {
                                strError = "Incorrect pairing type received";
                            }
                        }
                    } else if (!manager.defaultNeedSetpin) {
                        BluetoothLog.warn("BluetoothCommManager", "defaultNeedSetpin=false--not setpin");
                        return;
                    } else {
                        // Same dispatch as the needSetpin branch, but every PIN-carrying reply
                        // uses the default PIN derived from the device name.
                        type = pair;
                        // The default PIN is the last four characters of the device name
                        String strPin2 = btDevice.getName().substring(btDevice.getName().length() - 4);
                        // Example: a name of "Sensor-1234" gives "1234"; a name shorter than four
                        // characters or a null name throws, and the catch below logs it.
                        BluetoothLog.warn("BluetoothCommManager", "defaultNeedSetpin=true--ready setpin");
                        if (type == 0) {
                            if (!ClsUtils.setPin(btDevice.getClass(), btDevice, strPin2)) {
                                BluetoothLog.error("BluetoothCommManager", "setPin fail");
                                return;
                            }
                            return;
                        } else if (type == 1) {
                            if (!ClsUtils.setPasskey(btDevice.getClass(), btDevice, strPin2)) {
                                strError = "setPasskey fail";
                            } else {
                                return;
                            }
                        } else if (type == 2) {
                            // The user compares the passkey in the system's pairing dialog.
                            return;
                        } else if (type == 3) {
                            if (!ClsUtils.setPairingConfirmation(btDevice.getClass(), btDevice, true)) {
                                BluetoothLog.error("BluetoothCommManager", "setPairingConfirmation fail");
                                return;
                            }
                            return;
                        } else if (type == 4) {
                            return;
                        } else {
                            if (type == 5) {
                                if (!ClsUtils.setRemoteOutOfBandData(btDevice.getClass(), btDevice, strPin2)) {
                                    strError = "setRemoteOutOfBandData fail";
                                } else {
                                    return;
                                }
                            } else {
                                strError = "Incorrect pairing type received";
                            }
                        }
                    }
                    // Every path that reaches here has assigned strError, so the variable is
                    // always defined when logged.
                    BluetoothLog.error("BluetoothCommManager", strError);
                } catch (Exception e3) {
                    Exception e;
                    e = e3;
                    BluetoothLog.warn("BluetoothCommManager", "PAIRING failed");
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
                // 10, 11 and 12 are BluetoothDevice.BOND_NONE, BOND_BONDING and BOND_BONDED.
                BluetoothLog.warn("BluetoothCommManager", "ACTION_BOND_STATE_CHANGED--device.getBondState()=" + btDevice.getBondState());
                switch (btDevice.getBondState()) {
                    case 10:
                        BluetoothLog.warn("BluetoothCommManager", "BOND_NONE--no bonded");
                        manager.bondState = 10;
                        // In break-open mode a lost bond immediately releases the condition, with
                        // no pause and no retry.
                        if (manager.isBreakOpenProcess) {
                            BluetoothLog.warn("BluetoothCommManager", "BOND_NONE--no bonded--isBreakOpenProcess=" + manager.isBreakOpenProcess);
                            // With no condition to open, break leaves the switch and the broadcast
                            // has no further effect.
                            if (manager.mSetupBondCondition == null) {
                                break;
                            }
                            manager.mSetupBondCondition.open();
                            BluetoothLog.warn("BluetoothCommManager", "BOND_NONE--mSetupBondCondition.open");
                            return;
                        }
                        BluetoothLog.warn("BluetoothCommManager", "BOND_NONE--no bonded--isBreakOpenProcess=" + manager.isBreakOpenProcess);
                        try {
                            // Pauses the receiving thread for one second before reading the
                            // pairing flag; an interrupt is only logged and handling continues.
                            Thread.sleep(1000);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                        BluetoothLog.warn("BluetoothCommManager", "BOND_NONE--no bonded--pairing=" + manager.pairing);
                        // A pairing request already seen for this device means the bond was
                        // refused or failed during pairing, so the condition is opened instead of
                        // retrying.
                        if (manager.pairing) {
                            BluetoothLog.warn("BluetoothCommManager", "BOND_NONE--no bonded--pairing, no createBond again");
                            if (manager.mSetupBondCondition == null) {
                                break;
                            }
                            manager.mSetupBondCondition.open();
                            BluetoothLog.warn("BluetoothCommManager", "BOND_NONE--mSetupBondCondition.open");
                            return;
                        }
                        BluetoothLog.warn("BluetoothCommManager", "BOND_NONE--no bonded--creatBondCount=" + manager.createBondCount);
                        // Retry cap: with createBondCount at 5 the next BOND_NONE increments it to
                        // 6 and retries; the one after sees 6 and opens the condition.
                        if (manager.createBondCount >= 6) {
                            if (manager.mSetupBondCondition == null) {
                                break;
                            }
                            manager.mSetupBondCondition.open();
                            BluetoothLog.warn("BluetoothCommManager", "BOND_NONE--mSetupBondCondition.open");
                            return;
                        }
                        try {
                            BluetoothLog.warn("BluetoothCommManager", "BOND_NONE--no bonded--createBond again...");
                            // The counter grows before the call, so failed and throwing attempts
                            // count toward the cap as well.
                            manager.createBondCount++;
                            // Retries on manager.bondingDevice rather than the broadcast's device;
                            // the result is only logged and the condition stays closed until a
                            // later bond-state broadcast.
                            if (!ClsUtils.createBond(manager.bondingDevice.getClass(), manager.bondingDevice)) {
                                BluetoothLog.error("BluetoothCommManager", "ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
                                break;
                            }
                            break;
                        } catch (Exception e3) {
                            e3.printStackTrace();
                            BluetoothLog.error("BluetoothCommManager", "BOND_NONE--no bonded--ClsUtils.createBond Exception e");
                            break;
                        }
                    case 11:
                        BluetoothLog.warn("BluetoothCommManager", "BOND_BONDING--is bonding......");
                        // Bonding in progress only updates the recorded state; nothing is
                        // signalled.
                        manager.bondState = 11;
                        break;
                    case 12:
                        BluetoothLog.warn("BluetoothCommManager", "BOND_BONDED--finish bonding");
                        manager.bondState = 12;
                        // A completed bond opens the condition when one exists; either way
                        // handling ends here.
                        if (manager.mSetupBondCondition != null) {
                            manager.mSetupBondCondition.open();
                            BluetoothLog.warn("BluetoothCommManager", "BOND_BONDED--mSetupBondCondition.open");
                            return;
                        }
                        return;
                    // Any other bond state is ignored without updating manager.bondState.
                    default:
                        return;
                }
            }
        }
    }
}

/*
 * Watches connection-state and ACL-disconnect broadcasts and turns a disconnect of the manager's
 * current device into a message on messageHandler. It keeps no state of its own. It reads only
 * static fields of BluetoothCommManagerNoAck: connectedDevice to filter, messageHandler to post
 * to, and waitingForClose with closeDeviceCondition to wake a thread waiting in a close.
 * Broadcasts for any other device stop after logging.
 */
package com.dorsaza.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

class DisconnectStateReceiver extends BroadcastReceiver {

    private static final String TAG = "BluetoothCommManager_noAck";

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice btDeviceCmp;

        BluetoothLog.error(TAG, "receive disconnect state change broadcast:" + intent.getAction());
        btDeviceCmp = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (btDeviceCmp == null) {
            BluetoothLog.warn(TAG, "device is null");
            return;
        }
        BluetoothLog.error(TAG, "BluetoothDevice=" + btDeviceCmp);
        BluetoothLog.error(TAG, "btDeviceCmp=" + BluetoothCommManagerNoAck.connectedDevice);
        // Events from any device other than connectedDevice end here, so only the current
        // connection can raise a disconnect report.
        if (!BluetoothCommManagerNoAck.connectedDevice.equals(btDeviceCmp)) {
            BluetoothLog.error(TAG, "BluetoothDevice is not equal last,exit");
            return;
        } else {
            BluetoothLog.warn(TAG, "BluetoothDevice equal last,coutinue...");
        }

        // For a connection-state change, only STATE_DISCONNECTED acts; the other states, and the
        // ERROR default used when the extra is missing, are only logged.
        if (intent.getAction().equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
            /* 连接状态改变 */
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
            BluetoothLog.warn(TAG, "ACTION_CONNECTION_STATE_CHANGED state =" + state);
            switch (state) {
                case BluetoothAdapter.STATE_CONNECTING:
                    BluetoothLog.error(TAG, "STATE_CONNECTING");
                    break;
                case BluetoothAdapter.STATE_CONNECTED:
                    BluetoothLog.error(TAG, "STATE_CONNECTED");
                    break;
                case BluetoothAdapter.STATE_DISCONNECTING:
                    BluetoothLog.error(TAG, "STATE_DISCONNECTING");
                    break;
                case BluetoothAdapter.STATE_DISCONNECTED:
                    BluetoothLog.error(TAG, "disconnect state change--STATE_DISCONNECTED");
                    // Posts the same message (arg1 20, no obj) as the ACL branch below; if the
                    // looper thread has not yet created messageHandler, the event is dropped.
                    if (BluetoothCommManagerNoAck.messageHandler != null) {
                        Message msg = BluetoothCommManagerNoAck.messageHandler.obtainMessage();
                        msg.arg1 = 20;
                        msg.obj = null;
                        msg.sendToTarget();
                    }
                    break;
                default:
                    break;
            }
        }

        // This is a separate check rather than an else-if, but an intent carries one action, so at
        // most one of the two blocks runs per broadcast.
        if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            BluetoothLog.warn(TAG, "receive disconnect state change broadcast:" + BluetoothDevice.ACTION_ACL_DISCONNECTED);
            if (BluetoothCommManagerNoAck.messageHandler != null) {
                Message msg = BluetoothCommManagerNoAck.messageHandler.obtainMessage();
                msg.arg1 = 20;
                msg.obj = null;
                msg.sendToTarget();
            }
            // closeDeviceCondition is opened only when a close is waiting on it, so an unrelated
            // ACL drop leaves the condition untouched.
            if (BluetoothCommManagerNoAck.waitingForClose && BluetoothCommManagerNoAck.closeDeviceCondition != null) {
                BluetoothLog.warn(TAG, "ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
                BluetoothCommManagerNoAck.closeDeviceCondition.open();
            }
        }
    }
}

/*
 * Runs the acknowledged channel's request cycle as a state machine under the manager's stateLock.
 * Frames and timer events move the device state between sending, receiving, canceling and idle.
 * Each outcome starts a notifier thread, so listener code runs off the looper and outside the
 * lock. A lost link releases the channel and starts a reconnect. While the manager is downloading,
 * every event is routed to the download logic and this state machine is skipped.
 */
package com.dorsaza.bluetooth.comm.api;

import android.os.Handler;
import android.os.Message;

import com.dorsaza.robert.comm.api.CommunicationManagerBase;

/**
 * The acknowledged channel's state machine, on the manager's looper thread. Events come as arg1:
 * 0 a frame (obj the Message2), 5 no ACK in time, 7 a bad frame, 14 no reply in time, 20 the link
 * is lost. Listeners are told on threads of their own. During a file download the events go to
 * the download instead.
 */
class CommHandler extends Handler {
    private static final String TAG = "BluetoothCommManager";

    /**
     * looperThread and commManager always hold the same object.
     */
    final LooperThread looperThread;
    final LooperThread commManager;

    CommHandler(LooperThread looperThread) {
        this.looperThread = looperThread;
        this.commManager = looperThread;
    }

    @Override
    public void handleMessage(Message msg) {
        BluetoothManager manager = looperThread.manager;
        // This is checked before the lock, so download events never wait on stateLock.
        if (manager.downloading) {
            onDownloadEvent(manager, msg);
            return;
        }
        // A disconnect goes to onDisconnect, which takes and releases stateLock itself so it can
        // start threads after unlocking.
        if (msg.arg1 == 20) {
            onDisconnect(manager);
            return;
        }
        // The state is read and changed under one lock, so a timer event and a frame cannot both
        // finish the same exchange.
        manager.stateLock.lock();
        try {
            int state = manager.getDeviceState();
            BluetoothLog.warn(TAG, "CommHandler event=" + msg.arg1 + ",DeviceState=" + state);
            if (msg.arg1 == 0) {
                onFrame(manager, state, (Message2) msg.obj);
            } else if (msg.arg1 == 5) {
                // A missing ACK fails a send with code 5, but ends a cancel with a cancel-failed
                // notice. In other states it is ignored.
                if (state == BluetoothManager.STATE_SENDING) {
                    finish(manager);
                    notifyError(msg.arg1);
                } else if (state == BluetoothManager.STATE_CANCELING) {
                    finish(manager);
                    new CancelFailedThread(this).start();
                }
            } else if (msg.arg1 == 14) {
                // A reply timeout while waiting for data is a receive timeout, but while still
                // sending it is reported as a connect timeout.
                if (state == BluetoothManager.STATE_RECVING) {
                    finish(manager);
                    new ReceiveTimeoutNotifier(this).start();
                } else if (state == BluetoothManager.STATE_SENDING) {
                    finish(manager);
                    new ConnectTimeoutNotifier(this).start();
                }
            } else if (state == BluetoothManager.STATE_SENDING || state == BluetoothManager.STATE_RECVING) {
                finish(manager);
                notifyError(msg.arg1);
            }
        } finally {
            manager.stateLock.unlock();
        }
    }

    /**
     * Timers are cancelled before the state returns to idle, so a fresh exchange does not inherit
     * the old ones.
     */
    private void finish(BluetoothManager manager) {
        manager.cancelTimers();
        manager.setDeviceState(BluetoothManager.STATE_IDLE);
    }

    /**
     * The result starts with the unknown code and message, then takes the event code and the
     * message that ResultCode gives for it.
     */
    private void notifyError(int code) {
        ResultCode result = new ResultCode(ResultCode.UNKNOWN_CODE, ResultCode.UNKNOWN_MESSAGE);
        result.setCode(code);
        result.setMessageForCode(code);
        new ResultCodeErrorNotifier(this, result).start();
    }

    private void onFrame(BluetoothManager manager, int state, Message2 frame) {
        byte[] data = frame.getBytes();
        switch (frame.getType()) {
            case 'A':
                if (state == BluetoothManager.STATE_SENDING) {
                    // in duplex mode the exchange ends here; the device's data comes when it comes
                    if (manager.getCommunicationMode() == CommunicationManagerBase.MODE_DUPLEX) {
                        finish(manager);
                    } else {
                        // Only the ACK timer stops here, and the state becomes receiving, so a
                        // later 14 event still counts as a reply timeout.
                        manager.cancelAckTimer();
                        manager.setDeviceState(BluetoothManager.STATE_RECVING);
                    }
                    new SendOkThread(this).start();
                } else if (state == BluetoothManager.STATE_CANCELING) {
                    finish(manager);
                    new CancelSuccessThread(this).start();
                }
                break;
            case 'N':
                // A NAK triggers a resend, and only when resend returns false does the send fail
                // with the frame-format error.
                if (state == BluetoothManager.STATE_SENDING && !manager.resend()) {
                    finish(manager);
                    notifyError(ResultCode.FRAME_FORMAT_CODE);
                }
                break;
            case 'D':
                if (state == BluetoothManager.STATE_RECVING) {
                    finish(manager);
                    new ReceiveDataThread(this, data).start();
                } else if (state == BluetoothManager.STATE_IDLE) {
                    if (manager.getCommunicationMode() == CommunicationManagerBase.MODE_DUPLEX) {
                        new ReceiveDataNotifier(this, data).start();
                    }
                } else if (state == BluetoothManager.STATE_SENDING) {
                    // data before the ACK of the request: the request's ACK was lost
                    finish(manager);
                    new RecvStateErrorThread(this).start();
                }
                break;
            case 'M':
                // Progress and parameter frames act in any state and never change it.
                new ProgressDataThread(this, data).start();
                break;
            case 'P':
                manager.parameterCondition.open();
                break;
            default:
                break;
        }
    }

    /** The link is lost: an exchange in progress fails, then the manager connects again. */
    private void onDisconnect(BluetoothManager manager) {
        manager.stateLock.lock();
        // The state is read before releaseChannel, so the check below sees the exchange that the
        // lost link interrupted.
        int state = manager.getDeviceState();
        // Once the manager is closed or the state is closed, nothing happens, so a deliberate
        // close does not trigger a reconnect.
        if (manager.closed || state == BluetoothManager.STATE_CLOSED) {
            manager.stateLock.unlock();
            return;
        }
        manager.releaseChannel();
        manager.stateLock.unlock();
        if (state == BluetoothManager.STATE_SENDING || state == BluetoothManager.STATE_RECVING
                || state == BluetoothManager.STATE_CANCELING) {
            if (manager.getCommunicationMode() == CommunicationManagerBase.MODE_DUPLEX) {
                new DisconnectDuplexThread(this).start();
            } else {
                new DisconnectMasterSlaveThread(this).start();
            }
        }
        // A reconnect starts after every unexpected loss, even when no exchange was running.
        new StartupThread(manager).start();
    }

    /** During a download: an ACK or a reply moves the download on, anything else ends it. */
    private void onDownloadEvent(BluetoothManager manager, Message msg) {
        if (msg.arg1 == 0) {
            manager.downloadEvent((Message2) msg.obj);
            return;
        }
        // Once the download is idle, timer and bad-frame events are stale and are dropped, but a
        // disconnect is still reported.
        if (manager.getDeviceState() == BluetoothManager.STATE_IDLE && msg.arg1 != 20) {
            return;
        }
        switch (msg.arg1) {
            case 5:
                new DownloadErrorMinus8Notifier(this).start();
                break;
            case 7:
                new DownloadErrorMinus9Notifier(this).start();
                break;
            case 14:
                new DownloadErrorMinus10Notifier(this).start();
                break;
            case 20:
                new DownloadErrorMinus11Notifier(this).start();
                break;
            default:
                new DownloadErrorMinus100Notifier(this).start();
                break;
        }
        // downloadFailed runs after the notifier starts; its argument is true only when the link
        // was lost.
        manager.downloadFailed(msg.arg1 == 20);
    }
}

/*
 * Connects a Bluetooth socket on its own thread and reports the result through the owning
 * Downloader. run waits three seconds and tries connect once. On success it sets
 * downloader.connected. On failure it closes the socket via cancel4 and clears
 * downloader.connectThread. After either outcome it opens downloader.connectCondition, so a thread
 * waiting for the connection can resume and read connected. cancel4 takes downloader.socketLock,
 * which it shares with other users of the socket.
 */
package com.dorsaza.tms_for_noack;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * This thread runs while attempting to make an outgoing connection with a
 * device. It runs straight through; the connection either succeeds or fails.
 */
class ConnectThread extends Thread {

	final Downloader downloader;
	private BluetoothSocket socket;

	public ConnectThread(Downloader downloader, BluetoothSocket socket) {
		this.downloader = downloader;
		this.socket = socket;
	}

	public void cancel4() {
		try {
			LogUtil2.debug("landiDownload", "SetupConnectionThread--cancel()");

			boolean isGetLock = false;
			try {
				// Waits at most one second for the lock. If the lock is not obtained, the socket
				// is still closed, just without holding the lock, and unlock is skipped.
				isGetLock = this.downloader.socketLock.tryLock(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			LogUtil2.debug("landiDownload", "SetupConnectionThread--cancel()--get socketObjectLock");

			try {
				if (this.socket != null) {
					this.socket.close();
					// Cleared so a second cancel4 call does nothing.
					this.socket = null;
				}
			} finally {
				if (isGetLock) {
					this.downloader.socketLock.unlock();
				}
			}
		} catch (IOException e) {
			LogUtil2.errorWithCause("landiDownload", "unable to close socket,socket during connection failure", e);
		}
	}

	@Override
	public void run() {
		LogUtil2.info("landiDownload", "BEGIN ConnectThread ");
		boolean connResult = false;
		// The do-while(false) body runs once; each break jumps straight to the result handling
		// below.
		do {
			try {
				if (this.socket == null) {
					LogUtil2.error("landiDownload", "mmSocket == null--1--");
					break;
				}

				// A 3000 ms delay before connecting. An interrupt during it skips connect and
				// counts as a failure.
				Thread.sleep(3000);
				LogUtil2.debug("landiDownload", "BEGIN mmSocket.connect()");
				socket.connect();
				connResult = true;
				break;
			} catch (IOException e) {
				LogUtil2.error("landiDownload", "connect failed--1--IOException--" + "message=" + e.getMessage());
			} catch (InterruptedException e) {
				e.printStackTrace();
				LogUtil2.error("landiDownload", "connect failed--1--InterruptedException");
			} catch (IllegalArgumentException e) {
				// Ends the attempt as a failure, like the other caught exceptions, but without an
				// error log line.
				e.printStackTrace();
				break;
			} catch (NullPointerException e) {
				e.printStackTrace();
				LogUtil2.error("landiDownload", "connect failed--2--NullPointerException");
			} 
		} while (false);
		
		if (!connResult) {
			LogUtil2.error("landiDownload", "connect failed");
			// Cancels whichever thread the downloader currently holds, then drops the reference.
			if (this.downloader.connectThread != null) {
				this.downloader.connectThread.cancel4();
			}
			this.downloader.connectThread = null;
			this.downloader.connected = false;
		} else {
			LogUtil2.error("landiDownload", "connect ok");
			this.downloader.connected = true;
		}
		// Opened on both success and failure so a waiter never blocks for a connection that has
		// already ended.
		this.downloader.connectCondition.open();
	}
}

/*
 * Reacts to losing audio focus while the controller is open. Any of the three loss kinds reports
 * error -9 to the listener, cancels pending work, pauses the streams and abandons focus, while
 * focus gains are ignored.
 */
package com.dorsaza.robert.comm.control;

import android.media.AudioManager;

class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
	final CCommControllerEx controller;
	
	AudioFocusListener(CCommControllerEx controller) {
		
		this.controller = controller;
	}
	
	public void onAudioFocusChange(int focusChange) {
		
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
				|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
				|| focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			// Locking the controller keeps the opened check and the teardown steps atomic against
			// other code that synchronizes on the same controller.
			synchronized (controller) {
				Logger.shareInstance().writeLog("I-CCommControllerEx.txt", "AudioFocus Loss.");
				if (controller.opened) {
					if (controller.controlHandler != null) {
						controller.controlHandler.obtainMessage(
								ListenHandler.MSG_ERROR, -9, 0, "Can't keep holding the AudioFocus.")
								.sendToTarget();
					}
					
					controller.cancelPending();
					controller.pauseStreams();
					if (null != controller.audioManager) {
						controller.audioManager.abandonAudioFocus(this);
					}
				}
			}
		}
	}
}

/*
 * Adds headset plug monitoring and audio focus on top of CCommController. After a successful
 * start, a dedicated HandlerThread receives headset-plug and media-button broadcasts. A plug-in
 * posts event 7 and resumes the streams. An unplug cancels queued work, posts error 6 and event 8,
 * then pauses playback and recording. Every command first requests audio focus. release()
 * unregisters the receiver and abandons focus before the base teardown.
 */
package com.dorsaza.robert.comm.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.dorsaza.robert.comm.setting.AudioCommParam;

public class CCommControllerEx extends CCommController {

	private static final String		LOG_FILE2 = "I-CCommControllerEx.txt";

	/**
	 * Below API level 8 the focus calls are skipped, and focus is treated as always granted.
	 */
	protected int sdkVersion = Build.VERSION.SDK_INT;

	public CCommControllerEx()
	{
		super();
		this.headsetReceiver = null;
		this.headsetHandler = null;
		this.headsetThread = null;
		audioFocusListener = null;
	}

	private HeadsetPlugReceiver		headsetReceiver;
	private Handler					headsetHandler;
	private HandlerThread			headsetThread;

	/**
	 * Its onReceive runs on headsetThread's looper, because registration passes headsetHandler.
	 */
	public static class HeadsetPlugReceiver extends BroadcastReceiver {
		final CCommControllerEx controller;

		protected HeadsetPlugReceiver(CCommControllerEx controller) {
			this.controller = controller;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
			{
				// Plug broadcasts missing either the state or the microphone extra are ignored.
				if (!intent.hasExtra("state") || !intent.hasExtra("microphone"))
					return;
				// Uses the same monitor as the controller's synchronized methods, so opened and
				// the worker fields cannot change during handling.
				synchronized (controller) {
					int state = intent.getIntExtra("state", 0);
					if (state == 1) { // the device is plugged
						if (controller.opened) {
							if (null != controller.controlHandler)
								// 7: device plugged event
								controller.controlHandler.obtainMessage(7)
										.sendToTarget();
							controller.resumeStreams(true);
						}
						Logger.shareInstance().writeLog(LOG_FILE2, "device plugged.");
					} else { // any other state is treated as unplugged
						if(controller.opened)
						{
							if (null != controller.controlHandler)
							{
								// The cancel is queued before the error and unplug events are
								// posted.
								controller.eventQueue.put(new CommMessage(controller, CommMessage.TYPE_CANCEL,
										CommMessage.ARG_NONE, CommMessage.ARG_NONE, null));
								// 6: string error event
								controller.controlHandler.obtainMessage(
										6,
										CCommController.ERROR_NO_DEVICE, 0,
										CCommController.MSG_NO_DEVICE).sendToTarget();
								// 8: device unplugged event
								controller.controlHandler.obtainMessage(8)
										.sendToTarget();
							}
							controller.cancelPending();
							controller.pauseStreams();
						}
						Logger.shareInstance().writeLog(LOG_FILE2, "device unplugged.");
					}
				}
			}
			else if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON))
			{
				// For an ordered broadcast this stops lower-priority receivers. The receiver is
				// registered at Integer.MAX_VALUE priority.
				abortBroadcast();
				Logger.shareInstance().writeLog(LOG_FILE2, "media button.abortBroadcase.");
			}
		}
	}

	/**
	 * Returns null if registration throws. release() then skips unregistering and stopping the
	 * headset thread.
	 */
	private HeadsetPlugReceiver registerHeadsetReceiver(Context context, Handler handler) {
		try {
			HeadsetPlugReceiver receiver = new HeadsetPlugReceiver(this);

			IntentFilter monitorIntent = new IntentFilter();
			monitorIntent.addAction(Intent.ACTION_HEADSET_PLUG);
			monitorIntent.addAction(Intent.ACTION_MEDIA_BUTTON);
			monitorIntent.setPriority(Integer.MAX_VALUE);
			context.registerReceiver(receiver, monitorIntent, null, handler);
			return receiver;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void unregisterHeadsetReceiver(Context context, HeadsetPlugReceiver receiver) {
		try {
			context.unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Held as Object and cast to OnAudioFocusChangeListener only on paths reached when sdkVersion
	 * is at least 8.
	 */
	private Object	audioFocusListener;

	/**
	 * Pauses and stops playback, then clears its queue so pending writes report failure. It also
	 * resets the decode session.
	 */
	final void pauseStreams() {
		if (null != playThread) {
			playThread.pause();
			playThread.stopPlay();
			playThread.clearQueue(); // clear list,and to force EVENT_PLAY_WRITE_FAIL before
							// these return EVENT_PLAY_WRITE_COMPLETE
		}
		if (null != decodeThread) {
			decodeThread.resetIfFinished();
			decodeThread.reset();
		}
	}

	/**
	 * With forceresume the play queue is emptied before playback restarts, as on headset plug-in.
	 * Focus regained through sendCommand keeps the queue.
	 */
	final void resumeStreams(boolean forceresume) {
		if (null != playThread) {
			if (forceresume)
				playThread.clearQueue(); // clear list,and to force EVENT_PLAY_WRITE_FAIL before
								// these return EVENT_PLAY_WRITE_COMPLETE
			playThread.resume();
			playThread.startPlay();
		}
		if (null != decodeThread) {
			decodeThread.isRecording();
		}
	}

	/**
	 * Any earlier focus listener is abandoned before a fresh one is requested. On a grant, the
	 * streams are resumed without clearing queued audio.
	 */
	private boolean requestAudioFocus()
	{
		if(sdkVersion < 8)
			return true;
		if (audioFocusListener != null) {
			audioManager
					.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) audioFocusListener);
		}
		audioFocusListener = new AudioFocusListener(this);
		int result = audioManager.requestAudioFocus(
				(AudioManager.OnAudioFocusChangeListener) audioFocusListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
			resumeStreams(false);
			return true;
		} else {
			return false;
		}
	}
	
	private void abandonAudioFocus()
	{
		if(sdkVersion < 8)
			return;
		if (audioFocusListener != null) {
			audioManager
					.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) audioFocusListener);
			audioFocusListener = null;
		}
	}

	/**
	 * Focus is requested for every command. A refusal returns ERROR_AUDIO_FOCUS without queuing
	 * anything.
	 */
	@Override
	public synchronized int sendCommand(byte cmdType, byte[] data) {
		if (!opened) {
			return CCommController.ERROR_NOT_OPENED;
		} 
		else {
			if(requestAudioFocus())
			{
				return super.sendCommand(cmdType, data);
			}
			else
			{
				return CCommController.ERROR_AUDIO_FOCUS;
			}
		}
	}

	/**
	 * The headset thread and receiver are set up only when the base start succeeded.
	 */
	@Override
	protected int startThreads(
			AudioCommParam audioParam, Context cx, CommListener listener) {

		int r = super.startThreads(audioParam, cx, listener);
		if (r == RESULT_OK) {
			headsetThread = new HandlerThread("Robert.CCommControllerEx.HeadsetThread");
			headsetThread.start();
			headsetHandler = new Handler(headsetThread.getLooper());
			headsetReceiver = registerHeadsetReceiver(cx, headsetHandler);
		}

		return r;
	}

	/**
	 * The receiver is unregistered and its thread joined before the base release. This stops plug
	 * events from reaching workers that are being torn down.
	 */
	@Override
	protected void release() {
		if (null != headsetReceiver) {
			unregisterHeadsetReceiver(context, headsetReceiver);
			if (null != headsetThread) {
				headsetThread.getLooper().quit();
				try {
					headsetThread.join(TIMEOUT_MS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			headsetHandler = null;
			headsetThread = null;
			headsetReceiver = null;
		}
		abandonAudioFocus();
		super.release();
	}
}

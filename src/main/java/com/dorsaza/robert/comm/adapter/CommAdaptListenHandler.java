/*
 * Carries adapter events to the AdapterListener on the looper's thread. The send methods pack
 * progress, info, completion and stop requests into Messages. handleMessage unpacks them while
 * holding the adapter's monitor and drops everything except stop when no listener is set.
 */
package com.dorsaza.robert.comm.adapter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dorsaza.robert.comm.control.Logger;
import com.dorsaza.robert.comm.setting.AudioCommParam;

import java.util.ArrayList;
import java.util.List;

public class CommAdaptListenHandler extends Handler {
	
	public static final int MSG_PROGRESS	= 0;
	public static final int MSG_INFO		= 1;
	public static final int MSG_COMPLETE	= 2;
	public static final int MSG_STOP		= 3;
	
	final AudioCommAdapter adapter;
	
	public CommAdaptListenHandler(AudioCommAdapter adapter, Looper looper) {
		super(looper);
		this.adapter = adapter;
	}
	
	/**
	 * Handled on the looper thread by calling adapter.stopThreads, even when no listener is set.
	 */
	public void sendStop() {
		Message msg = Message.obtain(this, MSG_STOP);
		msg.sendToTarget();
	}
	
	/**
	 * 向调用方提供进度更新接口
	 * @param progress		当前的完成值
	 * @param progressMax	当前的完成目标值
	 */
	public void sendProgress(final int progress,final int progressMax){
		Message msg = Message.obtain(this, MSG_PROGRESS, progress, progressMax);
		msg.sendToTarget();
	}
	
	public void sendComplete(final int result, AudioCommParam acp){
		Message msg = Message.obtain(this, MSG_COMPLETE, result, 0, acp);
		msg.sendToTarget();
	}
	
	public void sendInfo(final String info, AudioCommParam acp){
		// handleMessage reads this list back by index: text first, then parameters.
		List<Object> infos = new ArrayList<Object>(2);
		infos.add(info);
		infos.add(acp);
		Message msg = Message.obtain(this, MSG_INFO, (Object)infos);
		msg.sendToTarget();
	}
	
	@Override
	public void handleMessage(final Message msg){
		super.handleMessage(msg);
		// Uses the same monitor as setCallback, start and stopThreads, so the listener can't
		// change during a callback.
		synchronized (adapter) {
			if (adapter.listener == null && msg.what != MSG_STOP) {
				return;
			}
			switch(msg.what){
			// Progress处理函数
			case MSG_PROGRESS:
				// The ratio is clamped to 1.0 and logged if above; e.g. 3961 of 3961 gives 1.0.
				double progress = (double) msg.arg1 / (double) msg.arg2;
				if (progress > 1.0) {
					Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
							"CommAdaptListenHandler : "
									+ "HANDLER_WHAT_PROGRESS rate error = "
									+ progress);
					progress = 1.0;
				}
				adapter.listener.onProgress(progress);
				break;
			// INFO处理函数
			case MSG_INFO:
				// Any exception, from the casts or from the listener, is logged rather than
				// thrown, so the looper thread keeps running.
				try {
					@SuppressWarnings("unchecked")
					List<Object> infos = (List<Object>) msg.obj;
					if (infos != null) {
						String infoStr = (String) infos.get(0);
						AudioCommParam acp = (AudioCommParam) infos.get(1);
						adapter.listener.onInformation(infoStr, acp);
					}
				} catch (Exception e) {
					Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
							"CommAdaptListenHandler : "
									+ "HANDLER_WHAT_INFO Exception = "
									+ e.getMessage());
				}
				break;
			// COMPLETE处理函数
			case MSG_COMPLETE:
				try {
					AudioCommParam acp = (AudioCommParam) msg.obj;
					adapter.listener.onComplete(msg.arg1, acp);
				} catch (Exception e) {
					Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
							"CommAdaptListenHandler : "
									+ "HANDLER_WHAT_COMPLETE Exception = "
									+ e.getMessage());
				}
				break;
			// STOP处理函数：停止适配器的各线程
			case MSG_STOP:
				// Runs on this handler's own thread, so stopThreads quits the looper delivering
				// this message; the join still applies because this is not the listen thread.
				adapter.stopThreads();
				break;
			}
		}
	}

}

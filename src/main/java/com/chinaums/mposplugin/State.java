/*
 * An immutable holder for one int state code, with constants for INITIAL, PREPARE and WORKING,
 * plus StateChange, a mutable from/to record with optional data that is dispatched to request a
 * move.
 */
package com.chinaums.mposplugin;

/**
 * 状态机的当前状态，状态只包含状态信息，为了确保状态不被状态机实现者以外的其他
 * 各方更改
 */
public class State {

	/** 解绑状态 */
	public static final int INITIAL = 16;
	/** 准备状态 */
	public static final int PREPARE = 17;
	/** 工作状态 */
	public static final int WORKING = 18;

	/**
	 * 当前状态值，只读
	 */
	private final int state;
	
	public State(int state) {
		this.state = state;
	}
	
	public int getState() {
		return state;
	}
	
	public static class StateChange {
		public int from;
		public int to;
		
		public Object data;
		
		public StateChange(int from, int to, Object data) {
			this.from = from;
			this.to = to;
			this.data = data;
		}
	}
}

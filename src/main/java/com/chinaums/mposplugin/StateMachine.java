/*
 * Holds the current State and a ListenerRegistry; setInitialState takes effect only on its first
 * call, while setState replaces the state on every call without checking the move.
 */
package com.chinaums.mposplugin;

import java.util.ArrayList;

/**
 * 插件状态机
 * 插件本身的状态分为3种，即：
 * 
 * 1. 解绑状态（默认状态）;
 * 
 * 2. 准备状态;
 * 
 * 3. 工作状态。
 */
public class StateMachine {
	
	
	public ListenerRegistry listeners = new ListenerRegistry();
	
	private State state = null;
	
	/**
	 * 确保状态仅能够在初始时有一次设定机会
	 */
	private boolean initialStateSet = false;
	
	private ArrayList<State> history = new ArrayList<State>();
	
	
	public void setInitialState(State state) {
		// Later calls return here with nothing changed, even when the first call passed null.
		if (initialStateSet) {
			return;
		}
		this.state = state;
		initialStateSet = true;
	}
	
	public State getState() {
		return state;
	}
	
	/**
	 * 该操作实际设定状态，每一个操作都应该使得状态正确转换
	 * @param state
	 */
	public void setState(State state) {
		this.state = state;
	}
	
	
	private ArrayList<Object> pending = new ArrayList<Object>();
}

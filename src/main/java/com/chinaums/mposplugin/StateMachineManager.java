/*
 * A singleton that drives one shared StateMachine: initialize builds it in INITIAL with a listener
 * that applies each dispatched StateChange through transition, and bind, unbind and prepare
 * dispatch a change from the current state to WORKING, INITIAL and PREPARE. Until initialize runs,
 * bind, unbind and reset change no state and isWorking returns false. bind also queues a prepare
 * task and starts a one-minute timer that runs the first queued task, so emptying the queue
 * through unbind or reset before the timer fires stops that timed move to PREPARE.
 */
package com.chinaums.mposplugin;

import com.chinaums.mposplugin.util.MySlf4jLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 状态机管理器，负责状态机的初始化以及解绑、准备、工作三种状态之间的切换
 * 
 * 状态机仅能实现为单例模式
 * 状态机仅能由状态管理器实现
 */
public class StateMachineManager {
	
	protected static final Logger logger = LoggerFactory.getLogger(StateMachineManager.class);
	
	/**
	 * 状态机单例模式
	 */
	private static StateMachineManager instance = new StateMachineManager();
	private static StateMachine stateMachine;
	private StateMachineManager() {}
	public static StateMachineManager getInstance() {
		return instance;
	}
	
	/**
	 * 初始化状态机为默认状态：解绑定状态
	 */
	public void initialize() {
		// Calling this again replaces the machine, drops the old state and listener, and starts
		// over in INITIAL.
		stateMachine = new StateMachine();
		stateMachine.setInitialState(new State(State.INITIAL));
		
		//从某一个状态跳到另一个状态
		stateMachine.listeners.addListener(new ListenerRegistry.Listener() {
			
			@Override
			public void onEvent(Object event) {
				State.StateChange e = (State.StateChange) event;
				
				// The machine goes in as the data argument, but transition ignores both it and
				// from.
				StateMachineManager.this.transition(e.from, e.to, stateMachine);
			}
		});
		
	}

	public boolean isWorking() {
		if (stateMachine == null) {
			return false;
		}
		
		int state = stateMachine.getState().getState();
		boolean working = (state == State.WORKING);
		return working;
	}
	
	/**
	 * 切换到工作状态，一分钟后若仍有待执行任务，则重置为准备状态
	 */
	public void bind() {
		
		if (stateMachine != null) {
			pendingTasks.add(new Runnable() {
				
				@Override
				public void run() {
					prepare();
				}
			});
			
			try {
				new Timer().schedule( 
					new TimerTask() {
						@Override
						public void run() {
							// Runs on the Timer's thread after 60000 ms; if unbind or reset
							// emptied the queue nothing happens, otherwise the first queued task
							// moves the machine to PREPARE.
							if (pendingTasks.size() > 0) {
								MySlf4jLog.debug(logger, "定时器重置状态机");
								pendingTasks.get(0).run();
							}
						}
						// 延迟1分钟
					}, 60 * 1000); 
			} catch(Exception e) {
				MySlf4jLog.error(logger, e);
			}
			
			
			State previousState = stateMachine.getState();
			State nextState = new State(State.WORKING);
			
			State.StateChange stateChange = new State.StateChange(previousState.getState(), nextState.getState(), null);
			stateMachine.listeners.dispatch(stateChange);
		}
	}
	
	
	
	public void clearPending() {
		pendingTasks.clear();
	}
	
	/**
	 * 切换到解绑状态
	 */
	public void unbind() {
		if (stateMachine != null) {
			this.clearPending();
			State previousState = stateMachine.getState();
			State nextState = new State(State.INITIAL);
			
			State.StateChange stateChange = new State.StateChange(previousState.getState(), nextState.getState(), null);
			stateMachine.listeners.dispatch(stateChange);
		}
	}
	
	/**
	 * 清空待执行任务并重置状态机为准备状态
	 */
	public void reset() {
		this.clearPending();
		this.prepare();
	}
	
	private List<Runnable> pendingTasks = new ArrayList<Runnable>();
		
	private void prepare() {
		if (stateMachine == null) {
			return;
		}
		
		State previousState = stateMachine.getState();
		State nextState = new State(State.PREPARE);
		
		State.StateChange stateChange = new State.StateChange(previousState.getState(), nextState.getState(), null);
		stateMachine.listeners.dispatch(stateChange);
	}
	
	private void transition(int from, int to, Object data) {
		
		MySlf4jLog.debug(logger, "from = " + from + " & to = " + to);
		MySlf4jLog.debug(logger, "State: UNBIND = " + State.INITIAL + " & PREPARE = " + State.PREPARE + " & WORKING = " + State.WORKING);
		
		// Sets a new State of to whatever from is, so any state can move to any other.
		stateMachine.setState(new State(to));
	}
	
	
	
	
}

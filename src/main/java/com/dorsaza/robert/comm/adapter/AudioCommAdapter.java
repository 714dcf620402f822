/*
 * Searches for audio-jack settings that work: searchParams walks each combination of the gains,
 * repeatCounts, periods and timeouts lists. For each one, tryOpenController opens the engine at a
 * usable sample rate and tryOpenDevice sends the parameters and waits for a reply.
 * tryExchangeDataOverall then scores repeated exchanges with 512, 256 and 128 byte frames. The
 * engine's CommListener callbacks set flags under waitLock and wake the thread blocked in
 * waitForReply. Progress and status go out through a CommAdaptListenHandler on its own
 * HandlerThread, and paramRates keeps scored parameter copies keyed by pass rate.
 */
package com.dorsaza.robert.comm.adapter;

import android.content.Context;
import android.os.HandlerThread;

import com.dorsaza.robert.comm.control.CCommController;
import com.dorsaza.robert.comm.control.CCommControllerEx;
import com.dorsaza.robert.comm.control.CommListener;
import com.dorsaza.robert.comm.control.Logger;
import com.dorsaza.robert.comm.setting.AudioCommParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

public class AudioCommAdapter extends CommAdapterBase implements CommListener {

	/** 记录各阶段检测日志的文件名 */
	private static final String LOG_FILE = "W-AudioCommAdapter.txt";
	/** 基准通讯超时时间，单位（ms） */
	private static final int TIMEOUT_BASE = 3000;
	/** 设备打开的额外超时时长，单位（ms） */
	private static final int TIMEOUT_EXTRA = 6000;

	/**
	 * 通讯报文长度常量
	 */
	protected static final short BUFFER_SIZE = 512;
	/** 默认的样本点数 */
	protected static final short DEFAULT_SAMPLE_COUNT = 3675;

	/**
	 * 通讯引擎
	 */
	protected CCommController controller = null;
	/**
	 * Required: the constructor throws IllegalArgumentException when it is null, and every
	 * sample-rate attempt passes it to controller.open.
	 */
	protected Context context = null;

	/**
	 * 通讯过程状态监听对象
	 */
	protected AdapterListener listener = null;
	/**
	 * 通讯过程状态监听线程对象
	 */
	protected CommListenThread listenThread = null;
	/**
	 * 通讯过程状态回调处理对象
	 */
	protected CommAdaptListenHandler handler = null;
	/**
	 * 回调处理对象所在的线程
	 */
	protected HandlerThread handlerThread = null;

	/**
	 * 互斥访问锁
	 */
	protected Object lock = new Object();
	/**
	 * 通讯过程中的错误代码
	 */
	protected int errorCode = 0;

	/**
	 * 通讯过程过程中的全局参数
	 */
	protected AudioCommParam commParam = new AudioCommParam();

	/**
	 * 参数测试结果的缓存，按成功率存放测试参数
	 */
	protected TreeMap paramRates = new TreeMap();

	/**
	 * 可测试的报文模式
	 */
	protected List patterns = new ArrayList();
	/**
	 * Filled by initPatterns with random bytes behind a six-byte header, and tried longest first
	 * by tryExchangeDataOverall.
	 */
	protected byte[] pattern512 = new byte[BUFFER_SIZE]; // 每帧512长度
	protected byte[] pattern256 = new byte[BUFFER_SIZE / 2]; // 每帧256长度
	protected byte[] pattern128 = new byte[BUFFER_SIZE / 4]; // 每帧128长度

	/**
	 * 通讯参数变量，用于全部参数试探
	 */
	protected List sampleRates			= new ArrayList();
	protected List periods				= new ArrayList();
	protected List timeouts				= new ArrayList();
	protected List spareList			= new ArrayList();
	protected List repeatCounts			= new ArrayList();    // 重传次数
	protected List gains				= new ArrayList();    // 播放音量

	/**
	 * progress moves up by progressStep after each parameter combination; the +1, +2, +tryCount
	 * and +20 offsets reported inside a combination stay below the next step.
	 */
	protected int progress = 0; // 测试过程的完成进程进度点
	protected int progressMax = 0; // 进度条完成的目标进度值
	protected int progressStep = 0; // 一次参数试探的进度点回馈步骤
	/**
	 * Set by stopThreads and cleared by startThreads; the try* methods check it and return -2
	 * (-3000 in tryExchangeData) so the search unwinds.
	 */
	protected boolean interrupted = false; // 是否要求中断

	/**
	 * 基于通讯引擎的反馈信号，进行超时同步的变量
	 */
	private boolean waitingReply = false;
	/**
	 * Guards waitingReply, paramReceived, dataReceived and errorCode between the searching thread
	 * and the engine callbacks; the wait inside waitForReply releases it so a callback can get in.
	 */
	private Object waitLock = new Object();
	private boolean paramReceived = false;
	private boolean dataReceived = false;
	/**
	 * Set true when searchParams starts and false once a device open succeeds, so only the opens
	 * before the first success get TIMEOUT_EXTRA.
	 */
	private boolean extraTimeout = true; // 额外超时的全局开关

	/**
	 * Audio通讯适配器的构造函数
	 * 
	 * @param	controller	通讯引擎的ref，为null时新建默认引擎
	 * @param	context		Android上下文，不能为null
	 */
	public AudioCommAdapter(CCommController controller, Context context){
		this.controller = controller;
		this.context = context;

		// 构造参数的代码错误检测
		if(this.context == null){
			throw new IllegalArgumentException(
					"AudioCommAdapter : constructor arguments are invalid"
							+ " ; context = " + context);
		}

		// After this, controller is never null, which start() also checks.
		if (this.controller == null) {
			// 默认新建实际的音频引擎
			this.controller = new CCommControllerEx();
		}

		// Runs once per adapter: the candidate lists are only appended here, and start() does not
		// refill them.
		initPatterns();
	}

	/**
	 * 重置中间通讯过程的通讯状态值
	 */
	private void resetFlags() {
		// Called under waitLock just before each send, so a reply or error left over from an
		// earlier exchange can't count for the next one.
		paramReceived = false;
		dataReceived = false;
		errorCode = 0;
	}

	/**
	 * 计算超时时间
	 * 
	 * @param sampleRate 速率
	 * @param sampleCount 数据长度
	 * @return 超时时间（ms）
	 */
	protected int calcTimeout(int sampleRate, int sampleCount) {
		// Computes 1000*((sampleCount+10)*11+46)/sampleRate in int arithmetic; e.g. 512 at 2000
		// gives 5788000/2000 = 2894 ms and 8 at 2000 gives 244000/2000 = 122 ms. A rate of 0
		// throws ArithmeticException.
		return 1000 * ((int) (sampleCount + 10) * 11 + 46) / sampleRate;
	}

	/**
	 * 依次尝试各采样率，打开通讯机制
	 * @param param 通讯适配参数表
	 * @return 打开通讯机制的结果
	 */
	protected int tryOpenController(AudioCommParam param) {
		// Tries the remaining candidate rates in list order: returns -2 on interrupt, 0 at the
		// first rate the controller opens at, and -3 when none opens.
		for (int sampleRate : (List<Integer>) sampleRates) {
			if (interrupted) {
				return -2;
			}
			// 跳过与发送速率之比小于4的采样率
			if (sampleRate / param.getSendBaud() < 4) {
				// Integer division: with a send baud of 12000, 44100/12000 = 3 is skipped while
				// 48000/12000 = 4 is tried.
				continue;
			}
			param.setPlaySampleFrequency(sampleRate);
			param.setRecordSampleFrequency(sampleRate);
			// Copies go to the handler because this thread keeps changing param while the message
			// waits in the queue.
			handler.sendInfo("Try open controller.", param.copy());
			if (controller.open(param, context, this) == 0) {
				handler.sendInfo("Open controller success.", param.copy());
				// 打开控制器后，仅保留成功的采样率
				Logger.shareInstance().writeLog(LOG_FILE,
						"try open success." + sampleRate);
				// With the list narrowed to the working rate, every later combination, and any
				// later start() on this adapter, tries only this rate; if it fails to open, this
				// method returns -3 and searchParams stops.
				sampleRates.clear();
				sampleRates.add(sampleRate);
				return 0;
			}
		}
		handler.sendInfo("Open controller failure.", param.copy());
		return -3;
	}

	/**
	 * 计算出通讯交互的最大超时值
	 * @param param 通讯适配参数表
	 * @param sampleCount 数据长度
	 * @return 通讯交互的最大超时值
	 */
	protected int calcWaitTimeout(AudioCommParam param, int sampleCount) {
		// Adds send and receive time for the frame and for an 8-byte ack to 3000 ms; e.g. both
		// bauds 2000 and 512 bytes give 3000 + 2894 + 122 + 2894 + 122 = 9032 ms.
		int targetTime = 3000;
		targetTime += calcTimeout(param.getSendBaud(), sampleCount)
				+ calcTimeout(param.getSendBaud(), 8/* ack */)
				+ calcTimeout(param.getRecvBaud(), sampleCount)
				+ calcTimeout(param.getRecvBaud(), 8/* ack */);
		return targetTime;
	}

	/**
	 * 尝试通过音频进行数据报文交互
	 * @param pattern 实际的数据报文
	 * @param timeBase 等待应答的超时时间
	 * @return 交互结果
	 */
	protected int tryExchangeData(byte[] pattern, int timeBase) {
		// waitLock is held from send to reply, so a callback blocked meanwhile only gets in once
		// waitForReply has set waitingReply and released the lock in its wait.
		synchronized (waitLock) {
			// Returns -7 when closed; -3000 on interrupt, on timeout, or on a wake-up with neither
			// data nor error; the engine status when sendData fails; 0 on data; otherwise the
			// errorCode set by onError.
			if (!controller.isOpened()) {
				return -7;
			}
			if (interrupted) {
				return -3000;
			}
			resetFlags();
			int status = controller.sendData(pattern);
			if (status != 0) {
				return status;
			}// 当前超时
			if (!waitForReply(timeBase)) {
				Logger.shareInstance().writeLog(LOG_FILE,
						"tryExchangeData " + "waitfor timeout..." + timeBase);
				return -3000;
			}
			// Data wins over an error code if both arrived during the same wait.
			if (dataReceived) {
				return 0;
			} else if (errorCode != 0) {
				return errorCode;
			} else {
				return -3000;
			}
		}
	}

	/**
	 * 多次进行数据报文交互测试，按成功率判定当前参数是否可用
	 * @param pattern 实际的数据报文
	 * @param state 测试状态变量
	 * @return 测试结果
	 */
	protected int tryExchangeDataTest(byte[] pattern, ExchangeTestState state) {
		// Runs up to 20 exchanges with one pattern, counting successes in state, and stops as soon
		// as the outcome is settled.
		state.reset();
		int targetTimeWait = calcWaitTimeout(state.testParam, pattern.length);
		Logger.shareInstance().writeLog(LOG_FILE,
				"Calc ExchangeData Wait Timeout = " + targetTimeWait);
		int tryCount = 0;
		while (true) {
			int status = tryExchangeData(pattern, targetTimeWait);

			tryCount++;
			// Reported progress is the combination's base plus tries so far, at most 20 above it.
			handler.sendProgress(progress + tryCount, progressMax);

			// 取消或出错
			if (interrupted) {
				return -2;
			}
			// 取消或出错
			if (status == -10
					|| status == -9) {
				// Engine statuses -10 and -9 end the test as a cancel, so tryExchangeDataOverall
				// and searchParams stop the whole search instead of moving on.
				return -2;
			}
			// 返回成功的次数累计
			if (status == 0) {
				state.successCount++;
			}
			state.testCount++;
			// 统计并计算成功率
			state.passRate = (double) state.successCount / (double) (state.testCount);
			// 剩余次数（最多20次）全部成功时可达到的成功率
			double successRateFail = (double) (20
					- state.testCount + state.successCount)
					/ (double) (20);
			// 按最大测试次数计算的成功率
			double successRate = (double) (state.successCount)
					/ (double) (20);

			// 0.9f widened to double is just under 0.9, so 18 of 20 (0.9) passes and 17 of 20
			// (0.85) does not.
			double successRateThreshold = 0.9f;
			// 开始几次全部失败时快速淘汰
			if (state.successCount == 0 && state.testCount >= 3) {
				// No success in the first three tries ends the test at once with -1, and nothing
				// is cached.
				Logger.shareInstance().writeLog(LOG_FILE,
						"tryExchangeDataTest : test continue failure");
				return -1;
			}

			// From the tenth try on, successRate divides by all 20 tries, so it passes only once
			// 18 have succeeded. successRateFail is the best rate still reachable, so a third
			// failure ends the test; e.g. 7 of 10 gives (20-10+7)/20 = 0.85.
			if (state.testCount >= 10) {
				// //////
				// 成功率快速匹配机制
				// //////
				if (successRate >= successRateThreshold) {
					// 放入缓存
					Logger.shareInstance().writeLog(
							LOG_FILE,
							"tryExchangeDataTest : test success early and new param = "
									+ state.toString());
					// paramRates is keyed by pass rate, so a later entry with the same rate
					// replaces this one.
					paramRates.put(state.passRate, state.copy());
					return 0;
				} else {
					if (successRateFail < successRateThreshold) {
						// 放入缓存
						// 仅在尚无同成功率参数或本次测试次数更多时更新
						if (paramRates.get(state.passRate) == null) {
							paramRates.put(state.passRate, state.copy());
							Logger.shareInstance().writeLog(
									LOG_FILE,
									"tryExchangeDataTest : fail but first rate param  = "
											+ state.toString());
						} else if (((ExchangeTestState) (paramRates
								.get(state.passRate))).testCount < state.testCount) {
							paramRates.put(state.passRate, state.copy());
							Logger.shareInstance().writeLog(
									LOG_FILE,
									"tryExchangeDataTest : fail but higher rate param = "
											+ state.toString());
						}
						Logger.shareInstance().writeLog(
								LOG_FILE,
								"tryExchangeDataTest : test fail and new param = "
										+ state.toString());
						return -1;
					}
				}
			}

			// //////
			// 达到最大测试次数时按成功率判定
			// //////
			if (state.testCount >= 20) {
				// 放入缓存
				paramRates.put(state.passRate, state.copy());
				if (state.passRate >= successRateThreshold) {
					Logger.shareInstance()
							.writeLog(
									LOG_FILE,
									"tryExchangeDataTest : test max count for success "
											+ "and new param = "
											+ state.toString());
					return 0;
				} else {
					Logger.shareInstance()
							.writeLog(
									LOG_FILE,
									"tryExchangeDataTest : test mac count for failure"
											+ " and new param = "
											+ state.toString());
					return -1;
				}
			}
		}
	}

	/**
	 * 唤醒等待引擎回调的线程
	 */
	protected void notifyWaiter() {
		// Clearing waitingReply lets the loop in waitForReply exit after the notify; notify wakes
		// only one thread waiting on waitLock.
		synchronized (waitLock) {
			waitingReply = false;
			waitLock.notify();
		}
	}

	/**
	 * 以随机数据填充报文，并写入帧头：4字节0xFF标志和2字节数据长度（高位在前）
	 * @param pattern 待发送的数据报文
	 */
	protected void fillRandomHeader(byte[] pattern) {
		if (pattern == null) {
			return;
		}
		// Seeded with the current time; the whole array gets random bytes before the header goes
		// in, so arrays shorter than six bytes stay fully random and null is ignored.
		Random random = new Random(System.currentTimeMillis());
		random.nextBytes(pattern);
		if (pattern.length < 6) {
			return;
		}
		pattern[3] = (byte) 0xff;
		pattern[2] = (byte) 0xff;
		pattern[1] = (byte) 0xff;
		pattern[0] = (byte) 0xff;
		// The length counts the bytes after the six-byte header: a 512-byte pattern stores 506 =
		// 0x01FA as pattern[4] = 0x01 and pattern[5] = 0xFA.
		short tempLen = (short) (pattern.length - 6);
		pattern[5] = (byte) (tempLen & 0xff); // 低位
		pattern[4] = (byte) (tempLen >> 8 & 0xff); // 高位
	}

	/**
	 * 等待引擎回调
	 * @param timeout 超时时间（ms）
	 * @return 超时返回false
	 */
	protected boolean waitForReply(long timeout) {
		// Waits until a callback clears waitingReply through notifyWaiter, and waits again after
		// wake-ups that leave it set. Returns false once timeout ms have passed since entry, even
		// if the reply came at that moment.
		synchronized (waitLock) {
			waitingReply = true;
			long startTime = System.currentTimeMillis();
			do {
				try {
					waitLock.wait(timeout);
					if (System.currentTimeMillis() - startTime >= timeout) {
						waitingReply = false;
						return false;
					}
				} catch (InterruptedException e) {
					// The interrupt is printed and the loop goes on waiting.
					e.printStackTrace();
				}
			} while (waitingReply);
		}
		return true;
	}
	
	/**
	 * 设置通讯监听的回调接口
	 * 注意：监听线程运行中时不能设置
	 * @param listener	本次设置的回调接口
	 * @return			本次设置的结果
	 */
	@Override
	public synchronized boolean setCallback(AdapterListener listener){
		// The listener can't be swapped while the listen thread runs; handleMessage reads it while
		// holding this adapter's monitor.
		if (listenThread!= null && listenThread.isAlive()) {
			return false;
		}
		this.listener = listener;
		return true;
	}

	/**
	 * 发送参数并等待设备应答
	 * @param param 指定的通讯参数
	 * @return 测试结果
	 */
	protected int tryOpenDevice(AudioCommParam param) {
		// Waits for the engine's onParameter reply to sendParameter. Returns 0 only if
		// paramReceived is set, and -2 on interrupt or engine status -10. Returns -1 when the
		// controller is closed, when sending fails for any other reason, or when no reply came.
		Logger.shareInstance().writeLog(LOG_FILE, "tryOpenDevice");
		// Uses a 64-byte frame, plus 6000 ms while extraTimeout is set; e.g. both bauds 2000 give
		// 3000 + 430 + 122 + 430 + 122 + 6000 = 10104 ms.
		int targetTimeWait = calcWaitTimeout(param, 64);
		if (extraTimeout) {
			targetTimeWait += TIMEOUT_EXTRA;
		}

		Logger.shareInstance().writeLog(LOG_FILE,
				"Calc OpenDevice Wait Timeout = " + targetTimeWait);

		synchronized (waitLock) {
			int status = 0;
			handler.sendInfo("Try open device.", param);
			if (!controller.isOpened()) {
				Logger.shareInstance().writeLog(LOG_FILE,
						"tryOpenDevice is not opened...");
				return -1;
			}
			if (interrupted) {
				Logger.shareInstance().writeLog(LOG_FILE,
						"tryOpenDevice but Interrupted.");
				return -2;
			}
			resetFlags();
			Logger.shareInstance().writeLog(LOG_FILE, "tryOpenDevice SendParameter.");
			status = controller.sendParameter();

			if (status != 0) {
				if(status == -10){
					Logger.shareInstance().writeLog(LOG_FILE, "tryOpenDevice SendParameter fail, because of NODEVICEDETECTED.");
					return -2;
				}
				Logger.shareInstance().writeLog(LOG_FILE, "tryOpenDevice SendParameter fail...");
				return -1;
			}
			
			// 当前超时
			Logger.shareInstance().writeLog(LOG_FILE, "tryOpenDevice wait result.");
			// A timeout is only logged; the result rests on paramReceived, so a reply flagged
			// right at the deadline still counts.
			if (!waitForReply(targetTimeWait)) {
				Logger.shareInstance().writeLog(LOG_FILE,
						"tryOpenDevice waitfor timeout...");
			}
			Logger.shareInstance().writeLog(LOG_FILE,
					"tryOpenDevice wait result = " + paramReceived);
			if (!paramReceived) {
				handler.sendInfo("Open device failure.", param.copy());
				return -1;
			}
			handler.sendInfo("Open device success.", param.copy());
			return 0;
		}
	}

	// 放置报文模式
	protected void initPatterns() {
		fillRandomHeader(pattern512);
		fillRandomHeader(pattern256);
		fillRandomHeader(pattern128);

		patterns.clear();
		patterns.add(pattern512);
		patterns.add(pattern256);
		patterns.add(pattern128);

		// 候选采样率
		sampleRates.add(44100);
		sampleRates.add(48000);
		sampleRates.add(22050);
		sampleRates.add(96000);
		sampleRates.add(50000);
		sampleRates.add(32000);
		sampleRates.add(47250);
		sampleRates.add(50400);

		// Integer division gives periods of 3675, 1837 and 918.
		periods.add((int) DEFAULT_SAMPLE_COUNT);
		periods.add(DEFAULT_SAMPLE_COUNT / 2);
		periods.add(DEFAULT_SAMPLE_COUNT / 4);

		timeouts.add(1000);
		timeouts.add(3300);
		timeouts.add(250);
		timeouts.add(60);
		timeouts.add(15);

		repeatCounts.add(1);
		repeatCounts.add(6);

		// With these list sizes, progressStep = 3 * 22 = 66 and progressMax = 3 * 5 * 2 * 2 * 66 +
		// 1 = 3961.
		gains.add(1.0f);
		gains.add(0.2f);

		// 记数值平移（对应进度条）
		progress = 0;
		// 每组参数试探的进度步长
		progressStep = patterns.size() * 22;
		// 全部参数组合的进度总值
		progressMax = (periods.size() * timeouts.size() * repeatCounts.size()
				* gains.size() * progressStep + 1);
	}

	/**
	 * 依次使用各长度的报文测试数据交互，任一长度成功或被中断即返回
	 * @param param 音频参数表
	 * @return 测试结果
	 */
	protected int tryExchangeDataOverall(AudioCommParam param) {
		// One state object serves every pattern; tryExchangeDataTest resets it before each run.
		ExchangeTestState status = new ExchangeTestState(this);
		int result = 0;
		// Returns at the first pattern that scores 0, or on -2; any other result moves on to the
		// next, shorter pattern, and the last result is returned if none passes.
		for (byte[] item : (List<byte[]>) patterns) {
			// The length is written into the caller's commParam itself and stays there until
			// searchParams sets 512 for the next combination.
			param.setFrameLength((short) item.length); // 设置本次报文长度
			status.testParam = param.copy();
			handler.sendInfo("Try test exchange data.", param.copy());
			result = tryExchangeDataTest(item, status);

			handler.sendProgress(progress + 20, progressMax);

			// 取消或中断
			if (result == -2) {
				handler.sendInfo("Test exchange data interrupted,"
						+ status.toString(), status.testParam.copy());
				return result;
			}
			// 失败，继续测试下一种报文长度
			if (result == -1) {
				handler.sendInfo("Test exchange data fail,"
						+ status.toString(), status.testParam.copy());
				continue;
			}
			if (result != 0) {
				Logger.shareInstance().writeLog(
						LOG_FILE,
						"tryExchangeDataOverallTest : "
								+ "tryExchangeDataTest return value error : "
								+ result);
				continue;
			}
			handler.sendInfo("Test exchange data success," + status.toString(),
					status.testParam.copy());
			return result;
		}
		return result;
	}

	/**
	 * 对于本的适配器，启动其通讯线程
	 * @return 启动结果
	 */
	@Override
	public synchronized boolean start() {
		// Starts only with a listener set, no live listen thread, and non-null controller and
		// context; otherwise returns false and changes nothing.
		if(listener == null){
			return false;
		}
		if(listenThread != null && listenThread.isAlive()){
			return false;
		}
		
		if (controller == null || context == null) {
			return false;
		}
		startThreads();
		return true;
	}

	/**
	 * 对于本的适配器，停止其通讯及线程
	 */
	@Override
	public synchronized void stop() {
		stopThreads();
	}

	/**
	 * 对于本的适配器，启动其独立的监听等线程
	 */
	protected synchronized void startThreads() {
		// Each start clears interrupted, the cached rates and progress, but not candidate lists
		// that tryOpenController has narrowed.
		interrupted = false;
		// 各阶段测试结果的缓存清理
		paramRates.clear();
		// 重新清零
		progress = 0;

		// handler must exist before the listen thread starts, because the try* methods post to it
		// without a null check.
		handlerThread = new HandlerThread(
				"Robert.AudioCommAdapter.CommAdaptListenHandlerThread");
		// 设为守护线程
		handlerThread.setDaemon(true);
		handlerThread.start();
		handler = new CommAdaptListenHandler(this, handlerThread.getLooper());

		listenThread = new CommListenThread(this);
		// 设为守护线程
		listenThread.setDaemon(true);
		listenThread.start();
	}

	/**
	 * 对于本的适配器，停止其独立的监听等线程
	 */
	protected synchronized void stopThreads() {
		// Setting interrupted and waking the waiter makes a blocked waitForReply return early;
		// tryExchangeData then finds no data, and the caller sees interrupted and returns -2.
		interrupted = true;
		notifyWaiter();

		if (handlerThread != null) {
			// Quitting the looper drops messages still queued, so the listener may miss late
			// progress or info.
			handlerThread.getLooper().quit();
			handlerThread = null;
		}

		if (listenThread != null) {
			// The join is skipped when running on the listen thread itself, which would wait for
			// its own end; other callers wait up to 20 s.
			if (Thread.currentThread().getId() != listenThread.getId() && listenThread.isAlive()) {
				try {
					listenThread.join(1000 * 20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			listenThread = null;
		}

		if (paramRates != null) {
			paramRates.clear();
		}
	}

	/**
	 * 遍历全部参数组合，依次打开控制器、打开设备并测试数据交互
	 * @return 测试结果
	 */
	protected int searchParams() {
		// Returns 0 at the first combination whose exchange test passes, and -2 or -3 at once on
		// interrupt or when no sample rate opens. Otherwise it returns the last combination's
		// result.
		int result = -1;
		extraTimeout = true; // 开始试探，打开额外超时的开关

		// 一组参数的进度：progress+1、progress+2，结束后增加progressStep
		for (final float volume : (List<Float>) gains) {
			for (final int volumeSourceType : (List<Integer>) repeatCounts) {
				for (final int samplesPerFrame : (List<Integer>) periods) {
					for (final int samplingVoltage : (List<Integer>) timeouts) {
						// 放入参数表
						commParam.setSendVolume(volume); 
						// Values go in by list: gains to setSendVolume, repeatCounts to
						// setAudioSource, periods to setVoltage, timeouts to setRecvBaud. The
						// frame length is reset to 512 because tryExchangeDataOverall may leave a
						// shorter one.
						commParam.setAudioSource(volumeSourceType); 
						commParam.setVoltage((short) samplesPerFrame); 
						commParam.setRecvBaud((short) samplingVoltage); 
						// 最大报文
						commParam.setFrameLength(BUFFER_SIZE); 
						result = tryOpenController(commParam);
						handler.sendProgress(progress + 1, progressMax);
						if (result == 0) {
							result = tryOpenDevice(commParam);
							handler.sendProgress(progress + 2, progressMax);
							if (result == 0) {
								// From here on, tryOpenDevice waits without TIMEOUT_EXTRA for the
								// rest of this search.
								extraTimeout = false;
								result = tryExchangeDataOverall(commParam);
								if (result == 0) {
									return result; 
								}
							}
						}
						// Reached after every failed combination; a -1 from the device or exchange
						// step just moves on to the next one.
						progress += progressStep;

						handler.sendProgress(progress, progressMax);
						// 中断或打开控制器失败
						if (result == -2
								|| result == -3) {
							return result;
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public void onData(byte[] data) {
		Logger.shareInstance().writeLog(LOG_FILE, "onData");
		// 接收到一包数据
		synchronized (waitLock) {
			// Data is flagged only while a wait is in progress; outside one, the packet only
			// produces the log line above.
			if (waitingReply) {
				dataReceived = true;
				notifyWaiter();
				Logger.shareInstance().writeLog(LOG_FILE,
						"onData len = " + data.length);
			}
		}
	}

	@Override
	public void onParameter(byte[] param) {
		Logger.shareInstance().writeLog(LOG_FILE, "onParameter");
		// 接收到参数应答
		synchronized (waitLock) {
			if (waitingReply) {
				paramReceived = true;
				notifyWaiter();
				Logger.shareInstance().writeLog(LOG_FILE,
						"onParameter len = " + param.length);
			}
		}
	}

	@Override
	public void onShutdown(byte[] data) {
		Logger.shareInstance().writeLog(LOG_FILE, "onShutdown");
	}

	@Override
	public void onError(int error, String msg) {
		Logger.shareInstance().writeLog(LOG_FILE, "onError");
		// 通讯出错
		synchronized (waitLock) {
			// Unlike the data and parameter callbacks, an error is recorded even when nobody
			// waits; resetFlags clears it before the next send.
			this.errorCode = error;
			notifyWaiter();
			Logger.shareInstance().writeLog(LOG_FILE,
					"onError - code = " + error + " " + msg);
		}
	}

	@Override
	public void onCancel(byte[] data) {
		Logger.shareInstance().writeLog(LOG_FILE, "onCancel");
	}

	@Override
	public void onDevicePlugged() {
		Logger.shareInstance().writeLog(LOG_FILE, "onDevicePlugged");
	}

	@Override
	public void onDeviceUnplugged() {
		Logger.shareInstance().writeLog(LOG_FILE, "onDeviceUnplugged");
	}

	@Override
	public void onSend(byte type) {
		Logger.shareInstance().writeLog(LOG_FILE, "onSend type = " + type);
	}

	@Override
	public void onMessage(byte[] data) {
		Logger.shareInstance().writeLog(LOG_FILE, "onMessage");
	}
}

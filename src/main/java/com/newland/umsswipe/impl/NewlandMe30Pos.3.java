package com.newland.umsswipe.impl;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.chinaums.umsswipe.api.UMSSwipeBasic;
import com.chinaums.umsswipe.api.UMSSwipeBasicDelegate;
import com.chinaums.umsswipe.api.UMSSwipeICC;
import com.chinaums.umsswipe.api.UMSSwipeICCDelegate;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.common.NewlandMe30PosLanguage;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.newland.mtypex.usb.UsbV100ConnParams;
import com.newland.umsswipe.log.DeviceLoggerFactory;
import com.newland.umsswipe.log.MyDeviceLogger;

public class NewlandMe30Pos implements UMSSwipeICC {
	public static final Integer TIMEOUT = 60;
	private Context context;
	private Device device;
	private TagConstent.BTDeviceInnerState btstate = TagConstent.BTDeviceInnerState.STATE_DISCONNECTED;

	/**
	 * 日志记录器，同时写入UMS日志和Newland日志
	 */
	static class logger {
		private static MyDeviceLogger umsLogger = DeviceLoggerFactory.getLogger("NewlandMe30Pos");
		private static DeviceLogger newlandLogger = com.newland.mtype.log.DeviceLoggerFactory.getLogger("NewlandMe30Pos");

		public static void debug(String arg) {
			umsLogger.debug(arg);
			newlandLogger.debug(arg);
		}
		public static void error(String arg) {
			umsLogger.debug(arg);
			newlandLogger.debug(arg);
		}
	}

	public boolean isBlueTooth = true;
	private UMSSwipeBasic.BatteryStatus batteryStatus;

	// 蓝牙设备类型驱动对象
	private DeviceDriver driver;
	/**
	 * 电池电量
	 */
	private String batteryLevel;

	private void showMsg(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	private UMSSwipeICCDelegate umsSwipeBasicDelegate;

	public NewlandMe30Pos(Context context) {
		initMe30Pos(context, UMSSwipeBasic.ConnectionMode.BLUETOOTH);
	}

	public NewlandMe30Pos(Context context, UMSSwipeBasic.ConnectionMode connectionMode) {
		initMe30Pos(context, connectionMode);
	}

	/**
	 * 加载ME系列驱动，并按连接方式设置是否使用蓝牙
	 */
	private void initMe30Pos(Context context, UMSSwipeBasic.ConnectionMode connectionMode) {
		this.context = context;
		try {
			// The driver is loaded by name; if loading fails, driver stays null and a later
			// connect throws, which is reported as a disconnect.
			driver = (DeviceDriver) Class.forName("com.newland.me.MESeriesDriver").newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (UMSSwipeBasic.ConnectionMode.USB_CABLE == connectionMode) {
			isBlueTooth = false;
		} else {
			isBlueTooth = true;
		}
	}

	/**
	 * 设置委托对象
	 * 
	 * @param delegate
	 */
	@Override
	public void setUMSSwipeDelegate(UMSSwipeBasicDelegate delegate) {
		// The delegate must implement UMSSwipeICCDelegate; any other type throws
		// ClassCastException here.
		this.umsSwipeBasicDelegate = (UMSSwipeICCDelegate) delegate;
	}

	/*
	 * 终止设备当前执行的任务，在新线程中执行
	 */
	@Override
	public void resetUMSSwipe() {

		new Thread(new Runnable() {
			@Override
			public void run() {

				if (!checkBTState()) {
					onNoDeviceDetected();
					return;
				}
				// Nothing is cancelled when there is no live device, and no callback is sent.
				if (device == null || !device.isAlive()) {
				} else {

					try {

						device.cancelCurrentExecute();
						cancelCardRead();
						cancelPininput();
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure while cancelling is reported to the delegate as a TIMEOUT
						// error.
						onError(UMSSwipeBasic.ErrorCode.TIMEOUT,NewlandMe30PosLanguage.ERR_DEVICE_RESET.toString());
					}
				}
			}
		}).start();
	}

	/**
	 * 返回当前设备是否已连接
	 */
	@Override
	public boolean isDevicePresent() {

		if (TagConstent.BTDeviceInnerState.STATE_CONNECTED == btstate)
			return true;
		return false;

	}

	/**
	 * 连接设备（蓝牙或USB）
	 */
	@Override
	public void startBluetooth(final String bluetoothName, final String identifier) {

		logger.debug("start bluetooth");

		new Thread(new Runnable() {
			@Override
			public void run() {
				// btstate is reassigned on connect and disconnect, so this lock is taken on
				// whichever enum constant it holds at entry; two threads can lock different
				// objects and both run the connect path.
				synchronized (btstate) {
					logger.debug("btstate:" + String.valueOf(btstate));

					// An already live connection is reported as connected again instead of
					// reconnecting, so repeated calls do not open a second link.
					if (TagConstent.BTDeviceInnerState.STATE_CONNECTED == btstate && device != null
							&& device.isAlive()) {
						logger.debug(
								"BTDeviceInnerState:" + String.valueOf(btstate) + "\ndevice:" + device.toString()
										+ "\nisAlive:" + String.valueOf(device.isAlive()));
						onDeviceConnected();
						return;
					}
					try {
						if (!isBlueTooth) {
							UsbV100ConnParams mdbCp = new UsbV100ConnParams();
							device = driver.connect(context, mdbCp, new DeviceEventListener<ConnectionCloseEvent>() {

								@Override
								public void onEvent(ConnectionCloseEvent arg0, Handler arg1) {
									logger.debug("------>DeviceEventListener");
									// Runs when the driver reports the link closed, so the state
									// falls back to disconnected without a call to stopBluetooth.
									btstate = TagConstent.BTDeviceInnerState.STATE_DISCONNECTED;
									onDeviceDisconnected();
								}

								@Override
								public Handler getUIHandler() {
									return null;
								}
							});
						} else {
							System.out.println("connect to bt device success! name: " + bluetoothName + " mac:" + identifier);
							// A null or empty address is rejected before connecting; the caller
							// gets a disconnect and an INPUT_INVALID error.
							if (identifier == null || "".equals(identifier)) {
								onDeviceDisconnected();
								onError(UMSSwipeBasic.ErrorCode.INPUT_INVALID,NewlandMe30PosLanguage.ERR_BLUETOOTH_ADDRESS.toString());
								return;
							}
							// blueToothDeviceAddress
							BlueToothV100ConnParams mBluetooth = new BlueToothV100ConnParams(identifier);
							// The Bluetooth link is opened in insecure mode, so no pairing is
							// requested before connecting.
							mBluetooth.setUsingInsecure(true);
							device = driver.connect(context, mBluetooth, new DeviceEventListener<ConnectionCloseEvent>() {

								@Override
								public void onEvent(ConnectionCloseEvent arg0, Handler arg1) {
									System.out.println("------>DeviceEventListener");
									btstate = TagConstent.BTDeviceInnerState.STATE_DISCONNECTED;
									onDeviceDisconnected();
								}

								@Override
								public Handler getUIHandler() {
									return null;
								}
							});
						}
						// A null device ends the attempt silently: no connected or disconnected
						// callback is sent and btstate is unchanged.
						if (device == null) {
							return;
						}

						// 连接成功
						onDeviceConnected();
						btstate = TagConstent.BTDeviceInnerState.STATE_CONNECTED;
						System.out.println("connect to bt device success! name: " + bluetoothName + " mac:" + identifier);
						try {

							batteryLevel = getBatteryLevel();

							// When the level check passes, only a LOW status is reported, and as a
							// warning; otherwise the status is reported together with an UNKNOWN
							// error, but the connection stays open.
							if (checkBatteryLevel()){
								if(batteryStatus == UMSSwipeBasic.BatteryStatus.LOW){
									onBatteryLow(batteryStatus);
								}
								return;
							}
							onBatteryLow(batteryStatus);
							onError(UMSSwipeBasic.ErrorCode.UNKNOWN,NewlandMe30PosLanguage.ERR_BATTERY_LOWER.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}

					} catch (Exception e) {
						e.printStackTrace();
						onDeviceDisconnected();
					}
				}
			}
		}).start();
	}

	/**
	 * 关闭蓝牙设备
	 */
	@Override
	public void stopBluetooth() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				logger.debug("stopBluetooth");
				if (!checkBTState()) {
					onNoDeviceDetected();
					return;
				}
				try {
					if (device == null || !device.isAlive()) {
					} else {
						device.destroy();
					}
					device = null;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The device is always dropped and the state set to disconnected, even when
					// destroy throws.
					device = null;
					btstate = TagConstent.BTDeviceInnerState.STATE_DISCONNECTED;
				}
			}
		}).start();
	}

	/**
	 * 查询当前设备是否已连接，结果通过onReturnCheckDeviceResult返回
	 */
	@Override
	public void checkDevice() {
		if (!checkBTState()) {
			onNoDeviceDetected();
			return;
		}
		if (isDevicePresent()) {
			onReturnCheckDeviceResult(true);
		} else {
			onReturnCheckDeviceResult(false);
		}
	}

}

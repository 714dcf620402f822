/*
 * Holds three short settings for a Bluetooth link (RF communication method, sleep time and pairing
 * flag) and maps each of twelve fixed combinations to a preset number from 1 to 12, with 0 for
 * anything else. A preset can be chosen by number, which fills in the three settings, or the
 * settings can be given directly, which looks up the matching number. The setters change only the
 * settings. getBluetoothParamNumber recomputes the number from the current settings, while the
 * public bluetoothParamNumber field keeps the value the constructor chose.
 */
package com.dorsaza.bluetooth.comm.api;

/**
 * Cloneable so that clone can use Object.clone; every field is a primitive, so a clone shares no
 * state with its source.
 */
public class BluetoothCommParam implements Cloneable {

	/**
	 * Config bluetooth parameters.
	 */
	public static final short PARAMETER_NUMBER_DEFAULT = 0;
	/**
	 * Presets 1-4 use method 3, presets 5-8 use method 1 and presets 9-12 use method 2. Within
	 * each block of four, the sleep time goes 3000, 1000, 3000, 1000 and the pairing flag goes 0,
	 * 0, 1, 1.
	 */
	public static final short PARAMETER_NUMBER_1 = 1;
	public static final short PARAMETER_NUMBER_2 = 2;
	public static final short PARAMETER_NUMBER_3 = 3;
	public static final short PARAMETER_NUMBER_4 = 4;
	public static final short PARAMETER_NUMBER_5 = 5;
	public static final short PARAMETER_NUMBER_6 = 6;
	public static final short PARAMETER_NUMBER_7 = 7;
	public static final short PARAMETER_NUMBER_8 = 8;
	public static final short PARAMETER_NUMBER_9 = 9;
	public static final short PARAMETER_NUMBER_10 = 10;
	public static final short PARAMETER_NUMBER_11 = 11;
	public static final short PARAMETER_NUMBER_12 = 12;
	/**
	 * Equals PARAMETER_NUMBER_12, so it serves as an inclusive upper bound for preset numbers
	 * rather than a count that includes the default 0.
	 */
	public static final short PARAMETER_NUMBER_SIZE = 12;
	
	/**
	 * Parameter number with no delay.
	 */
	public static final short PARAMETER_NUMBER_NO_DELAY = 13;
	
	/** RF communication method */
	private short rfCommMethod; 
	
	/** sleep time,example:3000,1000 etc */ 
	private short sleepTime; 
	
	/** pairing flag */ 
	private short needPair; 
	
	/**
	 * Set only by the constructors and left as it is by the setters, so after a setter call it can
	 * differ from getBluetoothParamNumber().
	 */
	public short bluetoothParamNumber = 0;
	
	/**
	 * Same settings as preset 0 in the switch default: method 0, sleep time 1000, pairing flag 1.
	 */
	public BluetoothCommParam() {
		this.bluetoothParamNumber = 0;
		this.rfCommMethod = 0;
		this.sleepTime = 1000;
		this.needPair = 1;
	}

	/**
	 * @param paramNumber : values from {@link BluetoothCommParam#PARAMETER_NUMBER_1} to
	 * {@link BluetoothCommParam#PARAMETER_NUMBER_SIZE}.
	 */
	public BluetoothCommParam(short paramNumber) {
		// Any value outside 1 to 12, such as 0, 13 or a negative number, takes the default branch
		// and yields preset 0 with method 0, sleep 1000 and pairing 1. Example: 7 is the third
		// entry of the method-1 block, giving sleep 3000 and pairing 1.
		switch (paramNumber) {
		case PARAMETER_NUMBER_1: 
			this.bluetoothParamNumber = PARAMETER_NUMBER_1;
			this.rfCommMethod = 3;
			this.sleepTime = 3000;
			this.needPair = 0;
			break;
		case PARAMETER_NUMBER_2:
			this.bluetoothParamNumber = PARAMETER_NUMBER_2;
			this.rfCommMethod = 3;
			this.sleepTime = 1000;
			this.needPair = 0;
			break;
		case PARAMETER_NUMBER_3:
			this.bluetoothParamNumber = PARAMETER_NUMBER_3;
			this.rfCommMethod = 3;
			this.sleepTime = 3000;
			this.needPair = 1;
			break;
		case PARAMETER_NUMBER_4:
			this.bluetoothParamNumber = PARAMETER_NUMBER_4;
			this.rfCommMethod = 3;
			this.sleepTime = 1000;
			this.needPair = 1;
			break;
		case PARAMETER_NUMBER_5:
			this.bluetoothParamNumber = PARAMETER_NUMBER_5;
			this.rfCommMethod = 1;
			this.sleepTime = 3000;
			this.needPair = 0;
			break;
		case PARAMETER_NUMBER_6:
			this.bluetoothParamNumber = PARAMETER_NUMBER_6;
			this.rfCommMethod = 1;
			this.sleepTime = 1000;
			this.needPair = 0;
			break;
		case PARAMETER_NUMBER_7:
			this.bluetoothParamNumber = PARAMETER_NUMBER_7;
			this.rfCommMethod = 1;
			this.sleepTime = 3000;
			this.needPair = 1;
			break;
		case PARAMETER_NUMBER_8:
			this.bluetoothParamNumber = PARAMETER_NUMBER_8;
			this.rfCommMethod = 1;
			this.sleepTime = 1000;
			this.needPair = 1;
			break;
		case PARAMETER_NUMBER_9:
			this.bluetoothParamNumber = PARAMETER_NUMBER_9;
			this.rfCommMethod = 2;
			this.sleepTime = 3000;
			this.needPair = 0;
			break;
		case PARAMETER_NUMBER_10:
			this.bluetoothParamNumber = PARAMETER_NUMBER_10;
			this.rfCommMethod = 2;
			this.sleepTime = 1000;
			this.needPair = 0;
			break;
		case PARAMETER_NUMBER_11:
			this.bluetoothParamNumber = PARAMETER_NUMBER_11;
			this.rfCommMethod = 2;
			this.sleepTime = 3000;
			this.needPair = 1;
			break;
		case PARAMETER_NUMBER_12:
			this.bluetoothParamNumber = PARAMETER_NUMBER_12;
			this.rfCommMethod = 2;
			this.sleepTime = 1000;
			this.needPair = 1;
			break;
		default:
			this.bluetoothParamNumber = PARAMETER_NUMBER_DEFAULT;
			this.rfCommMethod = 0;
			this.sleepTime = 1000;
			this.needPair = 1;
			break;
		}
	}

	/**
	 * Keeps the three given settings exactly, even when they match no preset; only the preset
	 * number is derived.
	 */
	public BluetoothCommParam(short rfCommMethod, short sleepTime, short needPair) {
		super();
		this.rfCommMethod = rfCommMethod;
		this.sleepTime = sleepTime;
		this.needPair = needPair;
		// Reverses the switch in the one-argument constructor, mapping each of the twelve
		// combinations back to its preset number. Example: method 2, sleep 1000, pairing 1 gives
		// 12, and sleep 2000 with any method gives 0.
		if (this.needPair == 0 && this.rfCommMethod == 3
				&& this.sleepTime == 3000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_1;
		} else if (this.needPair == 0 && this.rfCommMethod == 3
				&& this.sleepTime == 1000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_2;
		} else if (this.needPair == 1 && this.rfCommMethod == 3
				&& this.sleepTime == 3000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_3;
		} else if (this.needPair == 1 && this.rfCommMethod == 3
				&& this.sleepTime == 1000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_4;
		} else if (this.needPair == 0 && this.rfCommMethod == 1
				&& this.sleepTime == 3000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_5;
		} else if (this.needPair == 0 && this.rfCommMethod == 1
				&& this.sleepTime == 1000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_6;
		} else if (this.needPair == 1 && this.rfCommMethod == 1
				&& this.sleepTime == 3000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_7;
		} else if (this.needPair == 1 && this.rfCommMethod == 1
				&& this.sleepTime == 1000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_8;
		} else if (this.needPair == 0 && this.rfCommMethod == 2
				&& this.sleepTime == 3000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_9;
		} else if (this.needPair == 0 && this.rfCommMethod == 2
				&& this.sleepTime == 1000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_10;
		} else if (this.needPair == 1 && this.rfCommMethod == 2
				&& this.sleepTime == 3000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_11;
		} else if (this.needPair == 1 && this.rfCommMethod == 2
				&& this.sleepTime == 1000) {
			this.bluetoothParamNumber = PARAMETER_NUMBER_12;
		} else {
			// Unmatched settings get preset number 0 but stay as given, so unlike the switch
			// default, the method here need not be 0.
			this.bluetoothParamNumber = PARAMETER_NUMBER_DEFAULT;
			return;
		}
	}

	/**
	 * Get the pairing flag.
	 * @return pairing flag
	 * 0 : not pair;
	 * 1 : need pair.
	 */
	public short XCP_getNeedPair() {
		return needPair;
	}

	/**
	 * Get RF communication method.
	 * @return mode of RF communication
	 */
	public short XCP_getRfCommMethod() {
		return rfCommMethod;
	}

	/**
	 * Get sleep time.
	 * @return sleep time
	 */
	public short XCP_getSleepTime() {
		return sleepTime;
	}

	/**
	 * Set whether need pair.
	 * @param needPair : pairing flag.
	 */
	public void XCP_setNeedPair(short needPair) {
		this.needPair = needPair;
	}
 
	/**
	 * Set RF communication method.
	 * @param rfCommMethod : mode of RF communication.
	 */
	public void XCP_setRfCommMethod(short rfCommMethod) {
		this.rfCommMethod = rfCommMethod;
	}

	/**
	 * Set sleep time.
	 * @param sleepTime : sleep time.
	 */
	public void XCP_setSleepTime(short sleepTime) {
		this.sleepTime = sleepTime;
	}

	/**
	 * @return : Bluetooth Param.
	 */
	@Override
	public BluetoothCommParam clone() {
		try {
			// Object.clone throws CloneNotSupportedException only for classes that do not
			// implement Cloneable, and this class does implement it.
			return (BluetoothCommParam) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	/**
	 * Recomputes the preset number from the current settings, so it reflects setter calls, and
	 * never reads the bluetoothParamNumber field. It uses the same table as the three-argument
	 * constructor; any other combination, for example method 0, returns 0.
	 */
	public short getBluetoothParamNumber()
	{
		if (this.needPair == 0 && this.rfCommMethod == 3
				&& this.sleepTime == 3000) {
			return PARAMETER_NUMBER_1;
		} else if (this.needPair == 0 && this.rfCommMethod == 3
				&& this.sleepTime == 1000) {
			return PARAMETER_NUMBER_2;
		} else if (this.needPair == 1 && this.rfCommMethod == 3
				&& this.sleepTime == 3000) {
			return PARAMETER_NUMBER_3;
		} else if (this.needPair == 1 && this.rfCommMethod == 3
				&& this.sleepTime == 1000) {
			return PARAMETER_NUMBER_4;
		} else if (this.needPair == 0 && this.rfCommMethod == 1
				&& this.sleepTime == 3000) {
			return PARAMETER_NUMBER_5;
		} else if (this.needPair == 0 && this.rfCommMethod == 1
				&& this.sleepTime == 1000) {
			return PARAMETER_NUMBER_6;
		} else if (this.needPair == 1 && this.rfCommMethod == 1
				&& this.sleepTime == 3000) {
			return PARAMETER_NUMBER_7;
		} else if (this.needPair == 1 && this.rfCommMethod == 1
				&& this.sleepTime == 1000) {
			return PARAMETER_NUMBER_8;
		} else if (this.needPair == 0 && this.rfCommMethod == 2
				&& this.sleepTime == 3000) {
			return PARAMETER_NUMBER_9;
		} else if (this.needPair == 0 && this.rfCommMethod == 2
				&& this.sleepTime == 1000) {
			return PARAMETER_NUMBER_10;
		} else if (this.needPair == 1 && this.rfCommMethod == 2
				&& this.sleepTime == 3000) {
			return PARAMETER_NUMBER_11;
		} else if (this.needPair == 1 && this.rfCommMethod == 2
				&& this.sleepTime == 1000) {
			return PARAMETER_NUMBER_12;
		} else {
			return PARAMETER_NUMBER_DEFAULT;
		}
	}
	
	@Override
	public String toString() {
		// Prints the three settings after Object's class-name-and-hash text; the preset number is
		// not included.
		return super.toString() +" { " + 
				"rfCommMethod = " + rfCommMethod + ",sleepTime = " + sleepTime + ",needPair = " + needPair + " } ";
	}
}

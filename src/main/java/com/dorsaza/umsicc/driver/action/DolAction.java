/*
 * Base for actions that send a DOL setting to the device. It holds a numeric DOL type, which
 * subclasses map from the API's DolType, and the DOL value string, which they pass on in their
 * request.
 */
package com.dorsaza.umsicc.driver.action;

import com.chinaums.umsicc.api.listener.BaseListener;
import com.dorsaza.umsicc.driver.DeviceCommunication;
import com.dorsaza.umsicc.driver.InstructionAction;

public abstract class DolAction extends InstructionAction {

	/**
	 * SetOnlineDolAction uses ONE and THREE, and SetResponseDolAction uses TWO and FOUR.
	 */
	public static final int TYPE_ONE = 1;
	public static final int TYPE_TWO = 2;
	public static final int TYPE_THREE = 3;
	public static final int TYPE_FOUR = 4;
	protected int dolType;
	protected String dolValue;

	public DolAction(DeviceCommunication deviceCommunication, BaseListener listener,
			int dolType, String dolValue) {
		super(deviceCommunication, listener);
		this.dolValue = dolValue;
		this.dolType = dolType;
	}

}

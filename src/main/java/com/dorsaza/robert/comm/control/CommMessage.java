/*
 * Event record of a type, two integer arguments and an optional payload, tied to its controller.
 * Controllers put it on eventQueue, for example TYPE_CANCEL with ARG_NONE for both arguments and
 * no data.
 */
package com.dorsaza.robert.comm.control;

public class CommMessage {

	public static final int TYPE_DATA = 0;
	public static final int TYPE_PARAM = 1;
	public static final int TYPE_SEND_DONE = 2;
	public static final int TYPE_CANCEL = 3;

	public static final int ARG_NONE = -1;
	
	final CCommController controller;
	private int					type;
	private int					arg1;
	private int					arg2;
	private byte[]				data;

	/**
	 * The defaults are overwritten at once by the arguments. The payload array is stored as given.
	 */
	public CommMessage(CCommController controller, int type, int arg1, int arg2, byte[] data) {
		this.controller = controller;
		this.arg2 = 0;
		this.arg1 = 0;
		this.type = TYPE_CANCEL;
		this.data = null;

		this.type = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.data = data;
	}

	public int getArg2() {
		return arg2;
	}

	public byte[] getData() {
		return data;
	}

	public int getType() {
		return type;
	}

	public int getArg1() {
		return arg1;
	}

}

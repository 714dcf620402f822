/*
 * Checked exception for malformed frames, with an optional integer code that stays 0 unless
 * setErrorCode is called. DataHandler catches it from receiveData.
 */
package com.dorsaza.tms_for_noack;

/**
 * 数据帧异常
 */
public class ProtocolException extends Exception{
	private static final long serialVersionUID = -1972772397310692462L;
	private int errorCode;

	public ProtocolException(){}
	
	public ProtocolException(String msg){
        super(msg);
    }
	
	public int getErrorCode(){
		return this.errorCode;
	}
	
	public void setErrorCode(int code){
		this.errorCode = code;
	}
}
